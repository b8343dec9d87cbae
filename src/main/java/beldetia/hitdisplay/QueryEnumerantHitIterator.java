package beldetia.hitdisplay;

import beldetia.enumeration.SearchEnumerator;
import beldetia.reaction.Standardizer;
import beldetia.sss.SearchConstants;
import beldetia.sss.search.MolSearch;
import beldetia.sss.search.SearchException;
import beldetia.sss.search.SearchHit;
import beldetia.struc.Molecule;

/**
 * Walks the hits of each query enumerant in the target, at most maxHitCount hits in all. For the
 * superstructure type, query and target swap roles in the searcher.
 */
public class QueryEnumerantHitIterator {

    private final SearchEnumerator enumerator;
    private final Standardizer standardizer;
    private final MolSearch searcher;
    private final int maxHitCount;
    private final boolean swap;
    private Molecule target;
    private Molecule currentQuery;
    private int hitCount;

    public QueryEnumerantHitIterator(SearchEnumerator enumerator, Standardizer standardizer, MolSearch searcher,
            int maxHitCount) {
        this.enumerator = enumerator;
        this.standardizer = standardizer;
        this.searcher = searcher;
        this.maxHitCount = maxHitCount;
        swap = searcher.getSearchOptions().getSearchType() == SearchConstants.SUPERSTRUCTURE;
    }

    public void setTarget(Molecule target) {
        this.target = target;
        if (swap) {
            searcher.setQuery(target);
        } else {
            searcher.setTarget(target);
        }
    }

    public Molecule getCurrentTarget() {
        return target;
    }

    /** Returns the current enumerant, null when all are used up. */
    public Molecule getCurrentQuery() {
        return currentQuery;
    }

    /** Takes the next enumerant, standardized, as the searcher's query. */
    public void nextEnumerant() {
        currentQuery = null;
        if (!enumerator.hasMoreElements()) {
            return;
        }
        currentQuery = enumerator.nextElement();
        standardizer.setActiveGroup("query");
        standardizer.setInactiveTasks("removeexplicith");
        standardizer.standardize(currentQuery);
        if (swap) {
            searcher.setTarget(currentQuery);
        } else {
            searcher.setQuery(currentQuery);
        }
    }

    /** Returns the next hit of the current enumerant, null when there is none left. */
    public Hit next() throws SearchException {
        if (currentQuery == null || hitCount >= maxHitCount) {
            return null;
        }
        SearchHit hit = searcher.findNextHit();
        if (hit == null) {
            return null;
        }
        hitCount++;
        return new Hit(hit);
    }
}
