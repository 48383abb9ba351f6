package stirling.software.jpdfium;

import org.apache.pdfbox.pdmodel.PDPage;

/** One page of a {@link PdfDocument}; the document owns the page's resources. */
public final class PdfPage implements AutoCloseable {

    private final PDPage page;

    PdfPage(PDPage page) {
        this.page = page;
    }

    /** The underlying PDFBox page, for read access. */
    public PDPage rawHandleForRead() {
        return page;
    }

    @Override
    public void close() {}
}
