package beldetia.calculations;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * Counts the atoms of a molecule, its implicit hydrogens included.
 */
public class ElementalAnalyser {

    private Molecule molecule;

    public void setMolecule(Molecule molecule) {
        this.molecule = molecule;
    }

    /** Returns the number of atoms, implicit hydrogens included. */
    public int atomCount() {
        int count = 0;
        for (MolAtom atom : molecule.getAtomArray()) {
            count += 1 + atom.getImplicitHcount();
        }
        return count;
    }

    /** Returns the number of atoms of the atomic number (for 1, implicit hydrogens included). */
    public int atomCount(int atno) {
        int count = 0;
        for (MolAtom atom : molecule.getAtomArray()) {
            count += (atom.getAtno() == atno ? 1 : 0) + (atno == 1 ? atom.getImplicitHcount() : 0);
        }
        return count;
    }
}
