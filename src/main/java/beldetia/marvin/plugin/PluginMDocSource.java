package beldetia.marvin.plugin;

import java.util.Iterator;

/**
 * The documents of a plugin's results, one after the other, with a label for each.
 */
public class PluginMDocSource {

    private final Iterator<?> docs;
    private final int maxCount;

    /**
     * @param docs iterator over the result documents
     * @param maxCount the number of documents to hand out at most
     */
    public PluginMDocSource(Iterator<?> docs, int maxCount) {
        this.docs = docs;
        this.maxCount = maxCount;
    }
}
