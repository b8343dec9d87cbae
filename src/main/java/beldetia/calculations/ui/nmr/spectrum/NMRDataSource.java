/*
 * Exposes a whole NMR spectrum as a chart function. It samples the spectrum as MultipletDataSource
 * does, snapping to the spectrum's local maxima, but pads short results with the spectrum's
 * default value and adds headroom to the default range. Its selection model picks the multiplet
 * nearest a location, and getSpectrum hands the wrapped spectrum back to callers.
 */
package beldetia.calculations.ui.nmr.spectrum;

import beldetia.calculations.nmr.NMRSpectrum;
import beldetia.chart.dataset.DataSet;
import beldetia.chart.dataset.DataSetEntry;
import beldetia.chart.dataset.DefaultDataSet;
import beldetia.chart.dataset.Function;
import beldetia.chart.dataset.Interval;
import beldetia.chart.model.SelectionModel;

import java.util.Arrays;
import java.util.Map;

public class NMRDataSource implements Function {

    private final NMRSpectrum spectrum;
    /**
     * Fraction of the range height added as a margin by getRange.
     */
    public static final double SPECTRUM_BUFFER = 0.03;
    private Interval<Double> domain;
    private Interval<Double> range;

    public NMRDataSource(NMRSpectrum spectrum) {
        this.spectrum = spectrum;
    }

    @Override
    public Interval<Double> getDomain() {
        if (domain != null) {
            return domain;
        }
        return new Interval<>(spectrum.getDomainMin(), spectrum.getDomainMax());
    }

    @Override
    public Interval<Double> getRange() {
        // A range set through setRange wins over the computed one.
        if (range != null) {
            return range;
        }
        // Pads the range by 3% of its height below and 9% above: a range of 0 to 100 gives -3 to
        // 109.
        final double shift = (spectrum.getRangeMax() - spectrum.getRangeMin()) * SPECTRUM_BUFFER;
        return new Interval<>(spectrum.getRangeMin() - shift, spectrum.getRangeMax() + 3 * shift);
    }

    @Override
    public DataSet<?> getDataSet(double samplingDistance, Interval<Double> domain) {
        final DefaultDataSet<Double> result = new DefaultDataSet<>();
        result.setRenderingProperties(getRenderingProperties());

        result.setValueType(DataSet.ValueType.LINE);
        // Sampling covers only the overlap of this source's domain and the requested domain, end
        // point included.
        double min = getDomain().getMin();
        if (getDomain().getMin() < domain.getMin()) {
            min = domain.getMin();
        }
        double max = getDomain().getMax();
        if (getDomain().getMax() > domain.getMax()) {
            max = domain.getMax();
        }
        double[] maxLocations = spectrum.getLocalMaximumPlaces();
        Arrays.sort(maxLocations);
        int maxIndex = 0;
        // Skips maxima below the window, so maxIndex starts at the first one that can still be
        // reached.
        while (maxIndex < maxLocations.length && min > maxLocations[maxIndex]) {
            maxIndex++;
        }
        for (double i = min; i <= max; i += samplingDistance) {
            // A step holding a maximum emits the highest maximum below i + samplingDistance at its
            // own location, so sharp peaks keep their full height between samples.
            if (maxIndex < maxLocations.length && i <= maxLocations[maxIndex] && i + samplingDistance > maxLocations[maxIndex]) {
                double location = maxLocations[maxIndex];
                double value = spectrum.getValueAt(location);
                while (maxIndex < maxLocations.length && i + samplingDistance > maxLocations[maxIndex]) {
                    if (value < spectrum.getValueAt(maxLocations[maxIndex])) {
                        location = maxLocations[maxIndex];
                        value = spectrum.getValueAt(location);
                    }
                    maxIndex++;
                }
                result.add(new DataSetEntry<>(location, value, value));
            } else {
                // Any other step stores the lower of the values at i and one step later, followed
                // by the value at i.
                result.add(new DataSetEntry<>(i, Math.min(spectrum.getValueAt(i), spectrum.getValueAt(i + samplingDistance)), spectrum.getValueAt(i)));
            }
        }
        // Results of two to four entries are framed by entries at the first and last locations
        // that hold the spectrum's default value.
        if (result.size() > 1 && result.size() < 5) {
            result.add(0, new DataSetEntry<>(result.get(0).getLocation(),spectrum.getDefaultValue(), null));
            result.add(new DataSetEntry<>(result.get(result.size()-1).getLocation(),spectrum.getDefaultValue(), null));
        }
        // A lone entry is paired with a default-valued entry at the same location; an empty window
        // gets one zero entry at 0.
        if (result.size() == 1) {
            DataSetEntry entry = new DataSetEntry<Double>();
            entry.setLocation(result.get(0).getLocation());
            entry.setValue(spectrum.getDefaultValue());
            result.add(entry);
        }
        if (result.isEmpty()) {
            result.add(new DataSetEntry<>(0.0, 0.0, null));
        }
        return result;
    }

    @Override
    public SelectionModel getSelectionModel() {
        return new SpectrumSelectionModel(spectrum);
    }

    @Override
    public double getValueAt(double location) {
        return spectrum.getValueAt(location);
    }

    public NMRSpectrum getSpectrum() {
        return spectrum;
    }

    @Override
    public Map<String, Object> getRenderingProperties() {
        return null;
    }

    @Override
    public void setDomain(Interval<Double> domain) {
        this.domain = domain;
    }

    @Override
    public void setRange(Interval<Double> range) {
        this.range = range;
    }
}
