/*
 * STAND-IN for the choice among the Markush and enumeration hit display implementations, which
 * can't be had here: there is none to choose, so the caller's own one always runs.
 */
package beldetia.hitdisplay;

import beldetia.enumeration.supergraph.Supergraph;
import beldetia.reaction.Standardizer;
import beldetia.sss.search.MolSearchOptions;
import beldetia.struc.Molecule;
import beldetia.util.HitColoringAndAlignmentOptions;

/**
 * Chooses a hit display implementation for a search.
 */
public final class HitDisplayFactory {

    private HitDisplayFactory() {
    }

    /**
     * Returns the implementation for the search, or null when the caller's own one is to run. No
     * other implementation is available, so it is always null.
     */
    public static AbstractHitDisplayTool createFor(MolSearchOptions searchOptions,
            HitColoringAndAlignmentOptions options, Standardizer standardizer, Molecule query, Molecule target,
            byte[] markushSource, Supergraph supergraph, int maxHitCount) {
        return null;
    }
}
