package beldetia.calculations.nmr;

import beldetia.struc.Molecule;

import java.util.Arrays;

/**
 * A predicted NMR spectrum: the shifts of the atoms, their multiplets and the spectrum function,
 * the sum of the multiplets scaled so that the tallest peak is 1.
 */
public class NMRSpectrum extends Spectrum {

    /** The nuclei a spectrum is predicted for; their names are "13C" and "1H". */
    public enum Nucleus {
        C13("13C"), H1("1H");

        private final String label;

        Nucleus(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    /** The units of the shift axis. */
    public enum Unit { ppm, Hz }

    private static final double[] MEANINGFUL_FREQUENCIES = {60, 90, 100, 200, 250, 300, 400, 500, 600, 700, 800, 900};

    private final Molecule molecule;
    private final Nucleus nucleus;
    private Unit unit = Unit.ppm;
    private boolean couplingNeeded;
    private double frequency;
    private double halfWidth;
    private int numberOfNMRActiveNuclei;
    private Shift[] shifts = new Shift[0];
    private double[][] couplingConstants;
    private Multiplet[] multiplets;
    private double domainMin;
    private double domainMax;
    private String name;

    public NMRSpectrum(Molecule molecule, Nucleus nucleus) {
        this.molecule = molecule;
        this.nucleus = nucleus;
    }

    /** Returns the spectrometer frequencies (MHz) offered. */
    public static double[] getMeaningfulFrequencies() {
        return MEANINGFUL_FREQUENCIES.clone();
    }

    public Molecule getMolecule() {
        return molecule;
    }

    public Nucleus getNucleus() {
        return nucleus;
    }

    public Unit getUnit() {
        return unit;
    }

    public void setUnit(Unit unit) {
        this.unit = unit;
    }

    public void setCouplingNeeded(boolean couplingNeeded) {
        this.couplingNeeded = couplingNeeded;
    }

    public double getFrequency() {
        return frequency;
    }

    public void setFrequency(double frequency) {
        this.frequency = frequency;
    }

    public double getHalfWidth() {
        return halfWidth;
    }

    public void setHalfWidth(double halfWidth) {
        this.halfWidth = halfWidth;
    }

    public void setNumberOfNMRActiveNuclei(int numberOfNMRActiveNuclei) {
        this.numberOfNMRActiveNuclei = numberOfNMRActiveNuclei;
    }

    public Shift[] getShifts() {
        return shifts;
    }

    public void setShifts(Shift[] shifts) {
        this.shifts = shifts;
    }

    /** Sets the couplings as a lower triangle: [a-1][b] holds the one of atoms a &gt; b. */
    public void setCouplingConstants(double[][] couplingConstants) {
        this.couplingConstants = couplingConstants;
    }

    @Override
    public Multiplet[] getMultiplets() {
        return multiplets;
    }

    public void setMultiplets(Multiplet[] multiplets) {
        this.multiplets = multiplets;
    }

    public double getDomainMin() {
        return domainMin;
    }

    public void setDomainMin(double domainMin) {
        this.domainMin = domainMin;
    }

    public double getDomainMax() {
        return domainMax;
    }

    public void setDomainMax(double domainMax) {
        this.domainMax = domainMax;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Scales the function so that its highest line is 1, the top of the range. The multiplets are
     * scaled with it, so that a multiplet's curve is drawn to the spectrum's scale.
     */
    public void computeFunctionScale() {
        for (Multiplet m : multiplets()) {
            m.setScale(1);
        }
        double max = 0;
        for (double place : getLocalMaximumPlaces()) {
            max = Math.max(max, getValueAt(place));
        }
        for (Multiplet m : multiplets()) {
            m.setScale(max > 0 ? 1 / max : 1);
        }
    }

    public double getValueAt(double x) {
        double value = 0;
        for (Multiplet m : multiplets()) {
            value += m.getValueAt(x);
        }
        return value;
    }

    /**
     * Returns the integral of the function from the place to plus infinity, as NMR integrals run
     * from the high shift end (IntegralDatasource draws its steps upwards from a domain's top).
     */
    public double getIntegralValueAt(double x) {
        double value = 0;
        for (Multiplet m : multiplets()) {
            value += m.getIntegralValueAt(Double.POSITIVE_INFINITY) - m.getIntegralValueAt(x);
        }
        return value;
    }

    /** Returns the baseline value. */
    public double getDefaultValue() {
        return 0;
    }

    public double getRangeMin() {
        return 0;
    }

    /** Returns 1, or the tallest line if one is taller (a solvent's, on the compound's scale). */
    public double getRangeMax() {
        double max = 1;
        for (double place : getLocalMaximumPlaces()) {
            max = Math.max(max, getValueAt(place));
        }
        return max;
    }

    /** Returns the line places of all multiplets, ascending; an array of its own on every call. */
    public double[] getLocalMaximumPlaces() {
        double[] places = new double[0];
        for (Multiplet m : multiplets()) {
            final double[] p = m.getLocalMaximumPlaces();
            places = Arrays.copyOf(places, places.length + p.length);
            System.arraycopy(p, 0, places, places.length - p.length, p.length);
        }
        Arrays.sort(places);
        return places;
    }

    private Multiplet[] multiplets() {
        return multiplets == null ? new Multiplet[0] : multiplets;
    }

    /** Returns the couplings as set: a lower triangle, [a-1][b] holding the one of atoms a &gt; b. */
    public double[][] getCouplingConstants() {
        return couplingConstants;
    }
}
