package beldetia.sss.search;

/**
 * Options of a search: its type (see {@link beldetia.sss.SearchConstants}).
 */
public class SearchOptions {

    private final int searchType;

    public SearchOptions(int searchType) {
        this.searchType = searchType;
    }

    public int getSearchType() {
        return searchType;
    }
}
