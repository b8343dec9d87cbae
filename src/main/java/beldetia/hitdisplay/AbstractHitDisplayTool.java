package beldetia.hitdisplay;

import beldetia.struc.Molecule;

import java.util.ArrayList;

/**
 * A hit display implementation that {@link HitDisplayFactory} may choose for a target.
 */
public abstract class AbstractHitDisplayTool {

    /** Returns the next display structure, null when there are no more. */
    public abstract Molecule getNextHit();

    /** Returns one hit index array per display structure returned so far. */
    public abstract ArrayList<int[]> getHitIndexes();

    /** Returns the maximal hit count in the old form (0 all, -1 best hit only). */
    public abstract int getADeprecatedMaxHitCountValue();
}
