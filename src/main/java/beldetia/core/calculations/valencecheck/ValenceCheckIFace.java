package beldetia.core.calculations.valencecheck;

import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;

/**
 * Sets the implicit hydrogens and the valence error flags of atoms from their computed valence.
 */
public interface ValenceCheckIFace {

    /**
     * Checks one atom of its parent molecule.
     */
    void checkValence(MolAtom a);

    /**
     * Checks every atom of the molecule.
     */
    void checkValence(MoleculeGraph m);
}
