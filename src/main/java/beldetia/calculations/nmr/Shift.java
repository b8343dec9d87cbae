package beldetia.calculations.nmr;

import beldetia.calculations.nmr.NMRCoefficient.ErrorClassification;

/**
 * The predicted shift of one atom with its error band and error class.
 */
public class Shift {

    private final int atomIndex;
    private double shift;
    /** The lower and upper error, relative to the shift. */
    private double[] shiftError;
    private ErrorClassification classification;

    public Shift(int atomIndex, double shift) {
        this.atomIndex = atomIndex;
        this.shift = shift;
    }

    public int getAtomIndex() {
        return atomIndex;
    }

    public double getShift() {
        return shift;
    }

    public void setShift(double shift) {
        this.shift = shift;
    }

    /** Multiplies the shift and its error by the factor, e.g. the frequency to turn ppm into Hz. */
    public void scaleShift(double factor) {
        shift *= factor;
        if (shiftError != null) {
            shiftError = new double[] {shiftError[0] * factor, shiftError[1] * factor};
        }
    }

    public double[] getShiftError() {
        return shiftError;
    }

    public void setShiftError(double[] shiftError) {
        this.shiftError = shiftError;
    }

    public void setClassification(ErrorClassification classification) {
        this.classification = classification;
    }

    public ErrorClassification getShiftErrorClassification() {
        return classification;
    }
}
