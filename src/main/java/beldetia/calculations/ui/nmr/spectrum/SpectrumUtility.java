/*
 * Turns a spectrum's multiplets into chart label sources (shift, atom numbers or integral areas)
 * and a reference spectrum's maxima into labels, all through the private LabelSource, which
 * filters fixed labels by the shown domain. A null multiplet array is treated as empty.
 * getMultipletAt maps a selected interval back to one multiplet.
 */
package beldetia.calculations.ui.nmr.spectrum;

import beldetia.calculations.nmr.MeasuredNMRSpectrum;
import beldetia.calculations.nmr.Multiplet;
import beldetia.calculations.nmr.NMRSpectrum;
import beldetia.chart.dataset.DataSet;
import beldetia.chart.dataset.DataSetEntry;
import beldetia.chart.dataset.DataSource;
import beldetia.chart.dataset.DataSourceFactory;
import beldetia.chart.dataset.DefaultDataSet;
import beldetia.chart.dataset.Function;
import beldetia.chart.dataset.Interval;
import beldetia.chart.model.ChartEntry;
import beldetia.chart.model.PointSelectionModel;
import beldetia.chart.model.SelectionModel;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Builds the label and integral sources of the NMR chart, and finds the multiplet at a selection.
 */
public final class SpectrumUtility {

    /**
     * Only static methods, so no instance is made.
     */
    private SpectrumUtility() {
    }

    /**
     * Labels the multiplets with their shifts, above their highest line; with solventNames a
     * solvent's multiplet is labelled with the solvent's name instead.
     */
    public static DataSource createShiftChart(NMRSpectrum spectrum, int orientation, boolean solventNames) {
        return createMultipletLabels(spectrum, orientation, solventNames, false);
    }

    /** Labels the multiplets with their atom numbers (indices from 1), else as createShiftChart. */
    public static DataSource createAtomIndexChart(NMRSpectrum spectrum, int orientation, boolean solventNames) {
        return createMultipletLabels(spectrum, orientation, solventNames, true);
    }

    private static DataSource createMultipletLabels(NMRSpectrum spectrum, int orientation, boolean solventNames, boolean atomNumbers) {
        final List<DataSetEntry<Double>> labels = new ArrayList<>();
        for (Multiplet multiplet : multiplets(spectrum)) {
            // Starting at 0, a label never sits below the baseline; the height is the spectrum's
            // value at each line, overlapping neighbours included.
            double top = 0;
            for (double place : multiplet.getLocalMaximumPlaces()) {
                top = Math.max(top, spectrum.getValueAt(place));
            }
            final StringBuilder text = new StringBuilder();
            if (solventNames && multiplet.getName() != null) {
                // HTML tags are stripped, so for example "CDCl<sub>3</sub>" becomes "CDCl3".
                text.append(multiplet.getName().replaceAll("<[^>]*>", ""));
            } else if (atomNumbers) {
                for (int index : multiplet.getAtomIndices()) {
                    // Indices from 0 are shown from 1, for example {0, 1} gives "1,2".
                    text.append(text.length() > 0 ? "," : "").append(index + 1);
                }
            } else {
                text.append(DataSourceFactory.FORMATTER.format(multiplet.getShift()));
            }
            labels.add(label(multiplet.getShift(), top, text.toString()));
        }
        return new LabelSource(labels, orientation, new Interval<>(spectrum.getDomainMin(), spectrum.getDomainMax()),
            new Interval<>(spectrum.getRangeMin(), spectrum.getRangeMax()));
    }

    public static DataSource createIntegralDatasource(NMRDataSource source) {
        return new IntegralDatasource(source.getSpectrum());
    }

    /**
     * Labels each integral step (merged multiplet domain) at its top with its relative area, in
     * atoms: the areas are scaled to add up to the number of atoms of the multiplets.
     */
    public static DataSource createIntegralInfoSource(NMRDataSource source, Color color, int orientation) {
        final NMRSpectrum spectrum = source.getSpectrum();
        final IntegralDatasource integral = new IntegralDatasource(spectrum);
        final List<Interval<Double>> domains = new ArrayList<>();
        int atoms = 0;
        for (Multiplet multiplet : multiplets(spectrum)) {
            domains.add(new Interval<>(multiplet.getDomainMin(), multiplet.getDomainMax()));
            atoms += multiplet.getAtomIndices().length;
        }
        // Sorted by their lower bound so that any overlapping domain follows the step it joins.
        Collections.sort(domains, Comparator.comparing(Interval::getMin));
        final List<Interval<Double>> merged = new ArrayList<>();
        for (Interval<Double> domain : domains) {
            // An overlapping domain is joined into the last step; for example [1.0, 1.4], [1.3,
            // 1.8] and [2.0, 2.2] give two steps, [1.0, 1.8] and [2.0, 2.2].
            if (!merged.isEmpty() && merged.get(merged.size() - 1).intersects(domain)) {
                // The intervals changed here were made above, so the multiplets' own domains stay
                // as they are.
                merged.get(merged.size() - 1).append(domain);
            } else {
                merged.add(domain);
            }
        }
        double total = 0;
        for (Interval<Double> domain : merged) {
            total += area(spectrum, domain);
        }
        final List<DataSetEntry<Double>> labels = new ArrayList<>();
        for (Interval<Double> domain : merged) {
            // Each label sits at the middle of its step, at the integral's value at the step's
            // lower bound; for example areas 30 and 10 with 4 atoms read 3 and 1.
            labels.add(label((domain.getMin() + domain.getMax()) / 2, integral.getValueAt(domain.getMin()),
                DataSourceFactory.FORMATTER.format(area(spectrum, domain) / total * atoms)));
        }
        return new LabelSource(labels, orientation, integral.getDomain(), integral.getRange());
    }

    private static double area(NMRSpectrum spectrum, Interval<Double> domain) {
        // The difference of the cumulative integral at both ends, taken as absolute so the
        // direction of integration does not change the sign.
        return Math.abs(spectrum.getIntegralValueAt(domain.getMin()) - spectrum.getIntegralValueAt(domain.getMax()));
    }

    /** Labels the local maxima of a reference spectrum with their places. */
    public static ChartEntry createLocalMaxChart(MeasuredNMRSpectrum spectrum, int orientation) {
        // The measured points become a line function so each maximum's height can be read at its
        // exact place.
        final Function curve = (Function) DataSourceFactory.createSource(spectrum.getXValues(), spectrum.getYValues(), DataSet.ValueType.LINE);
        final List<DataSetEntry<Double>> labels = new ArrayList<>();
        for (double place : spectrum.getLocalMaximumPlaces()) {
            labels.add(label(place, curve.getValueAt(place), DataSourceFactory.FORMATTER.format(place)));
        }
        return new ChartEntry(new LabelSource(labels, orientation, curve.getDomain(), curve.getRange()), false, Color.red);
    }

    /**
     * Returns the multiplet whose domain holds the centre of the interval (of several, the one
     * whose shift is closest to it), or null.
     */
    public static Multiplet getMultipletAt(Interval<Double> interval, Multiplet[] multiplets) {
        final double center = (interval.getMin() + interval.getMax()) / 2;
        Multiplet result = null;
        // A null array finds nothing and returns null.
        for (Multiplet multiplet : multiplets == null ? new Multiplet[0] : multiplets) {
            if (multiplet.getDomainMin() <= center && center <= multiplet.getDomainMax()
                && (result == null || Math.abs(multiplet.getShift() - center) < Math.abs(result.getShift() - center))) {
                result = multiplet;
            }
        }
        return result;
    }

    private static Multiplet[] multiplets(NMRSpectrum spectrum) {
        return spectrum.getMultiplets() == null ? new Multiplet[0] : spectrum.getMultiplets();
    }

    private static DataSetEntry<Double> label(double location, double value, String text) {
        final DataSetEntry<Double> entry = new DataSetEntry<>(location, value, null);
        entry.setLabel(text);
        return entry;
    }

    /** Fixed labels drawn as TEXT, with the rendering property "orientation" (1 = vertical). */
    private static final class LabelSource implements DataSource {

        private final List<DataSetEntry<Double>> labels;
        private final Map<String, Object> properties;
        private Interval<Double> domain;
        private Interval<Double> range;

        LabelSource(List<DataSetEntry<Double>> labels, int orientation, Interval<Double> domain, Interval<Double> range) {
            this.labels = labels;
            // An immutable one-entry map shared by every data set this source returns.
            this.properties = Collections.singletonMap("orientation", (Object) orientation);
            this.domain = domain;
            this.range = range;
        }

        @Override
        public Interval<Double> getDomain() {
            return domain;
        }

        @Override
        public Interval<Double> getRange() {
            return range;
        }

        @Override
        public void setDomain(Interval<Double> domain) {
            this.domain = domain;
        }

        @Override
        public void setRange(Interval<Double> range) {
            this.range = range;
        }

        @Override
        public DataSet<?> getDataSet(double samplingDistance, Interval<Double> shown) {
            // The sampling distance is not used: each call returns the labels whose location is
            // inside the shown domain, as the same entry objects.
            final DefaultDataSet<Double> result = new DefaultDataSet<>();
            result.setValueType(DataSet.ValueType.TEXT);
            result.setRenderingProperties(properties);
            for (DataSetEntry<Double> label : labels) {
                if (shown.contains(label.getLocation())) {
                    result.add(label);
                }
            }
            return result;
        }

        @Override
        public SelectionModel getSelectionModel() {
            // A new selection model on every call.
            return new PointSelectionModel();
        }

        @Override
        public Map<String, Object> getRenderingProperties() {
            return properties;
        }
    }
}
