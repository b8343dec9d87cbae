package beldetia.calculations;

import beldetia.struc.Molecule;

/**
 * Ring membership of the bonds of a molecule.
 */
public class Ring {

    private Molecule molecule;

    public void setMolecule(Molecule molecule) {
        this.molecule = molecule;
    }

    /** Returns true if the bond with this index lies in a ring. */
    public boolean isRingBond(int bondIndex) {
        return molecule.isRingBond(molecule.getBond(bondIndex));
    }
}
