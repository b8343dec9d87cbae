/*
 * Pairs a molecule with one atom index and hands both back unchanged; the index is stored as
 * given, with no check against the molecule's atoms.
 */
package beldetia.calculations.nmr;

import beldetia.struc.Molecule;

/**
 * A molecule with one of its atoms in focus.
 */
public class MoleculeWithFocusAtom {

    private final Molecule molecule;
    private final int atomIndex;

    public MoleculeWithFocusAtom(Molecule molecule, int atomIndex) {
        this.molecule = molecule;
        this.atomIndex = atomIndex;
    }

    public Molecule getMolecule() {
        return molecule;
    }

    public int getAtomIndex() {
        return atomIndex;
    }
}
