/*
 * Turns an NMR spectrum's integral into a curve drawn only over its multiplet regions. The
 * constructor takes the spectrum's domain and range, merges the multiplet domains, then derives a
 * scale and an offset from them. getValueAt uses these to map integral values into the spectrum's
 * range, and getDataSet samples getValueAt into an IntegralDataSet for drawing.
 */
package beldetia.calculations.ui.nmr.spectrum;

import beldetia.calculations.nmr.Multiplet;
import beldetia.calculations.nmr.NMRSpectrum;
import beldetia.chart.dataset.AbstractFunction;
import beldetia.chart.dataset.DataSet;
import beldetia.chart.dataset.DataSetEntry;
import beldetia.chart.dataset.DefaultDataSet;
import beldetia.chart.dataset.Interval;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class IntegralDatasource extends AbstractFunction {

    private final NMRSpectrum spectrum;
    /**
     * Fraction of the range height that the tallest integral step fills.
     */
    private static final double SIZE = 0.8;
    private final double baseValue, multiplier;
    private final List<Interval<Double>> domainList;

    public IntegralDatasource(NMRSpectrum spectrum) {
        this.spectrum = spectrum;
        setDomain(new Interval<>(spectrum.getDomainMin(), spectrum.getDomainMax()));
        setRange(new Interval<>(spectrum.getRangeMin(), spectrum.getRangeMax()));
        // Domains must be built first, because calculateMultiplier reads domainList.
        domainList = calculateDomains();
        multiplier = calculateMultiplier();
        baseValue = calculateBase();
    }

    /**
     * Scales the largest integral change across any merged domain to SIZE of the range height;
     * e.g. a range of 0 to 100 with a largest change of 20 gives 100 * 0.8 / 20 = 4. With no
     * domains maxHeight stays 0, but getValueAt then never reaches the multiplier.
     */
    private double calculateMultiplier() {
        double maxHeight = 0;
        for (Interval<Double> domain : domainList) {
            maxHeight = Math.max(maxHeight, Math.abs(spectrum.getIntegralValueAt(domain.getMax()) - spectrum.getIntegralValueAt(domain.getMin())));
        }
        return (spectrum.getRangeMax() - spectrum.getRangeMin()) * SIZE / maxHeight;
    }

    /**
     * Offset that centres the SIZE band: a range of 0 to 100 gives (1 - 0.8) / 2 * 100 = 10.
     */
    private double calculateBase() {
        return (1 - SIZE)/2 * (spectrum.getRangeMax() - spectrum.getRangeMin());
    }

    /**
     * Collects the multiplet domains sorted by their minimum and merges the intersecting ones.
     */
    private List<Interval<Double>> calculateDomains() {
        final List<Interval<Double>> domains = new ArrayList<>();
        for (Multiplet multiplet : spectrum.getMultiplets()) {
            domains.add(new Interval<>(multiplet.getDomainMin(), multiplet.getDomainMax()));
        }
        // Sorting by minimum lets each later interval be tested only against the intervals already
        // kept.
        Collections.sort(domains, comparator);
        List<Interval<Double>> result = new ArrayList<>();
        // A spectrum with no multiplets has no domains, and so no integral to draw.
        if (domains.isEmpty()) {
            return result;
        }
        result.add(domains.get(0));
        loop:
        for (int i = 1; i < domains.size(); i++) {
            // An interval that intersects a kept one is appended into it instead of being kept;
            // these are new interval objects made above, so the multiplets themselves are not
            // changed.
            for (Interval<Double> domain : result) {
                if (domain.intersects(domains.get(i))) {
                    domain.append(domains.get(i));
                    continue loop;
                }
            }
            result.add(domains.get(i));
        }
        return result;
    }

    @Override
    public double getValueAt(double location) {
        // Inside a merged domain the curve equals baseValue at the domain's maximum and moves away
        // from it by the scaled integral difference; outside every domain it is 0.
        for (Interval<Double> domain : domainList) {
            if (domain.contains(location)) {
                return baseValue + multiplier * (spectrum.getIntegralValueAt(location) - spectrum.getIntegralValueAt(domain.getMax()));
            }
        }
        return 0;
    }

    @Override
    public DataSet<Double> getDataSet(double samplingDistance, Interval<Double> domain) {
        final DefaultDataSet<Double> result = new DefaultDataSet<>();
        result.setValueType(DataSet.ValueType.LINE);
        // Sampling covers only the overlap of this source's domain and the requested one, with the
        // end point excluded.
        double min = getDomain().getMin();
        if (getDomain().getMin() < domain.getMin()) {
            min = domain.getMin();
        }
        double max = getDomain().getMax();
        if (getDomain().getMax() > domain.getMax()) {
            max = domain.getMax();
        }
        double domainMin, domainMax;
        int currentDomainMax = 0, currentDomainMin = 0;
        // Two cursors move forward through the sorted domains as i grows: currentDomainMin until a
        // domain's minimum is not below i, currentDomainMax until a domain's maximum is not below
        // i, each capped at the last index. An empty domain list skips the loop and gives an empty
        // set.
        for (double i = min; i < max && !domainList.isEmpty(); i += samplingDistance) {
            for (; i > domainList.get(currentDomainMin).getMin() && currentDomainMin < domainList.size() - 1; currentDomainMin++) {
            }
            for (; i > domainList.get(currentDomainMax).getMax() && currentDomainMax < domainList.size() - 1; currentDomainMax++) {
            }
            domainMin = domainList.get(currentDomainMin).getMin();
            domainMax = domainList.get(currentDomainMax).getMax();
            boolean added = false;
            // When a domain edge falls in (i, i + samplingDistance], the value at the edge is
            // recorded at i, so the jump at the edge is not lost between samples; if both edges
            // fall in one step, two entries share location i.
            if (domainMin > i && domainMin <= i + samplingDistance) {
                result.add(new DataSetEntry<>(i, getValueAt(domainMin), getValueAt(domainMin)));
                added = true;
            }
            if (domainMax > i && domainMax <= i + samplingDistance) {
                result.add(new DataSetEntry<>(i, getValueAt(domainMax), getValueAt(domainMax)));
                added = true;
            }
            if (!added) {
                result.add(new DataSetEntry<>(i, getValueAt(i), getValueAt(i)));
            }
        }
        return new IntegralDataSet(result);
    }

    /**
     * Orders intervals by ascending minimum for calculateDomains.
     */
    private static final Comparator<Interval<Double>> comparator = new Comparator<Interval<Double>>() {
        @Override
        public int compare(Interval<Double> o1, Interval<Double> o2) {
            return Double.compare(o1.getMin(), o2.getMin());
        }
    };
}
