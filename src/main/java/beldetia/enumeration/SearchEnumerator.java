package beldetia.enumeration;

import beldetia.struc.Molecule;

import java.util.Enumeration;

/**
 * Enumerates the variants of a search query for the given features. No feature is enumerated
 * here, so it yields the query itself once.
 */
public class SearchEnumerator implements Enumeration<Molecule> {

    private Molecule next;

    public SearchEnumerator(int features, Molecule query) {
        next = query;
    }

    @Override
    public boolean hasMoreElements() {
        return next != null;
    }

    @Override
    public Molecule nextElement() {
        Molecule m = next;
        next = null;
        return m;
    }
}
