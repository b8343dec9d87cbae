/*
 * STAND-IN for the trained lower error coefficients of the NMR shift predictor, which can't be
 * had here: a fixed band per atom type (ppm), the first descriptor being 1.
 */
package beldetia.calculations.nmr;

public final class ErrorCoefficientLow {

    public static final double[] SP3_CH3_LOW = {-2.5};
    public static final double[] SP3_CH2_LOW = {-2.5};
    public static final double[] SP3_CH_LOW = {-3.0};
    public static final double[] SP3_C_LOW = {-3.5};
    public static final double[] SP2_CH_CH2_LOW = {-4.0};
    public static final double[] SP2_C_LOW = {-6.0};
    public static final double[] AROM_CH_LOW = {-2.5};
    public static final double[] AROM_C_LOW = {-3.0};
    public static final double[] SP_LOW = {-5.0};
    public static final double[] H_NOHET_LOW = {-0.3};
    public static final double[] H_HET_LOW = {-1.5};

    private ErrorCoefficientLow() {
    }
}
