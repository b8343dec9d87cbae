/*
 * Base for functions that keep a settable domain and range, hand out a point selection model and
 * have no rendering properties; subclasses supply the values and data sets.
 */
package beldetia.chart.dataset;

import beldetia.chart.model.PointSelectionModel;
import beldetia.chart.model.SelectionModel;

import java.util.Map;

/**
 * A function that stores its domain and range, selects single points and has no rendering
 * properties.
 */
public abstract class AbstractFunction implements Function {

    /**
     * Both stay null until set; the factory's place-sampled source falls back to its wrapped
     * function while they are null.
     */
    private Interval<Double> domain;
    private Interval<Double> range;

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
    public SelectionModel getSelectionModel() {
        // Each call makes a new model, so state put on one is not seen through the next call.
        return new PointSelectionModel();
    }

    @Override
    public Map<String, Object> getRenderingProperties() {
        return null;
    }
}
