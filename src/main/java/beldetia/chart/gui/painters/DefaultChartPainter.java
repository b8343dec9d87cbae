/*
 * Draws a whole chart in layers: a background fill, then the grid, then each entry's data sampled
 * at about one step per pixel, then the axes with tick labels and names, and optionally a legend.
 * Each drawing method maps values to pixels with the transformer stored by paint. The plot
 * rectangle comes from the pixel intervals in the render options. Tick positions and label
 * decimals are chosen from the shown domain and range.
 */
package beldetia.chart.gui.painters;

import beldetia.chart.dataset.DataSet;
import beldetia.chart.dataset.DataSource;
import beldetia.chart.dataset.Interval;
import beldetia.chart.model.Chart;
import beldetia.chart.model.ChartEntry;
import beldetia.chart.renderer.CoordinateTransformer;
import beldetia.chart.renderer.RenderOptions;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Paints a chart with Java2D: the background with its grid lines, the entries (sampled one step
 * per pixel), the axes with ticks, labels and names, and the legend of the named entries.
 * Subclasses may paint over the background before the entries by overriding paintBackground.
 */
public class DefaultChartPainter {

    /**
     * The transformer of the chart being painted.
     */
    protected CoordinateTransformer transformer;

    public DefaultChartPainter() {
    }

    public void paint(Graphics graphics, Chart chart, RenderOptions options, CoordinateTransformer transformer,
        int width, int height) {
        // Stored first because paintBackground, paintSource and paintAxes all read this field.
        // DefaultChartComponent.paintMark calls paintSource after paint and relies on the
        // transformer stored here.
        this.transformer = transformer;
        // Works on a copy so the hints and colours set here do not stay on the caller's graphics.
        Graphics2D g = (Graphics2D) graphics.create();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setColor(options.getBackgroundColor());
        // The whole component is cleared even when there is no chart or the options are invalid,
        // so only the background shows in that case.
        g.fillRect(0, 0, width, height);
        if (chart != null && options.isValid()) {
            paintBackground(g, options);
            for (ChartEntry entry : chart.getEntries()) {
                // Entries are drawn in list order across the whole shown domain, before the axes
                // and legend, which therefore lie on top.
                paintSource(g, entry.getSource(), options.getDomain(), entry.getColor(), options);
            }
            paintAxes(g, chart, options);
            if (options.isDisplayLegend()) {
                paintLegend(g, chart, options);
            }
        }
        g.dispose();
    }

    /**
     * Fills the plot area and draws the grid lines at the ticks, if a grid colour is set.
     */
    public void paintBackground(Graphics graphics, RenderOptions options) {
        Rectangle plot = plot(options);
        graphics.setColor(options.getBackgroundColor());
        graphics.fillRect(plot.x, plot.y, plot.width, plot.height);
        if (options.getGridlineColor() != null) {
            graphics.setColor(options.getGridlineColor());
            for (double value : ticks(options.getDomain(), plot.width, 70)) {
                int x = transformer.getHorizontalPixel(value);
                graphics.drawLine(x, plot.y, x, plot.y + plot.height);
            }
            for (double value : ticks(options.getRange(), plot.height, 40)) {
                int y = transformer.getVerticalPixel(value);
                graphics.drawLine(plot.x, y, plot.x + plot.width, y);
            }
        }
    }

    /**
     * Draws the source over the part of the given domain that is shown, clipped to the plot area,
     * with the graphics' stroke.
     */
    public void paintSource(Graphics graphics, DataSource source, Interval<Double> domain, Color color,
        RenderOptions options) {
        Interval<Double> shown = options.getDomain();
        double min = Math.max(domain.getMin(), shown.getMin());
        double max = Math.min(domain.getMax(), shown.getMax());
        if (min > max) {
            return;
        }
        Rectangle plot = plot(options);
        // The sampling distance is one pixel's worth of domain: a shown domain of [0, 100] over a
        // 500 pixel plot samples every 0.2.
        DataSet<?> data = source.getDataSet((shown.getMax() - shown.getMin()) / plot.width, new Interval<>(min, max));
        Graphics2D g = (Graphics2D) graphics.create();
        // Clipping keeps the rendered data inside the plot rectangle, out of the margins that hold
        // the labels.
        g.clip(plot);
        data.getRenderer().render(g, data, transformer, color);
        g.dispose();
    }

    private void paintAxes(Graphics2D g, Chart chart, RenderOptions options) {
        Rectangle plot = plot(options);
        FontMetrics metrics = g.getFontMetrics();
        g.setColor(Color.black);
        g.drawRect(plot.x, plot.y, plot.width, plot.height);
        int bottom = plot.y + plot.height;
        double[] ticks = ticks(options.getDomain(), plot.width, 70);
        NumberFormat format = format(options.getDomainDecimals(), ticks);
        for (double value : ticks) {
            int x = transformer.getHorizontalPixel(value);
            String text = format.format(value);
            g.drawLine(x, bottom, x, bottom + 4);
            // Domain labels are centred under their ticks. The range labels below are
            // right-aligned 6 pixels left of the plot.
            g.drawString(text, x - metrics.stringWidth(text) / 2, bottom + 4 + metrics.getAscent());
        }
        ticks = ticks(options.getRange(), plot.height, 40);
        format = format(options.getRangeDecimals(), ticks);
        for (double value : ticks) {
            int y = transformer.getVerticalPixel(value);
            String text = format.format(value);
            g.drawLine(plot.x - 4, y, plot.x, y);
            g.drawString(text, plot.x - 6 - metrics.stringWidth(text), y + metrics.getAscent() / 2 - 1);
        }
        if (chart.getAxisXName() != null) {
            g.drawString(chart.getAxisXName(), plot.x + (plot.width - metrics.stringWidth(chart.getAxisXName())) / 2,
                bottom + 6 + metrics.getAscent() + metrics.getHeight());
        }
        if (chart.getAxisYName() != null) {
            // The y axis name is drawn on a rotated copy. It is translated to where the name's
            // centre meets the plot's vertical centre, then turned a quarter counterclockwise so
            // it reads bottom to top.
            Graphics2D rotated = (Graphics2D) g.create();
            rotated.translate(metrics.getAscent(), plot.y + (plot.height + metrics.stringWidth(chart.getAxisYName())) / 2);
            rotated.rotate(-Math.PI / 2);
            rotated.drawString(chart.getAxisYName(), 0, 0);
            rotated.dispose();
        }
    }

    private void paintLegend(Graphics2D g, Chart chart, RenderOptions options) {
        List<ChartEntry> named = new ArrayList<>();
        int width = 0;
        FontMetrics metrics = g.getFontMetrics();
        for (ChartEntry entry : chart.getEntries()) {
            if (entry.getName() != null) {
                named.add(entry);
                width = Math.max(width, metrics.stringWidth(entry.getName()));
            }
        }
        if (named.isEmpty()) {
            return;
        }
        Rectangle plot = plot(options);
        int line = metrics.getHeight();
        // The box sits 6 pixels inside the plot's top right corner. Its width is the longest name
        // plus 36, which leaves room for the margin, a 20 pixel colour line, a gap and the name.
        Rectangle box = new Rectangle(plot.x + plot.width - width - 42, plot.y + 6, width + 36, named.size() * line + 8);
        g.setColor(options.getBackgroundColor());
        g.fill(box);
        g.setColor(Color.black);
        g.draw(box);
        for (int i = 0; i < named.size(); i++) {
            int y = box.y + 4 + i * line + line / 2;
            g.setColor(named.get(i).getColor());
            g.drawLine(box.x + 6, y, box.x + 26, y);
            g.setColor(Color.black);
            g.drawString(named.get(i).getName(), box.x + 32, y + metrics.getAscent() / 2 - 1);
        }
    }

    private static Rectangle plot(RenderOptions options) {
        Interval<Integer> h = options.getHorizontalPixels();
        Interval<Integer> v = options.getVerticalPixels();
        return new Rectangle(h.getMin(), v.getMin(), h.getMax() - h.getMin(), v.getMax() - v.getMin());
    }

    /**
     * Round values (1, 2 or 5 times a power of ten apart) about spacing pixels apart.
     */
    private static double[] ticks(Interval<Double> interval, int pixels, int spacing) {
        // Aims for one tick per spacing pixels, then rounds the step up to 1, 2, 5 or 10 times a
        // power of ten. For [0, 100] over 500 pixels with spacing 70, raw is 14, magnitude 10,
        // ratio 1.4 and step 20. First is 0 and last is 5, which gives 0, 20, ..., 100.
        double raw = (interval.getMax() - interval.getMin()) * spacing / Math.max(pixels, 1);
        double magnitude = Math.pow(10, Math.floor(Math.log10(raw)));
        double ratio = raw / magnitude;
        double step = (ratio <= 1 ? 1 : ratio <= 2 ? 2 : ratio <= 5 ? 5 : 10) * magnitude;
        // The 1e-9 slack keeps an end that lies exactly on a tick from being lost to rounding.
        long first = (long) Math.ceil(interval.getMin() / step - 1e-9);
        long last = (long) Math.floor(interval.getMax() / step + 1e-9);
        double[] result = new double[(int) Math.max(0, last - first + 1)];
        for (int i = 0; i < result.length; i++) {
            result[i] = (first + i) * step;
        }
        return result;
    }

    private static NumberFormat format(int decimals, double[] ticks) {
        // A negative count picks the decimals from the tick step: step 20 gives 0 decimals and
        // step 0.05 gives 2. With fewer than two ticks, the step counts as 1.
        if (decimals < 0) {
            double step = ticks.length > 1 ? ticks[1] - ticks[0] : 1;
            decimals = Math.max(0, (int) -Math.floor(Math.log10(step) + 1e-9));
        }
        // The US locale fixes the decimal point. Grouping is off, so 10000 prints without a
        // separator. Equal minimum and maximum digits give every label the same number of
        // decimals.
        NumberFormat format = NumberFormat.getNumberInstance(Locale.US);
        format.setGroupingUsed(false);
        format.setMinimumFractionDigits(decimals);
        format.setMaximumFractionDigits(decimals);
        return format;
    }
}
