package beldetia.chart.dataset;

import beldetia.chart.model.SelectionModel;

import java.util.Map;

/**
 * Something a chart can draw: it has a domain and a range, and gives its points sampled at a
 * step over a domain (one step per pixel when drawn).
 */
public interface DataSource {

    Interval<Double> getDomain();

    Interval<Double> getRange();

    void setDomain(Interval<Double> domain);

    void setRange(Interval<Double> range);

    DataSet<?> getDataSet(double samplingDistance, Interval<Double> domain);

    SelectionModel getSelectionModel();

    Map<String, Object> getRenderingProperties();
}
