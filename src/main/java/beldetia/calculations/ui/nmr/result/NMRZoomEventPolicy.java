package beldetia.calculations.ui.nmr.result;

import beldetia.chart.gui.ZoomEventPolicy;
import beldetia.chart.gui.ZoomableChartComponent;

import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseWheelEvent;

/**
 * The mouse zooming of the NMR display: the wheel zooms the shift axis only; dragging zooms to the
 * dragged shifts, with Ctrl held to the dragged rectangle; a double click shows the whole chart.
 */
public class NMRZoomEventPolicy extends ZoomEventPolicy {

    public NMRZoomEventPolicy(ZoomableChartComponent component) {
        super(component);
    }

    @Override
    public void mouseWheelMoved(MouseWheelEvent e) {
        if (e.getWheelRotation() < 0) {
            component.zoomIn(ZoomableChartComponent.ZoomType.HORIZONTAL);
        } else {
            component.zoomOut(ZoomableChartComponent.ZoomType.HORIZONTAL);
        }
    }

    @Override
    protected void areaSelected(Rectangle area, int modifiers) {
        if ((modifiers & InputEvent.CTRL_DOWN_MASK) != 0) {
            super.areaSelected(area, modifiers);
        } else {
            component.setVisibleArea(toDomain(area), component.getVisibleRange());
        }
    }
}
