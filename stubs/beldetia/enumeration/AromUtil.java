/*
 * STAND-IN for the aromaticity helpers of the Markush enumeration, which can't be had here.
 */
package beldetia.enumeration;

import beldetia.struc.Molecule;

/**
 * Helpers for aromaticity in enumeration.
 */
public final class AromUtil {

    private AromUtil() {
    }

    /**
     * Clears the markers of rings whose aromaticity is ambiguous. The model keeps no such markers
     * (aromatic rings are plain bond types), so there is nothing to clear.
     */
    public static void clearAmbigAromRingMarkers(Molecule mol) {
    }
}
