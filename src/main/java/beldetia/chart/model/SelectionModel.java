package beldetia.chart.model;

import beldetia.chart.dataset.Interval;

/**
 * Tells which part of the domain a click at a location selects (null for nothing).
 */
public interface SelectionModel {

    Interval<Double> getSelection(double location);
}
