/*
 * STAND-IN for the Markush supergraph, which can't be had here. No molecule is a Markush
 * structure, so no supergraph is ever built from a search target and expand always fails.
 */
package beldetia.enumeration.supergraph;

import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

public class Supergraph extends RgMolecule {

    public Supergraph() {
    }

    public Supergraph(Molecule mol) {
        fuse(mol);
    }

    /** Takes the atoms and bonds of the molecule, aromatized. */
    public void setMoleculeWithAromatization(Molecule mol) {
        fuse(mol);
        aromatize();
    }

    /** Answers false: no Markush features are known. */
    public static boolean isMarkushMolecule(Molecule mol) {
        return false;
    }

    /** Nothing to clear: no Markush markers are set. */
    public static void clearMarkers(Molecule mol) {
    }

    public Molecule expand(Object selection, int[] hit, Object options, boolean expandHomology,
            boolean deconvertHomologies) throws SupergraphException {
        throw new SupergraphException("Markush expansion is not available");
    }
}
