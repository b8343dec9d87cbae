package beldetia.chart.model;

import beldetia.chart.dataset.Interval;

import java.util.ArrayList;
import java.util.List;

/**
 * The entries of a chart, drawn in the order added, and the names of its axes.
 */
public class Chart {

    private final List<ChartEntry> entries = new ArrayList<>();
    private String axisXName;
    private String axisYName;

    public void add(ChartEntry entry) {
        entries.add(entry);
    }

    public void remove(ChartEntry entry) {
        entries.remove(entry);
    }

    public List<ChartEntry> getEntries() {
        return entries;
    }

    public String getAxisXName() {
        return axisXName;
    }

    public void setAxisXName(String axisXName) {
        this.axisXName = axisXName;
    }

    public String getAxisYName() {
        return axisYName;
    }

    public void setAxisYName(String axisYName) {
        this.axisYName = axisYName;
    }

    /**
     * The union of the entries' domains, or null for an empty chart.
     */
    public Interval<Double> getDomain() {
        Interval<Double> result = null;
        for (ChartEntry entry : entries) {
            result = union(result, entry.getSource().getDomain());
        }
        return result;
    }

    /**
     * The union of the entries' ranges, or null for an empty chart.
     */
    public Interval<Double> getRange() {
        Interval<Double> result = null;
        for (ChartEntry entry : entries) {
            result = union(result, entry.getSource().getRange());
        }
        return result;
    }

    private static Interval<Double> union(Interval<Double> result, Interval<Double> other) {
        if (result == null) {
            return new Interval<>(other.getMin(), other.getMax());
        }
        result.append(other);
        return result;
    }
}
