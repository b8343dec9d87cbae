package beldetia.chart.gui;

import beldetia.chart.dataset.Interval;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.geom.Area;
import java.util.HashMap;
import java.util.Map;

/**
 * A preview: shows the whole chart with a guide area marked on it (the area another chart
 * shows). Dragging a rectangle sets the guide area as the selection mode of the held modifier
 * keys says (no mode: nothing), a double click sets it to the whole chart. A change of the guide
 * area fires "domain" and "range"; its own visible area fires nothing.
 */
public class GuidelineChartComponent extends ZoomableChartComponent {

    private static final int MODIFIERS = InputEvent.SHIFT_DOWN_MASK | InputEvent.CTRL_DOWN_MASK
        | InputEvent.ALT_DOWN_MASK | InputEvent.META_DOWN_MASK;

    private final Map<Integer, ZoomType> selectionModes = new HashMap<>();
    private Interval<Double> domain;
    private Interval<Double> range;

    public GuidelineChartComponent() {
        setPreferredSize(new Dimension(400, 120));
        setZoomPolicy(new ZoomEventPolicy(this) {

            @Override
            protected void areaSelected(Rectangle area, int modifiers) {
                ZoomType mode = selectionModes.get(modifiers & MODIFIERS);
                if (mode != null) {
                    setArea(mode.zoomsDomain() ? toDomain(area) : domain != null ? domain : getVisibleDomain(),
                        mode.zoomsRange() ? toRange(area) : range != null ? range : getVisibleRange());
                }
            }

            @Override
            public void mouseWheelMoved(MouseWheelEvent e) {
            }

            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2) {
                    setArea(getVisibleDomain(), getVisibleRange());
                }
            }
        });
    }

    /**
     * The guide area's domain.
     */
    public Interval<Double> getDomain() {
        return domain == null ? null : new Interval<>(domain.getMin(), domain.getMax());
    }

    /**
     * The guide area's range.
     */
    public Interval<Double> getRange() {
        return range == null ? null : new Interval<>(range.getMin(), range.getMax());
    }

    public void setArea(Interval<Double> domain, Interval<Double> range) {
        Interval<Double> oldDomain = this.domain;
        Interval<Double> oldRange = this.range;
        this.domain = domain == null ? null : new Interval<>(domain.getMin(), domain.getMax());
        this.range = range == null ? null : new Interval<>(range.getMin(), range.getMax());
        repaint();
        getPropertyChangeSupport().firePropertyChange("domain", oldDomain, getDomain());
        getPropertyChangeSupport().firePropertyChange("range", oldRange, getRange());
    }

    /**
     * Dragging with exactly the modifier keys of the mask (InputEvent.*_DOWN_MASK, 0 for none)
     * sets the guide area as the zoom type says.
     */
    public void setSelectionMode(int modifierMask, ZoomType type) {
        selectionModes.put(modifierMask, type);
    }

    @Override
    protected void fireVisibleAreaChange(Interval<Double> oldDomain, Interval<Double> oldRange) {
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (domain != null && range != null && getOptions().isValid()) {
            int x1 = getTransformer().getHorizontalPixel(domain.getMin());
            int x2 = getTransformer().getHorizontalPixel(domain.getMax());
            int y1 = getTransformer().getVerticalPixel(range.getMax());
            int y2 = getTransformer().getVerticalPixel(range.getMin());
            Rectangle plot = new Rectangle(getOptions().getHorizontalPixels().getMin(), getOptions().getVerticalPixels().getMin(),
                getOptions().getHorizontalPixels().getMax() - getOptions().getHorizontalPixels().getMin(),
                getOptions().getVerticalPixels().getMax() - getOptions().getVerticalPixels().getMin());
            Rectangle guide = new Rectangle(Math.min(x1, x2), y1, Math.abs(x2 - x1), y2 - y1).intersection(plot);
            Area outside = new Area(plot);
            outside.subtract(new Area(guide));
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setColor(new Color(128, 128, 128, 70));
            g2.fill(outside);
            g2.setColor(Color.darkGray);
            g2.draw(guide);
            g2.dispose();
        }
    }
}
