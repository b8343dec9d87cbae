package beldetia.chart.dataset;

import beldetia.chart.renderer.DataSetRenderer;

import java.util.List;
import java.util.Map;

/**
 * The sampled points of a data source over one domain, with the renderer that draws them.
 */
public interface DataSet<T extends Comparable<T>> extends List<DataSetEntry<T>> {

    /**
     * LINE: a curve; LINEPEAKS: vertical sticks from zero; TEXT: labels at the points.
     */
    enum ValueType {
        LINE, LINEPEAKS, TEXT
    }

    Interval<T> getDomain();

    Interval<Double> getRange();

    void setDomain(Interval<T> domain);

    void setRange(Interval<Double> range);

    ValueType getValueType();

    Map<String, Object> getRenderingProperties();

    DataSetRenderer getRenderer();
}
