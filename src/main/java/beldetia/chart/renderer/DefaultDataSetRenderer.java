package beldetia.chart.renderer;

import beldetia.chart.dataset.DataSet;
import beldetia.chart.dataset.DataSetEntry;
import beldetia.chart.dataset.DataSourceFactory;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Path2D;
import java.util.Map;

/**
 * Draws a data set by its value type: LINE as a line through the values with a stroke up to each
 * top; LINEPEAKS as sticks from zero to each top (or value); TEXT as labels above the points, the
 * label or else the formatted value, a horizontal one shifted in from the plot's edge rather than cut
 * there, skipping any that would overlap the one before. The text rendering property "orientation" 1
 * turns the labels vertical.
 */
public class DefaultDataSetRenderer implements DataSetRenderer {

    @Override
    public void render(Graphics2D g, DataSet<?> data, CoordinateTransformer transformer, Color color) {
        g.setColor(color);
        switch (data.getValueType()) {
            case LINE:
                renderLine(g, data, transformer);
                break;
            case LINEPEAKS:
                int zero = transformer.getVerticalPixel(0.0);
                for (DataSetEntry<?> entry : data) {
                    int x = transformer.getHorizontalPixel(location(entry));
                    g.drawLine(x, zero, x, transformer.getVerticalPixel(top(entry)));
                }
                break;
            case TEXT:
                renderText(g, data, transformer);
                break;
        }
    }

    private static void renderLine(Graphics2D g, DataSet<?> data, CoordinateTransformer transformer) {
        Path2D.Double line = new Path2D.Double();
        for (DataSetEntry<?> entry : data) {
            int x = transformer.getHorizontalPixel(location(entry));
            int y = transformer.getVerticalPixel(entry.getValue());
            if (line.getCurrentPoint() == null) {
                line.moveTo(x, y);
            } else {
                line.lineTo(x, y);
            }
            if (entry.getTop() != null && entry.getTop() != entry.getValue()) {
                line.lineTo(x, transformer.getVerticalPixel(entry.getTop()));
                line.moveTo(x, y);
            }
        }
        g.draw(line);
    }

    private static void renderText(Graphics2D g, DataSet<?> data, CoordinateTransformer transformer) {
        Map<String, Object> properties = data.getRenderingProperties();
        boolean vertical = properties != null && Integer.valueOf(1).equals(properties.get("orientation"));
        FontMetrics metrics = g.getFontMetrics();
        Rectangle last = null;
        // The plot's edges: the transformer holds far-off values a plot's width outside them.
        int far = transformer.getHorizontalPixel(Double.NEGATIVE_INFINITY);
        int farOther = transformer.getHorizontalPixel(Double.POSITIVE_INFINITY);
        int left = Math.min(far, farOther) + Math.abs(far - farOther) / 3;
        int right = Math.max(far, farOther) - Math.abs(far - farOther) / 3;
        for (DataSetEntry<?> entry : data) {
            String text = entry.getLabel() != null ? entry.getLabel() : DataSourceFactory.FORMATTER.format(entry.getValue());
            int x = transformer.getHorizontalPixel(location(entry));
            int y = transformer.getVerticalPixel(entry.getValue()) - 3;
            int width = metrics.stringWidth(text);
            int height = metrics.getAscent();
            int start = Math.max(left, Math.min(x - width / 2, right - width));
            Rectangle bounds = vertical ? new Rectangle(x - height / 2, y - width, height, width)
                : new Rectangle(start, y - height, width, height);
            if (last != null && last.intersects(bounds)) {
                continue;
            }
            last = bounds;
            if (vertical) {
                Graphics2D rotated = (Graphics2D) g.create();
                rotated.translate(x + height / 2, y);
                rotated.rotate(-Math.PI / 2);
                rotated.drawString(text, 0, 0);
                rotated.dispose();
            } else {
                g.drawString(text, start, y);
            }
        }
    }

    static double location(DataSetEntry<?> entry) {
        return ((Number) entry.getLocation()).doubleValue();
    }

    private static double top(DataSetEntry<?> entry) {
        return entry.getTop() != null ? entry.getTop() : entry.getValue();
    }
}
