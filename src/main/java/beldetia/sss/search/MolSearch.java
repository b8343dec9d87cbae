package beldetia.sss.search;

import beldetia.formats.CDKConverter;
import beldetia.sss.SearchConstants;
import beldetia.struc.Molecule;

import org.openscience.cdk.isomorphism.AtomMatcher;
import org.openscience.cdk.isomorphism.BondMatcher;
import org.openscience.cdk.isomorphism.Mappings;
import org.openscience.cdk.isomorphism.VentoFoggia;

import java.util.Collections;
import java.util.Iterator;
import java.util.function.Predicate;

/**
 * Substructure search of a query in a target (CDK's matcher): atoms match by element, bonds by
 * type, aromatic bonds only aromatic ones. For the superstructure type the target is looked for
 * in the query.
 */
public class MolSearch {

    private MolSearchOptions searchOptions = new MolSearchOptions(SearchConstants.SUBSTRUCTURE);
    private Predicate<Molecule> filter;
    private Molecule query;
    private Molecule target;
    private Iterator<int[]> hits;

    public void setSearchOptions(MolSearchOptions searchOptions) {
        this.searchOptions = searchOptions;
        hits = null;
    }

    public MolSearchOptions getSearchOptions() {
        return searchOptions;
    }

    /** Sets a test that a target must pass to be searched; null searches every target. */
    public void setFilter(Predicate<Molecule> filter) {
        this.filter = filter;
    }

    /** The search itself is not licensed, so the environment is not needed. */
    public void setLicenseEnvironment(String env) {
    }

    public void setQuery(Molecule query) {
        this.query = query;
        hits = null;
    }

    public void setTarget(Molecule target) {
        this.target = target;
        hits = null;
    }

    /** Returns the query of the hits. */
    public Molecule getMatchingQuery() {
        return query;
    }

    /**
     * Returns the next hit, null when there are no more. Without order-sensitive search, hits on the
     * same atoms count once.
     */
    public SearchHit findNextHit() throws SearchException {
        if (hits == null) {
            boolean swap = searchOptions.getSearchType() == SearchConstants.SUPERSTRUCTURE;
            Molecule q = swap ? target : query;
            Molecule t = swap ? query : target;
            if (filter != null && !filter.test(target)) {
                hits = Collections.emptyIterator();
            } else {
                Mappings m = VentoFoggia.findSubstructure(CDKConverter.toCDK(q), AtomMatcher.forElement(),
                        BondMatcher.forOrder()).matchAll(CDKConverter.toCDK(t));
                hits = (searchOptions.isOrderSensitiveSearch() ? m : m.uniqueAtoms()).iterator();
            }
        }
        if (!hits.hasNext()) {
            return null;
        }
        int[] single = hits.next();
        int[][] group = new int[single.length][];
        for (int i = 0; i < single.length; i++) {
            group[i] = new int[] {single[i]};
        }
        return new SearchHit(single, group);
    }
}
