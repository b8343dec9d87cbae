package beldetia.chart.dataset;

/**
 * A data source with a value at every location of its domain.
 */
public interface Function extends DataSource {

    double getValueAt(double location);
}
