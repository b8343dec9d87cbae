package beldetia.marvin.modelling.struc;

/**
 * Geometry helpers for coordinate arrays.
 */
public final class MolGeom {

    private MolGeom() {
    }

    /** Copies src into dst, which must be at least as long. */
    public static void arrayCopy(double[] src, double[] dst) {
        System.arraycopy(src, 0, dst, 0, src.length);
    }
}
