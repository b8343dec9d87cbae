/*
 * Turns mouse gestures on a zoomable chart component into changes of its visible area. A
 * first-button press starts a drag, and each drag event updates the rectangle the component draws.
 * On release, that pixel rectangle is converted into a domain and range through the component's
 * transformer. The wheel and a double click call the component's zoom and whole-chart methods
 * directly.
 */
package beldetia.chart.gui;

import beldetia.chart.dataset.Interval;
import beldetia.chart.model.Chart;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

/**
 * The default mouse zooming of a zoomable chart, as its zoom type allows: dragging a rectangle
 * with the first button zooms to it, the wheel zooms in (away from the user) or out, and a
 * double click shows the whole chart. Subclasses change single gestures.
 */
public class ZoomEventPolicy extends MouseAdapter {

    protected final ZoomableChartComponent component;
    /**
     * Corner where the current first-button drag began. It is null when no such drag is in
     * progress, so other buttons neither draw nor zoom.
     */
    private Point start;

    public ZoomEventPolicy(ZoomableChartComponent component) {
        this.component = component;
    }

    @Override
    public void mousePressed(MouseEvent e) {
        start = e.getButton() == MouseEvent.BUTTON1 ? e.getPoint() : null;
    }

    @Override
    public void mouseDragged(MouseEvent e) {
        if (start != null) {
            component.setDragRectangle(rectangle(start, e.getPoint()));
        }
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        if (start != null) {
            Rectangle area = rectangle(start, e.getPoint());
            // The drag state and the drawn rectangle are cleared before zooming, so they end even
            // when the selection does nothing. A drag of 3 pixels or less in both directions
            // counts as a click: a 2 by 3 rectangle selects nothing.
            start = null;
            component.setDragRectangle(null);
            if ((area.width > 3 || area.height > 3) && component.getOptions().isValid()) {
                areaSelected(area, e.getModifiersEx());
            }
        }
    }

    @Override
    public void mouseWheelMoved(MouseWheelEvent e) {
        if (e.getWheelRotation() < 0) {
            component.zoomIn(component.getType());
        } else {
            component.zoomOut(component.getType());
        }
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        Chart chart = component.getChart();
        if (e.getClickCount() == 2 && chart != null) {
            component.setVisibleArea(chart.getDomain(), chart.getRange());
        }
    }

    /**
     * Zooms to the dragged rectangle (in pixels).
     */
    protected void areaSelected(Rectangle area, int modifiers) {
        ZoomableChartComponent.ZoomType type = component.getType();
        component.setVisibleArea(type.zoomsDomain() ? toDomain(area) : component.getVisibleDomain(),
            type.zoomsRange() ? toRange(area) : component.getVisibleRange());
    }

    protected Interval<Double> toDomain(Rectangle area) {
        double a = component.getTransformer().getDomainElement(area.x);
        double b = component.getTransformer().getDomainElement(area.x + area.width);
        return new Interval<>(Math.min(a, b), Math.max(a, b));
    }

    protected Interval<Double> toRange(Rectangle area) {
        // Screen y grows downward, so the rectangle's bottom edge supplies the range minimum and
        // its top edge the maximum.
        return new Interval<>(component.getTransformer().getRangeElement(area.y + area.height),
            component.getTransformer().getRangeElement(area.y));
    }

    private static Rectangle rectangle(Point a, Point b) {
        // Normalizes corners dragged in any direction: (50, 40) and (10, 20) give x 10, y 20,
        // width 40, height 20.
        return new Rectangle(Math.min(a.x, b.x), Math.min(a.y, b.y), Math.abs(a.x - b.x), Math.abs(a.y - b.y));
    }
}
