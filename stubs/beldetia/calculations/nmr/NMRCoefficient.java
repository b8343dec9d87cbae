/*
 * STAND-IN for the trained coefficients of the NMR shift predictor, which can't be had here.
 * These are textbook additive increments (ppm): Grant-Paul and substituent increments for sp3
 * carbon, alkene and benzene increments for sp2 carbon, Shoolery-type increments for hydrogen,
 * fitted to a few reference compounds (ethane, ethanol, propene, acetone, acetic acid, benzene,
 * toluene, pyridine, acetonitrile, acetylene).
 */
package beldetia.calculations.nmr;

public final class NMRCoefficient {

    /** The error class of a predicted shift. */
    public enum ErrorClassification { good, medium, poor }

    /**
     * The number of descriptors. In order: 1; centre aromatic, sp2, sp; centre N, S; next to the
     * centre C, N, O, F, Cl, Br, I, S; two bonds away C, other; three bonds away C, other; atoms
     * next to the centre with a multiple bond away from it; C=O of the centre; multiple bonds of the
     * centre to N; carbons on the far atoms of the centre's multiple bonds.
     */
    static final int SIZE = 22;

    private static final double[] SP3 =
        {-2.3, 0, 0, 0, 0, 0, 9.1, 28.3, 48.0, 68.0, 31.0, 20.0, -6.0, 11.0, 9.4, 10.0, -2.5, -5.0, 3.0, 0, 0, 0};

    public static final double[] C13_SP3_CH3 = SP3;
    public static final double[] C13_SP3_CH2 = SP3;
    public static final double[] C13_SP3_CH = SP3;
    public static final double[] C13_SP3_C =
        {-4.0, 0, 0, 0, 0, 0, 9.1, 28.3, 48.0, 68.0, 31.0, 20.0, -6.0, 11.0, 9.4, 10.0, -2.5, -5.0, 3.0, 0, 0, 0};
    public static final double[] C13_SP2_CH_CH2 =
        {112.7, 0, 0, 0, 0, 0, 10.6, 28.0, 29.0, 24.9, 2.8, -8.6, -38.0, 10.0, 7.2, -5.0, -1.5, 0, -5.0, 47.4, 10.0, -15.1};
    public static final double[] C13_SP2_C =
        {112.7, 0, 0, 0, 0, 0, 10.6, -23.4, -18.1, 24.9, 2.8, -8.6, -38.0, 10.0, 7.2, -5.0, -1.5, 0, -5.0, 90.9, 60.0, -15.1};
    public static final double[] C13_AROMATIC_C =
        {108.5, 0, 0, 0, 0, 0, 9.3, 18.2, 26.9, 34.8, 6.2, -5.5, -34.0, 2.0, 0.7, -8.0, 0, 4.0, 0, 0, 0, 0};
    public static final double[] C13_AROMATIC_CH =
        {108.5, 0, 0, 0, 0, 0, 9.3, 30.8, 23.6, 34.8, 6.2, -5.5, -34.0, 6.4, 0.7, -8.0, 0, 4.0, 0, 0, 0, 0};
    public static final double[] C13_SP =
        {64.6, 0, 0, 0, 0, 0, 7.3, 45.8, 30.0, 0, 0, 0, 0, 0, -3.6, 0, 0, 0, 0, 0, 0, 0};
    public static final double[] H1_NOHET =
        {0.41, 3.76, 4.42, 0.94, 0, 0, 0.45, 2.0, 2.83, 3.85, 2.64, 2.27, 1.75, 1.6, 0.15, 0.36, 0, 0, 0.95, 1.69, 0, 0};
    public static final double[] H1_HET =
        {1.5, 0, 0, 0, -0.6, -0.1, 0.5, 0, 0, 0, 0, 0, 0, 0, 0, 4.0, 0, 0, 3.5, 0, 0, 0};

    /** Widest error bands (ppm) of the classes good and medium. */
    private static final double[] C13_LIMITS = {6, 12};
    private static final double[] H1_LIMITS = {0.8, 2};

    public static final double[] C13_SP3_CH3_ERROR_CLASS = C13_LIMITS;
    public static final double[] C13_SP3_CH2_ERROR_CLASS = C13_LIMITS;
    public static final double[] C13_SP3_CH_ERROR_CLASS = C13_LIMITS;
    public static final double[] C13_SP3_C_ERROR_CLASS = C13_LIMITS;
    public static final double[] C13_SP2_CH_CH2_ERROR_CLASS = C13_LIMITS;
    public static final double[] C13_SP2_C_ERROR_CLASS = C13_LIMITS;
    public static final double[] C13_AROMATIC_C_ERROR_CLASS = C13_LIMITS;
    public static final double[] C13_AROMATIC_CH_ERROR_CLASS = C13_LIMITS;
    public static final double[] C13_SP_ERROR_CLASS = C13_LIMITS;
    public static final double[] H1_NOHET_ERROR_CLASS = H1_LIMITS;
    public static final double[] H1_HET_ERROR_CLASS = H1_LIMITS;

    private NMRCoefficient() {
    }
}
