package beldetia.util;

/**
 * Options of the hit display: marking of the hit, alignment to the query and Markush display.
 */
public class HitColoringAndAlignmentOptions {

    /** Markush targets are enumerated for display. */
    public boolean enumerateMarkush;

    private boolean coloringEnabled;
    private int alignmentMode;

    /** Returns true if the hit atoms and bonds are marked. */
    public boolean isColoringEnabled() {
        return coloringEnabled;
    }

    public void setColoringEnabled(boolean coloringEnabled) {
        this.coloringEnabled = coloringEnabled;
    }

    /** Returns 0 for no alignment, 1 to rotate the hit onto the query, 2 for a partial clean. */
    public int getAlignmentMode() {
        return alignmentMode;
    }

    public void setAlignmentMode(int alignmentMode) {
        this.alignmentMode = alignmentMode;
    }

    /** Returns 0: Markush structures are displayed as they are. */
    public int getMarkushDisplayMode() {
        return 0;
    }

    /** Returns false: unused R-group definitions are kept. */
    public boolean isRemoveUnusedDefitions() {
        return false;
    }
}
