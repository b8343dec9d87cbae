/*
 * Turns a click into a zero-width selection: the interval from the location to itself.
 */
package beldetia.chart.model;

import beldetia.chart.dataset.Interval;

/**
 * Selects the clicked location itself.
 */
public class PointSelectionModel implements SelectionModel {

    @Override
    public Interval<Double> getSelection(double location) {
        return new Interval<>(location, location);
    }
}
