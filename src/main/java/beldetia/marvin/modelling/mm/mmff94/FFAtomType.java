package beldetia.marvin.modelling.mm.mmff94;

import beldetia.struc.Molecule;

/**
 * An atom type pattern: a query molecule whose first atom receives the numeric type.
 */
public class FFAtomType {

    private final Molecule pattern;
    private final int type;

    public FFAtomType(Molecule pattern, int type) {
        this.pattern = pattern;
        this.type = type;
    }

    public Molecule getMolecule() {
        return pattern;
    }

    /** Returns the index of the query atom that gets the type: the first. */
    public int getLabel() {
        return 0;
    }

    public int getType() {
        return type;
    }
}
