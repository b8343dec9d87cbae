package beldetia.chart.dataset;

import beldetia.chart.model.SelectionModel;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;
import java.util.Map;

/**
 * Makes data sources from a function sampled at given places, or from tables of points.
 */
public final class DataSourceFactory {

    /**
     * The number format of chart labels and tables: two decimals.
     */
    public static final NumberFormat FORMATTER = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US));

    private DataSourceFactory() {
    }

    /**
     * A source of the function's values at the given places only (e.g. its peaks). Domain, range
     * and selection model are the function's until set on the new source.
     */
    public static DataSource createSource(final Function function, double[] places, final DataSet.ValueType type) {
        final double[] sorted = places.clone();
        Arrays.sort(sorted);
        return new AbstractFunction() {

            @Override
            public Interval<Double> getDomain() {
                return super.getDomain() != null ? super.getDomain() : function.getDomain();
            }

            @Override
            public Interval<Double> getRange() {
                return super.getRange() != null ? super.getRange() : function.getRange();
            }

            @Override
            public double getValueAt(double location) {
                return function.getValueAt(location);
            }

            @Override
            public SelectionModel getSelectionModel() {
                return function.getSelectionModel();
            }

            @Override
            public Map<String, Object> getRenderingProperties() {
                return function.getRenderingProperties();
            }

            @Override
            public DataSet<Double> getDataSet(double samplingDistance, Interval<Double> domain) {
                DefaultDataSet<Double> result = new DefaultDataSet<>();
                result.setValueType(type);
                result.setRenderingProperties(getRenderingProperties());
                for (double place : sorted) {
                    if (domain.contains(place)) {
                        double value = function.getValueAt(place);
                        result.add(new DataSetEntry<>(place, value, value));
                    }
                }
                return result;
            }
        };
    }

    /**
     * A function through the points (x[i], y[i]), interpolated linearly and constant beyond the
     * ends. Its domain and range are those of the points.
     */
    public static DataSource createSource(double[] x, double[] y, DataSet.ValueType type) {
        return new Table(x, y, type);
    }

    private static class Table extends AbstractFunction {

        private final double[] x;
        private final double[] y;
        private final DataSet.ValueType type;

        Table(double[] xValues, final double[] yValues, DataSet.ValueType type) {
            this.type = type;
            Integer[] order = new Integer[xValues.length];
            for (int i = 0; i < order.length; i++) {
                order[i] = i;
            }
            Arrays.sort(order, Comparator.comparingDouble(i -> xValues[i]));
            x = new double[order.length];
            y = new double[order.length];
            double yMin = Double.POSITIVE_INFINITY;
            double yMax = Double.NEGATIVE_INFINITY;
            for (int i = 0; i < order.length; i++) {
                x[i] = xValues[order[i]];
                y[i] = yValues[order[i]];
                yMin = Math.min(yMin, y[i]);
                yMax = Math.max(yMax, y[i]);
            }
            setDomain(new Interval<>(x[0], x[x.length - 1]));
            setRange(new Interval<>(yMin, yMax));
        }

        @Override
        public double getValueAt(double location) {
            int i = Arrays.binarySearch(x, location);
            if (i >= 0) {
                return y[i];
            }
            i = -i - 1;
            if (i == 0) {
                return y[0];
            }
            if (i == x.length) {
                return y[x.length - 1];
            }
            return y[i - 1] + (y[i] - y[i - 1]) * (location - x[i - 1]) / (x[i] - x[i - 1]);
        }

        /**
         * The points in the domain, plus one beyond each end so that a line reaches the edges.
         * Points falling into the same step make one entry at the first of them, valued at their
         * lowest and topped at their highest, so no peak is cut by a coarse step.
         */
        @Override
        public DataSet<Double> getDataSet(double samplingDistance, Interval<Double> domain) {
            DefaultDataSet<Double> result = new DefaultDataSet<>();
            result.setValueType(type);
            int from = Math.max(0, lowerBound(domain.getMin()) - 1);
            int to = Math.min(x.length - 1, lowerBound(domain.getMax()));
            int i = from;
            while (i <= to) {
                long step = step(i, domain, samplingDistance);
                double low = y[i];
                double high = y[i];
                int j = i + 1;
                for (; j <= to && step(j, domain, samplingDistance) == step; j++) {
                    low = Math.min(low, y[j]);
                    high = Math.max(high, y[j]);
                }
                result.add(new DataSetEntry<>(x[i], low, high));
                i = j;
            }
            return result;
        }

        private long step(int i, Interval<Double> domain, double samplingDistance) {
            return (long) Math.floor((x[i] - domain.getMin()) / samplingDistance);
        }

        /**
         * The index of the first point at or after the location.
         */
        private int lowerBound(double location) {
            int i = Arrays.binarySearch(x, location);
            if (i < 0) {
                return -i - 1;
            }
            while (i > 0 && x[i - 1] == location) {
                i--;
            }
            return i;
        }
    }
}
