package beldetia.hitdisplay;

import beldetia.sss.search.SearchHit;

/**
 * A hit of a query enumerant in the target.
 */
public class Hit {

    private final SearchHit searchHit;

    public Hit(SearchHit searchHit) {
        this.searchHit = searchHit;
    }

    public SearchHit getSearchHit() {
        return searchHit;
    }
}
