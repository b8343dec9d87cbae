/*
 * STAND-IN for the homology group conversion of Markush structures, which can't be had here.
 * The model has no homology groups, so there is nothing to deconvert.
 */
package beldetia.enumeration.homology;

import beldetia.struc.Molecule;

public final class HomologyConversionUtil {

    private HomologyConversionUtil() {
    }

    public static void deconvertHomologies(Molecule mol, boolean inPlace) {
    }
}
