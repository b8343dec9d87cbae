/*
 * Combines two functions into one data source over the domain they share. Each sample of
 * getDataSet pairs the first function's value with the second's at the same location. The returned
 * data set draws itself with a difference renderer, using the rendering properties set here.
 * Domain and range are computed from both functions unless they were fixed by setDomain or
 * setRange.
 */
package beldetia.chart.dataset;

import beldetia.chart.model.PointSelectionModel;
import beldetia.chart.model.SelectionModel;
import beldetia.chart.renderer.DataSetRenderer;
import beldetia.chart.renderer.DifferenceRenderer;

import java.util.Map;

/**
 * The area between two functions over the part of the domain they share. Each entry holds the
 * first function's value and, as its top, the second's; the renderer fills between them in the
 * rendering property colours "firstLargerColor" and "secondLargerColor". Both sources must be
 * functions.
 */
public class DifferenceDataSource implements DataSource {

    private final Function first;
    private final Function second;
    private Interval<Double> domain;
    private Interval<Double> range;
    private Map<String, Object> renderingProperties;

    /**
     * Both arguments must implement Function, or these casts throw ClassCastException.
     */
    public DifferenceDataSource(DataSource first, DataSource second) {
        this.first = (Function) first;
        this.second = (Function) second;
    }

    @Override
    public Interval<Double> getDomain() {
        if (domain != null) {
            return domain;
        }
        // Without a fixed domain, this is the intersection of both domains: [0, 10] and [2, 12]
        // give [2, 10]. Disjoint domains give a min greater than the max, and getDataSet then adds
        // no entries.
        return new Interval<>(Math.max(first.getDomain().getMin(), second.getDomain().getMin()),
            Math.min(first.getDomain().getMax(), second.getDomain().getMax()));
    }

    @Override
    public Interval<Double> getRange() {
        if (range != null) {
            return range;
        }
        // Starts from a copy because append widens in place, and appending to first's own range
        // interval would change that function's range.
        Interval<Double> result = new Interval<>(first.getRange().getMin(), first.getRange().getMax());
        result.append(second.getRange());
        return result;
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
    public DataSet<Double> getDataSet(double samplingDistance, Interval<Double> domain) {
        DefaultDataSet<Double> result = new DefaultDataSet<Double>() {

            @Override
            public DataSetRenderer getRenderer() {
                return new DifferenceRenderer();
            }
        };
        result.setRenderingProperties(renderingProperties);
        double min = Math.max(getDomain().getMin(), domain.getMin());
        double max = Math.min(getDomain().getMax(), domain.getMax());
        // Each location is computed from the index rather than by repeated addition, so rounding
        // does not build up. With min 0, max 1 and distance 0.25, the entries are at 0, 0.25, 0.5,
        // 0.75 and 1. samplingDistance must be positive for the loop to end.
        for (long i = 0; min + i * samplingDistance <= max; i++) {
            double location = min + i * samplingDistance;
            result.add(new DataSetEntry<>(location, first.getValueAt(location), second.getValueAt(location)));
        }
        return result;
    }

    @Override
    public SelectionModel getSelectionModel() {
        return new PointSelectionModel();
    }

    @Override
    public Map<String, Object> getRenderingProperties() {
        return renderingProperties;
    }

    public void setRenderingProperties(Map<String, Object> renderingProperties) {
        this.renderingProperties = renderingProperties;
    }
}
