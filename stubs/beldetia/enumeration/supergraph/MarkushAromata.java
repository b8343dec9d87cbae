/*
 * STAND-IN for the Markush aromatizer, which can't be had here: with no Markush features it
 * aromatizes the molecule plainly.
 */
package beldetia.enumeration.supergraph;

import beldetia.struc.Molecule;

public class MarkushAromata {

    public void aromatize(Molecule mol) {
        mol.aromatize();
    }
}
