/*
 * Lets one multiplet be plotted as a chart function. Domain and range fall back to the multiplet's
 * own domain and to 0 to 0.1 until they are set. getDataSet samples the multiplet step by step,
 * snapping to its local maxima so peaks keep their true height, and pads short results so the
 * chart always gets a drawable set. NMRDataSource applies the same sampling to a whole spectrum.
 */
package beldetia.calculations.ui.nmr.spectrum;

import beldetia.calculations.nmr.Multiplet;
import beldetia.chart.dataset.DataSet;
import beldetia.chart.dataset.DataSetEntry;
import beldetia.chart.dataset.DefaultDataSet;
import beldetia.chart.dataset.Function;
import beldetia.chart.dataset.Interval;
import beldetia.chart.model.PointSelectionModel;
import beldetia.chart.model.SelectionModel;

import java.util.Arrays;
import java.util.Map;

public class MultipletDataSource implements Function {

    private final Multiplet base;
    private Interval<Double> domain;
    private Interval<Double> range;

    public MultipletDataSource(Multiplet base) {
        this.base = base;
    }

    @Override
    public Interval<Double> getDomain() {
        // A domain set through setDomain wins; otherwise a new interval is built from the
        // multiplet on each call.
        if (domain != null) {
            return domain;
        }
        return new Interval<>(base.getDomainMin(), base.getDomainMax());
    }

    @Override
    public Interval<Double> getRange() {
        if (range != null) {
            return range;
        }
        return new Interval<>(0.0, 0.1);
    }

    @Override
    public DataSet<?> getDataSet(double samplingDistance, Interval<Double> domain) {
        final DefaultDataSet<Double> result = new DefaultDataSet<>();
        result.setRenderingProperties(getRenderingProperties());
        result.setValueType(DataSet.ValueType.LINE);
        double min = getDomain().getMin();
        if (getDomain().getMin() < domain.getMin()) {
            min = domain.getMin();
        }
        double max = getDomain().getMax();
        if (getDomain().getMax() > domain.getMax()) {
            max = domain.getMax();
        }
        // Sorted so the maxima can be consumed in order; those below the start of the window are
        // skipped first.
        double[] maxLocations = base.getLocalMaximumPlaces();
        Arrays.sort(maxLocations);
        int maxIndex = 0;
        while (maxIndex < maxLocations.length && min > maxLocations[maxIndex]) {
            maxIndex++;
        }
        for (double i = min; i <= max; i += samplingDistance) {
            // When a maximum lies in [i, i + samplingDistance), the step yields one entry for the
            // highest of the maxima it consumes, placed at that peak rather than at i, so entries
            // are not evenly spaced.
            if (maxIndex < maxLocations.length && i <= maxLocations[maxIndex] && i + samplingDistance > maxLocations[maxIndex]) {
                double location = maxLocations[maxIndex];
                double value = base.getValueAt(location);
                while (maxIndex < maxLocations.length && i + samplingDistance > maxLocations[maxIndex]) {
                    if (value < base.getValueAt(maxLocations[maxIndex])) {
                        location = maxLocations[maxIndex];
                        value = base.getValueAt(location);
                    }
                    maxIndex++;
                }
                result.add(new DataSetEntry<>(location, value, value));
            } else {
                // Any other step stores the lower of the values at i and one step later, followed
                // by the value at i.
                result.add(new DataSetEntry<>(i, Math.min(base.getValueAt(i), base.getValueAt(i + samplingDistance)), base.getValueAt(i)));
            }
        }
        // Two to four entries get a zero-valued entry prepended at the first location and appended
        // at the last; e.g. two entries become four.
        if (result.size() > 1 && result.size() < 5) {
            result.add(0, new DataSetEntry<>(result.get(0).getLocation(),0.0, null));
            result.add(new DataSetEntry<>(result.get(result.size()-1).getLocation(),0.0, null));
        }
        // A single entry gets a second entry at the same location holding the multiplet's default
        // value.
        if (result.size() == 1) {
            DataSetEntry entry = new DataSetEntry<Double>();
            entry.setLocation(result.get(0).getLocation());
            entry.setValue(base.getDefaultValue());
            result.add(entry);
        }
        // An empty window yields one zero entry at location 0.
        if (result.isEmpty()) {
            result.add(new DataSetEntry<>(0.0, 0.0, null));
        }
        return result;
    }

    @Override
    public SelectionModel getSelectionModel() {
        return new PointSelectionModel();
    }

    @Override
    public double getValueAt(double location) {
        return base.getValueAt(location);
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
