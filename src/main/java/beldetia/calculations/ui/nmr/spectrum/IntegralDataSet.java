/*
 * Wraps another chart data set so that it is drawn as an integral curve. Every list and interval
 * method passes straight to the wrapped set, so entries, size, domain and range all belong to the
 * base; only the value type, rendering properties and renderer are fixed here. IntegralDatasource
 * returns its sampled points through this wrapper.
 */
package beldetia.calculations.ui.nmr.spectrum;

import beldetia.chart.dataset.DataSet;
import beldetia.chart.dataset.DataSetEntry;
import beldetia.chart.dataset.Interval;
import beldetia.chart.renderer.DataSetRenderer;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

public class IntegralDataSet implements DataSet<Double> {

    /**
     * Holds all the entries; this wrapper keeps none of its own.
     */
    private final DataSet<Double> base;

    public IntegralDataSet(DataSet<Double> base) {
        this.base = base;
    }

    @Override
    public int size() {
        return base.size();
    }

    @Override
    public boolean isEmpty() {
        return base.isEmpty();
    }

    @Override
    public boolean contains(Object o) {
        return base.contains(o);
    }

    @Override
    public Iterator<DataSetEntry<Double>> iterator() {
        return base.iterator();
    }

    @Override
    public Object[] toArray() {
        return base.toArray();
    }

    @Override
    public <T> T[] toArray(T[] a) {
        return base.toArray(a);
    }

    /**
     * Mutators write through to the base, so changes made here are seen by anyone else holding the
     * base, and the other way round.
     */
    @Override
    public boolean add(DataSetEntry<Double> doubleDataSetEntry) {
        return base.add(doubleDataSetEntry);
    }

    @Override
    public boolean remove(Object o) {
        return base.remove(o);
    }

    @Override
    public boolean containsAll(Collection<?> c) {
        return base.containsAll(c);
    }

    @Override
    public boolean addAll(Collection<? extends DataSetEntry<Double>> c) {
        return base.addAll(c);
    }

    @Override
    public boolean addAll(int index, Collection<? extends DataSetEntry<Double>> c) {
        return base.addAll(index, c);
    }

    @Override
    public boolean removeAll(Collection<?> c) {
        return base.removeAll(c);
    }

    @Override
    public boolean retainAll(Collection<?> c) {
        return base.retainAll(c);
    }

    @Override
    public void clear() {
        base.clear();
    }

    /**
     * Element access, iterators and subList return whatever the base returns, with no wrapping of
     * their own.
     */
    @Override
    public DataSetEntry<Double> get(int index) {
        return base.get(index);
    }

    @Override
    public DataSetEntry<Double> set(int index, DataSetEntry<Double> element) {
        return base.set(index, element);
    }

    @Override
    public void add(int index, DataSetEntry<Double> element) {
         base.add(index, element);
    }

    @Override
    public DataSetEntry<Double> remove(int index) {
        return base.remove(index);
    }

    @Override
    public int indexOf(Object o) {
        return base.indexOf(o);
    }

    @Override
    public int lastIndexOf(Object o) {
        return base.lastIndexOf(o);
    }

    @Override
    public ListIterator<DataSetEntry<Double>> listIterator() {
        return base.listIterator();
    }

    @Override
    public ListIterator<DataSetEntry<Double>> listIterator(int index) {
        return base.listIterator(index);
    }

    @Override
    public List<DataSetEntry<Double>> subList(int fromIndex, int toIndex) {
        return base.subList(fromIndex, toIndex);
    }

    @Override
    public Interval<Double> getDomain() {
        return base.getDomain();
    }

    @Override
    public Interval<Double> getRange() {
        return base.getRange();
    }

    /**
     * Domain and range are stored in the base, not in this wrapper.
     */
    @Override
    public void setDomain(Interval<Double> doubleInterval) {
         base.setDomain(doubleInterval);
    }

    @Override
    public void setRange(Interval<Double> doubleInterval) {
         base.setRange(doubleInterval);
    }

    /**
     * Always LINE, whatever value type the base reports.
     */
    @Override
    public ValueType getValueType() {
        return ValueType.LINE;
    }

    /**
     * Returns null rather than the base's rendering properties, so properties set on the base are
     * not passed on through this wrapper.
     */
    @Override
    public Map<String, Object> getRenderingProperties() {
        return null;
    }

    /**
     * Each call creates a new IntegralRenderer, so this wrapper, not the base, decides how the
     * entries are drawn.
     */
    @Override
    public DataSetRenderer getRenderer() {
        return new IntegralRenderer();
    }
}
