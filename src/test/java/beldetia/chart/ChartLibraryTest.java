/*
 * Tests the chart library. It checks that sampled sources keep peak maxima, that a difference
 * source covers only the shared domain, and that zooming in ZoomableChartComponent respects a
 * constant range, a minimum domain and the chart bounds. It also checks mouse selection and hover
 * events and drawing on a reversed domain. The chart helper builds a 400×300 component holding one
 * line that rises from 0 at x = 0 to 1 at x = 2 and falls to 0 at x = 10, so pixel positions and
 * colours are predictable.
 */
package beldetia.chart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import beldetia.chart.dataset.DataSet;
import beldetia.chart.dataset.DataSource;
import beldetia.chart.dataset.DataSourceFactory;
import beldetia.chart.dataset.DifferenceDataSource;
import beldetia.chart.dataset.Function;
import beldetia.chart.dataset.Interval;
import beldetia.chart.gui.ZoomableChartComponent;
import beldetia.chart.gui.ZoomableChartComponent.ZoomType;
import beldetia.chart.model.Chart;
import beldetia.chart.model.ChartEntry;

import java.awt.Color;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ChartLibraryTest {

    @Test
    public void samplingKeepsPeakMaximaAndPlaces() {
        // Points given from high to low x; one sharp peak of 1 at x = 5.
        int n = 10001;
        double[] x = new double[n];
        double[] y = new double[n];
        for (int i = 0; i < n; i++) {
            // x runs from 10 down to 0 in steps of 0.001, so index 5000 lies at x = 5.0.
            x[i] = 10 - i * 0.001;
        }
        y[5000] = 1;
        DataSource table = DataSourceFactory.createSource(x, y, DataSet.ValueType.LINE);
        // The domain comes out ascending, 0 to 10, even though the points were given in descending
        // order.
        assertEquals(new Interval<>(0.0, 10.0), table.getDomain());
        // 5.0005 lies halfway between x = 5.0 (y = 1) and x = 5.001 (y = 0), so linear
        // interpolation gives 0.5.
        assertEquals(0.5, ((Function) table).getValueAt(5.0005), 1e-9);
        DataSet<?> coarse = table.getDataSet(0.37, new Interval<>(2.0, 8.0));
        // A step of 0.37 would normally skip the one-point peak, yet the tallest entry must reach
        // exactly 1.
        assertEquals(1, coarse.stream().mapToDouble(e -> e.getTop()).max().getAsDouble(), 0);
        // The range from 2 to 8 is 6 wide, and 6 / 0.37 ≈ 16.2 steps gives about 18 entries, with
        // a tolerance of 1.
        assertEquals(18, coarse.size(), 1);
        // The peak places 9, 1 and 5 are sampled on the table as sticks.
        DataSource peaks = DataSourceFactory.createSource((Function) table, new double[] {9, 1, 5}, DataSet.ValueType.LINEPEAKS);
        DataSet<?> sticks = peaks.getDataSet(0.37, new Interval<>(0.0, 6.0));
        // Only 1 and 5 lie inside the range from 0 to 6, and they come back in ascending order: x
        // = 1 with value 0, then x = 5 with value 1.
        assertEquals(2, sticks.size());
        assertEquals(1.0, ((Number) sticks.get(0).getLocation()).doubleValue(), 0);
        assertEquals(1, sticks.get(1).getValue(), 0);
    }

    @Test
    public void differenceSpansTheSharedDomain() {
        DataSource first = DataSourceFactory.createSource(new double[] {0, 10}, new double[] {1, 1}, DataSet.ValueType.LINE);
        DataSource second = DataSourceFactory.createSource(new double[] {2, 12}, new double[] {0, 10}, DataSet.ValueType.LINE);
        DifferenceDataSource difference = new DifferenceDataSource(first, second);
        // The first source covers 0 to 10 and the second 2 to 12, so the difference spans only
        // their overlap, 2 to 10, while the range takes in both, 0 to 10.
        assertEquals(new Interval<>(2.0, 10.0), difference.getDomain());
        assertEquals(new Interval<>(0.0, 10.0), difference.getRange());
        DataSet<?> data = difference.getDataSet(1, new Interval<>(0.0, 5.0));
        // A request from 0 to 5 is clipped to 2 to 5, and with a step of 1 that gives x = 2, 3, 4
        // and 5.
        assertEquals(4, data.size());
        // At x = 5 the entry runs from the first source's 1 up to the second source's 5 − 2 = 3.
        assertEquals(1, data.get(3).getValue(), 0);
        assertEquals(3, data.get(3).getTop(), 1e-9);
    }

    private static ZoomableChartComponent chart(ZoomableChartComponent component, boolean selectable) {
        Chart chart = new Chart();
        DataSource source = DataSourceFactory.createSource(new double[] {0, 2, 10}, new double[] {0, 1, 0}, DataSet.ValueType.LINE);
        chart.add(new ChartEntry(source, selectable, Color.red));
        component.setSize(400, 300);
        component.setChart(chart);
        return component;
    }

    @Test
    public void zoomHoldsConstantRangeMinimumAndChartBounds() {
        ZoomableChartComponent display = chart(new ZoomableChartComponent(), false);
        display.setConstantRange(new Interval<>(0.0, 0.05));
        // The visible range is held at 0 to 0.05 at least, and the visible domain is never
        // narrower than 0.5.
        display.setMinimumDomain(0.5);
        List<String> events = new ArrayList<>();
        display.getPropertyChangeSupport().addPropertyChangeListener(e -> events.add(e.getPropertyName()));
        display.zoomIn(ZoomType.VERTICAL);
        // A vertical zoom keeps the lower bound at 0 and fires only a range event, with no domain
        // event.
        assertEquals(new Interval<>(0.0, 0.75), display.getVisibleRange());
        assertEquals(List.of("range"), events);
        for (int i = 0; i < 6; i++) {
            display.zoomIn(ZoomType.HORIZONTAL);
        }
        // Six horizontal zooms would go below the minimum width, so the domain stops at exactly
        // 0.5.
        assertEquals(0.5, display.getVisibleDomain().getMax() - display.getVisibleDomain().getMin(), 1e-9);
        for (int i = 0; i < 5; i++) {
            display.zoomOut(new ZoomType(5));
        }
        // Zooming out overshoots on purpose, yet the view is clamped to the chart bounds in both
        // directions.
        assertEquals(new Interval<>(0.0, 10.0), display.getVisibleDomain());
        assertEquals(new Interval<>(0.0, 1.0), display.getVisibleRange());
        events.clear();
        display.setVisibleArea(new Interval<>(0.0, 10.0), new Interval<>(0.0, 1.0));
        // Setting the area already shown fires no event.
        assertTrue(events.isEmpty());
    }

    @Test
    public void clickSelectsAndHoverHighlightsOnlyOnChange() {
        ZoomableChartComponent display = chart(new ZoomableChartComponent(), true);
        display.setHighlightEnabled(true);
        List<PropertyChangeEvent> events = new ArrayList<>();
        display.getPropertyChangeSupport().addPropertyChangeListener(e -> {
            events.add(e);
            if (e.getPropertyName().equals("highlight")) {
                // The listener echoes each highlight back into the component, so the next move
                // over the same place finds the highlight already set.
                display.setHighlight(display.getChart().getEntries().get(0).getSource(), (Interval<Double>) e.getNewValue());
            }
        });
        int x = display.getTransformer().getHorizontalPixel(2.0);
        display.dispatchEvent(new MouseEvent(display, MouseEvent.MOUSE_CLICKED, 0, 0, x, 100, 1, false, MouseEvent.BUTTON1));
        display.dispatchEvent(new MouseEvent(display, MouseEvent.MOUSE_MOVED, 0, 0, x, 100, 0, false));
        display.dispatchEvent(new MouseEvent(display, MouseEvent.MOUSE_MOVED, 0, 0, x, 100, 0, false));
        // The click selects, the first move highlights, and the second move at the same pixel
        // fires nothing, which leaves 2 events.
        assertEquals(2, events.size());
        assertEquals("selection", events.get(0).getPropertyName());
        Interval<Double> selected = (Interval<Double>) events.get(0).getNewValue();
        // The tolerance of 0.03 allows for converting a pixel back to a domain value.
        assertEquals(2.0, selected.getMin(), 0.03);
        assertEquals(selected, events.get(1).getNewValue());
    }

    @Test
    public void drawsOnAReversedDomain() {
        ZoomableChartComponent display = chart(new ZoomableChartComponent(), false);
        display.getTransformer().setReverseDomain(true);
        BufferedImage image = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
        display.paint(image.getGraphics());
        int peak = display.getTransformer().getHorizontalPixel(2.0);
        // With the domain reversed, x = 2, a fifth of the way along from 0 to 10, lands on the
        // right, beyond pixel 300 of 400.
        assertTrue(peak > 300);
        assertEquals(2.0, display.getTransformer().getDomainElement(peak), 0.03);
        // One pixel below the top of the plot area at the peak column must be the red line, since
        // the peak of height 1 reaches the top of the range.
        Color c = new Color(image.getRGB(peak, display.getOptions().getVerticalPixels().getMin() + 1));
        assertTrue(c.getRed() > 150 && c.getGreen() < 100);
    }
}
