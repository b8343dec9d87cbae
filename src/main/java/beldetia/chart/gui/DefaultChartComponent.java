package beldetia.chart.gui;

import beldetia.chart.dataset.DataSource;
import beldetia.chart.dataset.Interval;
import beldetia.chart.gui.painters.DefaultChartPainter;
import beldetia.chart.model.Chart;
import beldetia.chart.renderer.CoordinateTransformer;
import beldetia.chart.renderer.RenderOptions;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JComponent;

/**
 * Shows a whole chart, and a highlighted data source over a part of its domain.
 */
public class DefaultChartComponent extends JComponent {

    private static final int LEFT = 60;
    private static final int RIGHT = 15;
    private static final int TOP = 10;
    private static final int BOTTOM = 40;

    private final RenderOptions options = new RenderOptions();
    private final CoordinateTransformer transformer = new CoordinateTransformer(options);
    private DefaultChartPainter painter = new DefaultChartPainter();
    private Chart chart;
    private DataSource highlightSource;
    /**
     * The highlighted part of the domain, null for none.
     */
    protected Interval<Double> highlight;

    public DefaultChartComponent() {
        setOpaque(true);
    }

    public void setPainter(DefaultChartPainter painter) {
        this.painter = painter;
        repaint();
    }

    public void setChart(Chart chart) {
        this.chart = chart;
        updateOptions();
        repaint();
    }

    public Chart getChart() {
        return chart;
    }

    public RenderOptions getOptions() {
        return options;
    }

    public CoordinateTransformer getTransformer() {
        return transformer;
    }

    /**
     * Draws the source over the interval in the highlight colour; (null, null) clears it.
     */
    public void setHighlight(DataSource source, Interval<Double> interval) {
        highlightSource = source;
        highlight = interval;
        repaint();
    }

    /**
     * Puts the shown domain and range into the options: here the whole chart's.
     */
    protected void updateOptions() {
        options.setDomain(chart == null ? null : chart.getDomain());
        options.setRange(chart == null ? null : chart.getRange());
    }

    @Override
    public void setBounds(int x, int y, int width, int height) {
        super.setBounds(x, y, width, height);
        options.setHorizontalPixels(new Interval<>(LEFT, width - RIGHT));
        options.setVerticalPixels(new Interval<>(TOP, height - BOTTOM));
    }

    @Override
    protected void paintComponent(Graphics g) {
        updateOptions();
        painter.paint(g, chart, options, transformer, getWidth(), getHeight());
        paintMark(g, highlightSource, highlight, options.getHighlightColor());
    }

    /**
     * Draws a source over an interval with a wide stroke, if both are set and the chart is shown.
     */
    protected void paintMark(Graphics g, DataSource source, Interval<Double> interval, Color color) {
        if (source != null && interval != null && chart != null && options.isValid()) {
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setStroke(new BasicStroke(2));
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            painter.paintSource(g2, source, interval, color, options);
            g2.dispose();
        }
    }
}
