package beldetia.calculations.nmr;

import beldetia.calculations.nmr.NMRCoefficient.ErrorClassification;
import beldetia.calculations.nmr.NMRSpectrum.Unit;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The lines of a group of equivalent nuclei: first-order splitting by the couplings to the other
 * nuclei, each line a Lorentzian of the half width (half width at half height).
 */
public class Multiplet {

    /** Line places within this fraction of the half width are one line. */
    private static final double SAME_PLACE = 0.01;

    private final boolean coupled;
    private double frequency;
    private Unit unit;
    private int[] atomMap;
    private final List<Integer> atoms = new ArrayList<>();
    private final List<double[]> couplings = new ArrayList<>();
    private double shift;
    private double[] shiftError;
    private ErrorClassification classification;
    private double halfWidth;
    private double[] places = new double[0];
    private double[] intensities = new double[0];

    /**
     * @param coupled false gives a single line whatever the couplings
     */
    public Multiplet(boolean coupled) {
        this.coupled = coupled;
    }

    public void setFrequency(double frequency) {
        this.frequency = frequency;
    }

    public void setUnit(Unit unit) {
        this.unit = unit;
    }

    /** Sets the map from the atom indices added to the indices that {@link #getAtomIndices()} gives. */
    public void setAtomMap(int[] atomMap) {
        this.atomMap = atomMap;
    }

    public void addAtom(int index) {
        atoms.add(index);
    }

    public int[] getAtomIndices() {
        final int[] result = new int[atoms.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = atomMap == null ? atoms.get(i) : atomMap[atoms.get(i)];
        }
        return result;
    }

    public double getShift() {
        return shift;
    }

    public void setShift(double shift) {
        this.shift = shift;
    }

    public void setShiftError(double[] shiftError) {
        this.shiftError = shiftError;
    }

    public void setShiftErrorClassification(ErrorClassification classification) {
        this.classification = classification;
    }

    /**
     * Adds the couplings of one member atom to every atom of the molecule, in the shift unit. The
     * members are equivalent, so the splitting uses the first row only.
     */
    public void addCouplingConstants(double[] row) {
        couplings.add(row);
    }

    public void setHalfWidth(double halfWidth) {
        this.halfWidth = halfWidth;
    }

    /**
     * Builds the lines: each nonzero coupling splits every line into two of half the intensity,
     * J/2 below and above it; lines that fall on one place merge. The intensities add up to the
     * number of member atoms.
     */
    public void generateMultiplet() {
        TreeMap<Double, Double> lines = new TreeMap<>();
        lines.put(shift, 1.0);
        if (coupled && !couplings.isEmpty()) {
            for (double j : couplings.get(0)) {
                if (j != 0) {
                    final TreeMap<Double, Double> split = new TreeMap<>();
                    for (Map.Entry<Double, Double> line : lines.entrySet()) {
                        addLine(split, line.getKey() - j / 2, line.getValue() / 2);
                        addLine(split, line.getKey() + j / 2, line.getValue() / 2);
                    }
                    lines = split;
                }
            }
        }
        places = new double[lines.size()];
        intensities = new double[lines.size()];
        int i = 0;
        for (Map.Entry<Double, Double> line : lines.entrySet()) {
            places[i] = line.getKey();
            intensities[i++] = line.getValue() * atoms.size();
        }
    }

    private void addLine(TreeMap<Double, Double> lines, double place, double intensity) {
        final Double near = lines.floorKey(place + SAME_PLACE * halfWidth);
        if (near != null && near >= place - SAME_PLACE * halfWidth) {
            lines.put(near, lines.get(near) + intensity);
        } else {
            lines.put(place, intensity);
        }
    }

    /** Returns the places of the lines, ascending. */
    public double[] getLocalMaximumPlaces() {
        return places.clone();
    }

    public double getDomainMin() {
        return places[0] - 10 * halfWidth;
    }

    public double getDomainMax() {
        return places[places.length - 1] + 10 * halfWidth;
    }

    /**
     * Returns the sum of the Lorentzian lines at the place, times the scale; a line of intensity 1
     * peaks at the scale.
     */
    public double getValueAt(double x) {
        double value = 0;
        for (int i = 0; i < places.length; i++) {
            final double d = x - places[i];
            value += intensities[i] * halfWidth * halfWidth / (d * d + halfWidth * halfWidth);
        }
        return scale * value;
    }

    /** Returns the integral of {@link #getValueAt(double)} from minus infinity to the place. */
    public double getIntegralValueAt(double x) {
        double value = 0;
        for (int i = 0; i < places.length; i++) {
            value += intensities[i] * halfWidth * (Math.atan((x - places[i]) / halfWidth) + Math.PI / 2);
        }
        return scale * value;
    }

    /** Returns the baseline value. */
    public double getDefaultValue() {
        return 0;
    }

    private String name;

    /** Returns the name shown for the multiplet instead of its shift (a solvent's), or null. */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    private double scale = 1;

    /** Sets the factor of the values and the integral (the spectrum's scale; 1 by default). */
    public void setScale(double scale) {
        this.scale = scale;
    }

    public double getScale() {
        return scale;
    }
}
