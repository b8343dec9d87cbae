package beldetia.chart.dataset;

/**
 * One point of a data set: a location, its value and an optional top. A line is drawn through
 * the values with a vertical stroke up to the top, so a sample can stand for the whole extent of
 * a curve within one step. A text data set draws the label, or the value when there is none.
 */
public class DataSetEntry<T> {

    private T location;
    private double value;
    private Double top;
    private String label;

    public DataSetEntry() {
    }

    public DataSetEntry(T location, double value, Double top) {
        this.location = location;
        this.value = value;
        this.top = top;
    }

    public T getLocation() {
        return location;
    }

    public void setLocation(T location) {
        this.location = location;
    }

    public double getValue() {
        return value;
    }

    public void setValue(double value) {
        this.value = value;
    }

    /**
     * The upper end of the vertical stroke at this location, or null for none.
     */
    public Double getTop() {
        return top;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
