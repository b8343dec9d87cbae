/*
 * Turns a chart location into the domain of the multiplet whose shift lies nearest to it.
 */
package beldetia.calculations.ui.nmr.spectrum;

import beldetia.calculations.nmr.Multiplet;
import beldetia.calculations.nmr.Spectrum;
import beldetia.chart.dataset.Interval;
import beldetia.chart.model.SelectionModel;

/**
 * A selection model that selects the domain of the multiplet closest to a location.
 */
public class SpectrumSelectionModel implements SelectionModel {

    private final transient Spectrum spectrum;

    public SpectrumSelectionModel(Spectrum spectrum) {
        this.spectrum = spectrum;
    }

    @Override
    public Interval<Double> getSelection(double location) {
        Multiplet result = null;
        double minDistance = Double.MAX_VALUE;
        if (spectrum.getMultiplets() != null) {
            for (Multiplet multiplet : spectrum.getMultiplets()) {
                if (minDistance >= distance(location, multiplet)) {
                    result = multiplet;
                    minDistance  = distance(location, multiplet);
                }
            }
        }
        return result == null ? null
                : new Interval<>(result.getDomainMin(), result.getDomainMax());
    }

    private double distance(double point, Multiplet multiplet) {
        return Math.abs(multiplet.getShift() - point);
    }
}
