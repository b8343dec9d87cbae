/*
 * STAND-IN for the query enumeration settings of the search, which can't be had here.
 */
package beldetia.sss.search;

/**
 * Helpers of the search.
 */
public final class SearchUtil {

    private SearchUtil() {
    }

    /**
     * Returns the query features to enumerate for the given matching options. The search matches
     * query atoms and bonds exactly and leaves tautomers to the enumeration of the query, which
     * yields the query as it is, so no feature is enumerated: 0.
     */
    public static int getEnumerationOption(boolean exactQueryAtom, boolean exactBond, boolean tautomer,
            int vagueBondLevel) {
        return 0;
    }
}
