/*
 * STAND-IN for the homology group expansion of Markush structures, which can't be had here: no
 * molecule has homology groups, so a hit is never moved.
 */
package beldetia.util;

import beldetia.struc.Molecule;

/**
 * Maps a hit onto a Markush structure whose homology groups were expanded.
 */
public final class HomologyExpansionUtil {

    private HomologyExpansionUtil() {
    }

    /**
     * Returns the hit in the expanded structure. The model has no homology groups, so expansion
     * adds no atoms for them and the hit is unchanged.
     */
    public static int[] expand(Molecule expanded, Molecule query, int[] hit) {
        return hit;
    }
}
