package beldetia.marvin.modelling.util;

/**
 * Small numeric helpers.
 */
public final class U {

    private U() {
    }

    /** Returns true if the value is finite (neither NaN nor infinite). */
    public static boolean isDoubleOK(double d) {
        return !Double.isNaN(d) && !Double.isInfinite(d);
    }

    /** Returns true if all values are finite. */
    public static boolean isDoubleOK(double[] d) {
        for (double x : d) {
            if (!isDoubleOK(x)) {
                return false;
            }
        }
        return true;
    }
}
