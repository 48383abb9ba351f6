/*
 * Decides whether a PDF page may draw with transparency by walking PDFBox's low-level dictionaries
 * rather than parsing content streams. It checks the page's own /Group first, then its resources.
 * Each graphics-state entry is tested for a soft mask, alpha below 1 or a non-normal blend mode,
 * and each image for a soft mask. Each form XObject is tested for its own transparency group, and
 * then its resources are walked the same way. One set of visited forms is shared across the whole
 * walk, so each form object is examined at most once.
 */
package stirling.software.jpdfium.doc;

import java.util.HashSet;
import java.util.Set;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDPage;

/** Checks on the objects that a page draws. */
final class PdfPageObjects {

    private PdfPageObjects() {}

    /**
     * Whether the page can use transparency: a transparency group on the page or on a form it
     * uses, or a soft mask, constant alpha below 1 or a blend mode other than Normal or
     * Compatible in its resources or in the resources of its forms, read recursively.
     */
    static boolean hasTransparencyStrict(PDPage page) {
        COSDictionary dict = page.getCOSObject();
        // A fresh visited set per call, so the result for one page does not depend on forms seen
        // while checking another.
        return isTransparencyGroup(dict)
                || usesTransparency(dict.getCOSDictionary(COSName.RESOURCES), new HashSet<>());
    }

    private static boolean isTransparencyGroup(COSDictionary dict) {
        COSDictionary group = dict.getCOSDictionary(COSName.GROUP);
        return group != null && COSName.TRANSPARENCY.equals(group.getCOSName(COSName.S));
    }

    private static boolean usesTransparency(COSDictionary resources, Set<COSBase> seen) {
        if (resources == null) {
            return false;
        }
        COSDictionary states = resources.getCOSDictionary(COSName.EXT_G_STATE);
        if (states != null) {
            for (COSName name : states.keySet()) {
                // getDictionaryObject resolves references, and entries that are not dictionaries
                // are skipped by the instanceof test.
                if (states.getDictionaryObject(name) instanceof COSDictionary state
                        && isTransparentState(state)) {
                    return true;
                }
            }
        }
        COSDictionary xobjects = resources.getCOSDictionary(COSName.XOBJECT);
        // With no /XObject entry only the graphics states could count, and none of them matched
        // above.
        if (xobjects == null) {
            return false;
        }
        for (COSName name : xobjects.keySet()) {
            if (!(xobjects.getDictionaryObject(name) instanceof COSDictionary xobject)) {
                continue;
            }
            // A form is entered only when seen.add accepts it. A form drawn from two places, or
            // one listed in its own resources, ends the recursion on the repeat instead of
            // looping. Images are never added to the set.
            if (COSName.IMAGE.equals(xobject.getCOSName(COSName.SUBTYPE))) {
                // /SMask only has to be present and its value is not examined, so even an empty
                // dictionary counts. /SMaskInData counts as 0 when absent.
                if (xobject.containsKey(COSName.SMASK)
                        || xobject.getInt(COSName.SMASK_IN_DATA, 0) > 0) {
                    return true;
                }
            } else if (COSName.FORM.equals(xobject.getCOSName(COSName.SUBTYPE))
                    && seen.add(xobject)
                    && (isTransparencyGroup(xobject)
                            || usesTransparency(
                                    xobject.getCOSDictionary(COSName.RESOURCES), seen))) {
                return true;
            }
        }
        return false;
    }

    private static boolean isTransparentState(COSDictionary state) {
        COSBase mask = state.getDictionaryObject(COSName.SMASK);
        // An /SMask of /None switches the mask off, so only other values count.
        if (mask != null && !COSName.NONE.equals(mask)) {
            return true;
        }
        // Both stroking /CA and non-stroking /ca count as 1 when absent. For example, ca 0.5
        // returns true.
        if (state.getFloat(COSName.CA, 1) < 1 || state.getFloat(COSName.CA_NS, 1) < 1) {
            return true;
        }
        COSBase blend = state.getDictionaryObject(COSName.BM);
        // /BM may be one name or an array of names. A single name is wrapped so one loop handles
        // both, and an absent or other-typed value leaves the array empty and gives false.
        // Example: [/Multiply /Normal] returns true on /Multiply.
        COSArray modes = blend instanceof COSArray array ? array : new COSArray();
        if (blend instanceof COSName single) {
            modes.add(single);
        }
        for (COSBase mode : modes) {
            if (!COSName.NORMAL.equals(mode) && !COSName.COMPATIBLE.equals(mode)) {
                return true;
            }
        }
        return false;
    }
}
