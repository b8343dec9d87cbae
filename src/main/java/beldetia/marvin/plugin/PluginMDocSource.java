package beldetia.marvin.plugin;

import beldetia.struc.MDocument;

import java.util.Iterator;

/**
 * The documents of a plugin's results, one after the other, with a label for each.
 */
public class PluginMDocSource {

    private final Iterator<?> docs;
    private final int maxCount;
    private int count = 0;

    /**
     * @param docs iterator over the result documents
     * @param maxCount the number of documents to hand out at most
     */
    public PluginMDocSource(Iterator<?> docs, int maxCount) {
        this.docs = docs;
        this.maxCount = maxCount;
    }

    /** Returns the next document, or null past the last one. */
    public MDocument next() {
        if (count >= maxCount || !docs.hasNext()) {
            return null;
        }
        count++;
        return (MDocument) docs.next();
    }

    /** Returns the label of document k (0-based): by default k+1. */
    public String getDocLabel(int k, MDocument doc) {
        return String.valueOf(k + 1);
    }
}
