/*
 * A list of entries that also holds a domain, range, value type and rendering properties in plain
 * fields, as filled by the factory's sources, which set the value type and properties but not the
 * domain or range.
 */
package beldetia.chart.dataset;

import beldetia.chart.renderer.DataSetRenderer;
import beldetia.chart.renderer.DefaultDataSetRenderer;

import java.util.ArrayList;
import java.util.Map;

/**
 * A data set kept in a list, drawn by the default renderer of its value type (LINE by default).
 */
public class DefaultDataSet<T extends Comparable<T>> extends ArrayList<DataSetEntry<T>> implements DataSet<T> {

    /**
     * Null until set; the factory's data sets leave both null.
     */
    private Interval<T> domain;
    private Interval<Double> range;
    /**
     * Stays LINE unless setValueType changes it.
     */
    private ValueType valueType = ValueType.LINE;
    /**
     * Null unless set; the place-sampled source passes on its function's properties.
     */
    private Map<String, Object> renderingProperties;

    @Override
    public Interval<T> getDomain() {
        return domain;
    }

    @Override
    public Interval<Double> getRange() {
        return range;
    }

    @Override
    public void setDomain(Interval<T> domain) {
        this.domain = domain;
    }

    @Override
    public void setRange(Interval<Double> range) {
        this.range = range;
    }

    @Override
    public ValueType getValueType() {
        return valueType;
    }

    public void setValueType(ValueType valueType) {
        this.valueType = valueType;
    }

    @Override
    public Map<String, Object> getRenderingProperties() {
        return renderingProperties;
    }

    public void setRenderingProperties(Map<String, Object> renderingProperties) {
        this.renderingProperties = renderingProperties;
    }

    @Override
    public DataSetRenderer getRenderer() {
        // A new default renderer is made on each call rather than kept with the set.
        return new DefaultDataSetRenderer();
    }
}
