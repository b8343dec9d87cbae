/*
 * STAND-IN for the reader of Markush records of a structure database, which can't be had here.
 * No handler is known, so no record can be parsed.
 */
package beldetia.jchem.db.cdmarkush;

public class CDMarkushHandlerCache {

    public enum ThreadSafety { NOTSYNCHRONIZED }

    public enum CacheBehavior { CACHELAST }

    public CDMarkushHandlerCache(ThreadSafety threadSafety, CacheBehavior cacheBehavior) {
    }

    /** Always throws IllegalArgumentException: no handler reads the given bytes. */
    public CDMarkushFromDB parseWithCompatibleHandler(byte[] source) {
        throw new IllegalArgumentException("No compatible Markush handler for " + source.length + " bytes");
    }
}
