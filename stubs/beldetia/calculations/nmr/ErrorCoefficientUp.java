/*
 * STAND-IN for the trained upper error coefficients of the NMR shift predictor, which can't be
 * had here: a fixed band per atom type (ppm), the first descriptor being 1.
 */
package beldetia.calculations.nmr;

public final class ErrorCoefficientUp {

    public static final double[] SP3_CH3_UP = {2.5};
    public static final double[] SP3_CH2_UP = {2.5};
    public static final double[] SP3_CH_UP = {3.0};
    public static final double[] SP3_C_UP = {3.5};
    public static final double[] SP2_CH_CH2_UP = {4.0};
    public static final double[] SP2_C_UP = {6.0};
    public static final double[] AROM_CH_UP = {2.5};
    public static final double[] AROM_C_UP = {3.0};
    public static final double[] SP_UP = {5.0};
    public static final double[] H_NOHET_UP = {0.3};
    public static final double[] H_HET_UP = {1.5};

    private ErrorCoefficientUp() {
    }
}
