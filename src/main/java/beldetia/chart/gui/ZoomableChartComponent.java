package beldetia.chart.gui;

import beldetia.chart.dataset.DataSource;
import beldetia.chart.dataset.Interval;
import beldetia.chart.model.Chart;
import beldetia.chart.model.ChartEntry;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeSupport;

/**
 * Shows a visible area of a chart, zoomed by its zoom policy (drag a rectangle, wheel, double
 * click) or by the zoom methods. A click fires "selection" and, if enabled, hovering fires
 * "highlight", each with the interval that the first selectable entry's selection model gives
 * (null on leaving); the events are dropped when that equals the interval already marked. A
 * change of the visible area fires "domain" and "range". The visible range always holds the
 * constant range, and the visible domain and range are at least the minimum sizes.
 */
public class ZoomableChartComponent extends DefaultChartComponent {

    /**
     * Which extents a zoom changes, as bit flags: 1 the domain (HORIZONTAL), 2 the range alone
     * (RANGE), 4 the range (VERTICAL).
     */
    public static class ZoomType {

        public static final ZoomType HORIZONTAL = new ZoomType(1);
        public static final ZoomType RANGE = new ZoomType(2);
        public static final ZoomType VERTICAL = new ZoomType(4);

        private final int flags;

        public ZoomType(int flags) {
            this.flags = flags;
        }

        boolean zoomsDomain() {
            return (flags & 1) != 0;
        }

        boolean zoomsRange() {
            return (flags & 6) != 0;
        }
    }

    /**
     * DEFAULT is the zoom policy a component starts with; NONE removes the policy.
     */
    public enum ZoomPolicyType {
        NONE, DEFAULT
    }

    private static final double ZOOM_FACTOR = 2;

    private final PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);
    private Interval<Double> visibleDomain;
    private Interval<Double> visibleRange;
    private Interval<Double> constantRange;
    private double minimumDomain;
    private double minimumRange;
    private ZoomType type = ZoomType.HORIZONTAL;
    private ZoomEventPolicy zoomPolicy;
    private boolean highlightEnabled;
    private DataSource selectionSource;
    private Interval<Double> selection;
    private Rectangle dragRectangle;

    public ZoomableChartComponent() {
        setZoomPolicyType(ZoomPolicyType.DEFAULT);
        MouseAdapter marks = new MouseAdapter() {

            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 1) {
                    propertyChangeSupport.firePropertyChange("selection", selection, getSelectionAt(e.getX()));
                }
            }

            @Override
            public void mouseMoved(MouseEvent e) {
                if (highlightEnabled) {
                    propertyChangeSupport.firePropertyChange("highlight", highlight, getSelectionAt(e.getX()));
                }
            }

            @Override
            public void mouseExited(MouseEvent e) {
                if (highlightEnabled) {
                    propertyChangeSupport.firePropertyChange("highlight", highlight, null);
                }
            }
        };
        addMouseListener(marks);
        addMouseMotionListener(marks);
    }

    public PropertyChangeSupport getPropertyChangeSupport() {
        return propertyChangeSupport;
    }

    /**
     * Shows the whole new chart.
     */
    @Override
    public void setChart(Chart chart) {
        super.setChart(chart);
        setVisibleArea(chart == null ? null : chart.getDomain(), chart == null ? null : chart.getRange());
    }

    public Interval<Double> getVisibleDomain() {
        return copy(visibleDomain);
    }

    public Interval<Double> getVisibleRange() {
        return copy(visibleRange);
    }

    public void setVisibleArea(Interval<Double> domain, Interval<Double> range) {
        Interval<Double> oldDomain = visibleDomain;
        Interval<Double> oldRange = visibleRange;
        visibleDomain = fit(domain, minimumDomain, null);
        visibleRange = fit(range, minimumRange, constantRange);
        updateOptions();
        repaint();
        fireVisibleAreaChange(oldDomain, oldRange);
    }

    /**
     * Fires "domain" and "range" for the visible area (each only if it changed).
     */
    protected void fireVisibleAreaChange(Interval<Double> oldDomain, Interval<Double> oldRange) {
        propertyChangeSupport.firePropertyChange("domain", oldDomain, getVisibleDomain());
        propertyChangeSupport.firePropertyChange("range", oldRange, getVisibleRange());
    }

    @Override
    protected void updateOptions() {
        getOptions().setDomain(visibleDomain);
        getOptions().setRange(visibleRange);
    }

    public void setMinimumDomain(double minimumDomain) {
        this.minimumDomain = minimumDomain;
    }

    public void setMinimumRange(double minimumRange) {
        this.minimumRange = minimumRange;
    }

    public void setConstantRange(Interval<Double> constantRange) {
        this.constantRange = constantRange;
    }

    public void setDecimalCount(int domainDecimals, int rangeDecimals) {
        getOptions().setDecimals(domainDecimals, rangeDecimals);
        repaint();
    }

    public void setType(ZoomType type) {
        this.type = type;
    }

    public ZoomType getType() {
        return type;
    }

    public void setZoomPolicyType(ZoomPolicyType policyType) {
        setZoomPolicy(policyType == ZoomPolicyType.DEFAULT ? new ZoomEventPolicy(this) : null);
    }

    /**
     * Replaces the mouse handling of zooming by the given policy (null for none).
     */
    public void setZoomPolicy(ZoomEventPolicy policy) {
        if (zoomPolicy != null) {
            removeMouseListener(zoomPolicy);
            removeMouseMotionListener(zoomPolicy);
            removeMouseWheelListener(zoomPolicy);
        }
        zoomPolicy = policy;
        if (policy != null) {
            addMouseListener(policy);
            addMouseMotionListener(policy);
            addMouseWheelListener(policy);
        }
    }

    /**
     * Halves the visible domain and/or range about its centre, as the type says.
     */
    public void zoomIn(ZoomType zoomType) {
        zoom(zoomType, 1 / ZOOM_FACTOR);
    }

    /**
     * Doubles the visible domain and/or range about its centre, within the chart's.
     */
    public void zoomOut(ZoomType zoomType) {
        zoom(zoomType, ZOOM_FACTOR);
    }

    private void zoom(ZoomType zoomType, double factor) {
        if (visibleDomain == null || getChart() == null) {
            return;
        }
        Interval<Double> domain = zoomType.zoomsDomain() ? scale(visibleDomain, factor, getChart().getDomain()) : visibleDomain;
        Interval<Double> range = zoomType.zoomsRange() ? scale(visibleRange, factor, getChart().getRange()) : visibleRange;
        setVisibleArea(domain, range);
    }

    private static Interval<Double> scale(Interval<Double> interval, double factor, Interval<Double> bounds) {
        double center = (interval.getMin() + interval.getMax()) / 2;
        double half = (interval.getMax() - interval.getMin()) / 2 * factor;
        return new Interval<>(Math.max(center - half, bounds.getMin()), Math.min(center + half, bounds.getMax()));
    }

    /**
     * A copy widened to hold the constant interval and to be at least minimum long (about its
     * centre). Fitting a fitted interval gives an equal one, so mirrored areas settle.
     */
    private static Interval<Double> fit(Interval<Double> interval, double minimum, Interval<Double> constant) {
        if (interval == null) {
            return null;
        }
        double min = interval.getMin();
        double max = interval.getMax();
        if (max - min < minimum * (1 - 1e-9)) {
            double center = (min + max) / 2;
            min = center - minimum / 2;
            max = center + minimum / 2;
        }
        if (constant != null) {
            min = Math.min(min, constant.getMin());
            max = Math.max(max, constant.getMax());
        }
        return new Interval<>(min, max);
    }

    private static Interval<Double> copy(Interval<Double> interval) {
        return interval == null ? null : new Interval<>(interval.getMin(), interval.getMax());
    }

    /**
     * Draws the source over the interval in the selection colour; (null, null) clears it.
     */
    public void setSelection(DataSource source, Interval<Double> interval) {
        selectionSource = source;
        selection = interval;
        repaint();
    }

    public void setHighlightEnabled(boolean highlightEnabled) {
        this.highlightEnabled = highlightEnabled;
    }

    private Interval<Double> getSelectionAt(int x) {
        if (getChart() == null || !getOptions().isValid()) {
            return null;
        }
        double location = getTransformer().getDomainElement(x);
        for (ChartEntry entry : getChart().getEntries()) {
            if (entry.isSelectable()) {
                return entry.getSource().getSelectionModel().getSelection(location);
            }
        }
        return null;
    }

    /**
     * The rectangle being dragged, drawn over the chart; null for none.
     */
    void setDragRectangle(Rectangle dragRectangle) {
        this.dragRectangle = dragRectangle;
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        paintMark(g, selectionSource, selection, getOptions().getSelectionColor());
        if (dragRectangle != null) {
            g.setColor(new Color(0, 0, 255, 40));
            g.fillRect(dragRectangle.x, dragRectangle.y, dragRectangle.width, dragRectangle.height);
            g.setColor(Color.blue);
            g.drawRect(dragRectangle.x, dragRectangle.y, dragRectangle.width, dragRectangle.height);
        }
    }
}
