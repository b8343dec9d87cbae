/*
 * Parses JCAMP-DX text into evenly spaced x and y arrays plus a list of peak places, then holds
 * them for reading and rescaling. read collects label values in a map and data rows under the
 * current block in one pass. It derives the arrays after the loop, falling back to pickPeaks when
 * no peak table label appeared. The y array is the one getYValues hands out, so scaleYValues
 * changes what callers already hold.
 */
package beldetia.calculations.nmr;

import beldetia.calculations.nmr.NMRSpectrum.Unit;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A spectrum read from a JCAMP-DX file, shown as a reference beside a predicted one.
 */
public class MeasuredNMRSpectrum {

    private final double[] xValues;
    private final double[] yValues;
    private final double[] peaks;
    private final Unit unit;

    private MeasuredNMRSpectrum(double[] xValues, double[] yValues, double[] peaks, Unit unit) {
        this.xValues = xValues;
        this.yValues = yValues;
        this.peaks = peaks;
        this.unit = unit;
    }

    /**
     * Reads a JCAMP-DX spectrum: ##XYDATA=(X++(Y..Y)) in free numeric form with ##FIRSTX, ##LASTX,
     * ##NPOINTS, ##XFACTOR and ##YFACTOR, and the peaks of a ##PEAK TABLE=(XY..XY) if there is one.
     * Without a peak table the peaks are the local maxima above 5% of the highest point.
     */
    public static MeasuredNMRSpectrum read(Reader in) throws IOException {
        final BufferedReader reader = new BufferedReader(in);
        final Map<String, String> labels = new HashMap<>();
        final List<Double> ys = new ArrayList<>();
        final List<Double> peakXs = new ArrayList<>();
        String block = "";
        for (String line; (line = reader.readLine()) != null; ) {
            line = line.trim();
            // A label line switches the current block, which the following data lines go to; names
            // are trimmed and upper-cased, so "##Peak Table =" also selects PEAK TABLE.
            if (line.startsWith("##") && line.indexOf('=') > 0) {
                block = line.substring(2, line.indexOf('=')).trim().toUpperCase();
                labels.put(block, line.substring(line.indexOf('=') + 1).trim());
            } else if (block.equals("XYDATA") && !line.isEmpty()) {
                // The first token of an XYDATA row is its x value and is skipped, as x is rebuilt
                // from FIRSTX and LASTX: "7.5 10 12 9" adds 10, 12 and 9.
                final String[] values = line.split("[\\s,]+");
                for (int i = 1; i < values.length; i++) {
                    ys.add(Double.parseDouble(values[i]));
                }
            } else if (block.equals("PEAK TABLE") && !line.isEmpty()) {
                // Only the x of each pair is kept: "7.26,0.5; 3.1,0.2" adds 7.26 and 3.1.
                for (String pair : line.split("[\\s;]+")) {
                    peakXs.add(Double.parseDouble(pair.split(",")[0]));
                }
            }
        }
        if (!labels.containsKey("XYDATA")) {
            throw new IOException("No ##XYDATA in the JCAMP-DX file");
        }
        final double firstX = Double.parseDouble(labels.get("FIRSTX"));
        final double lastX = Double.parseDouble(labels.get("LASTX"));
        final double xFactor = Double.parseDouble(labels.getOrDefault("XFACTOR", "1"));
        final double yFactor = Double.parseDouble(labels.getOrDefault("YFACTOR", "1"));
        // NPOINTS wins over the row count, and ys must hold at least that many values.
        final int n = labels.containsKey("NPOINTS") ? Integer.parseInt(labels.get("NPOINTS")) : ys.size();
        final double[] x = new double[n];
        final double[] y = new double[n];
        for (int i = 0; i < n; i++) {
            // With FIRSTX 0, LASTX 10 and five points, x is 0, 2.5, 5, 7.5, 10; a single point
            // avoids a zero divisor.
            x[i] = n == 1 ? firstX : firstX + i * (lastX - firstX) / (n - 1);
            y[i] = ys.get(i) * yFactor;
        }
        double[] peaks = new double[peakXs.size()];
        for (int i = 0; i < peaks.length; i++) {
            peaks[i] = peakXs.get(i) * xFactor;
        }
        // The label alone decides: an empty peak table keeps no peaks rather than picking them.
        if (!labels.containsKey("PEAK TABLE")) {
            peaks = pickPeaks(x, y);
        }
        // A missing or other XUNITS value means ppm.
        final Unit unit = "HZ".equalsIgnoreCase(labels.get("XUNITS")) ? Unit.Hz : Unit.ppm;
        return new MeasuredNMRSpectrum(x, y, peaks, unit);
    }

    private static double[] pickPeaks(double[] x, double[] y) {
        double max = 0;
        for (double v : y) {
            max = Math.max(max, v);
        }
        final List<Double> found = new ArrayList<>();
        for (int i = 1; i < y.length - 1; i++) {
            // Endpoints never count, and on a flat top of equal points only the first is taken, as
            // only it is strictly above its left neighbour.
            if (y[i] > 0.05 * max && y[i] > y[i - 1] && y[i] >= y[i + 1]) {
                found.add(x[i]);
            }
        }
        return found.stream().mapToDouble(Double::doubleValue).toArray();
    }

    public double[] getXValues() {
        return xValues;
    }

    public double[] getYValues() {
        return yValues;
    }

    /** Returns the peak places, in file order; an array of its own on every call. */
    public double[] getLocalMaximumPlaces() {
        return peaks.clone();
    }

    public Unit getUnit() {
        return unit;
    }

    /** Multiplies the intensities by the factor. */
    public void scaleYValues(double factor) {
        // Works in place on the array getYValues returns.
        for (int i = 0; i < yValues.length; i++) {
            yValues[i] *= factor;
        }
    }
}
