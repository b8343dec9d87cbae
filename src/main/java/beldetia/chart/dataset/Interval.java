package beldetia.chart.dataset;

import java.util.Objects;

/**
 * A closed interval [min, max]. Two intervals are equal when their ends are equal, so a property
 * change event for an unchanged interval is dropped.
 */
public class Interval<T extends Comparable<T>> {

    private T min;
    private T max;

    public Interval(T min, T max) {
        this.min = min;
        this.max = max;
    }

    public T getMin() {
        return min;
    }

    public T getMax() {
        return max;
    }

    public void setMin(T min) {
        this.min = min;
    }

    public void setMax(T max) {
        this.max = max;
    }

    public boolean contains(T value) {
        return min.compareTo(value) <= 0 && max.compareTo(value) >= 0;
    }

    /**
     * True if the two closed intervals share at least one point.
     */
    public boolean intersects(Interval<T> other) {
        return min.compareTo(other.max) <= 0 && other.min.compareTo(max) <= 0;
    }

    /**
     * Widens this interval in place to the union of both.
     */
    public void append(Interval<T> other) {
        if (other.min.compareTo(min) < 0) {
            min = other.min;
        }
        if (other.max.compareTo(max) > 0) {
            max = other.max;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Interval)) {
            return false;
        }
        Interval<?> other = (Interval<?>) o;
        return Objects.equals(min, other.min) && Objects.equals(max, other.max);
    }

    @Override
    public int hashCode() {
        return Objects.hash(min, max);
    }
}
