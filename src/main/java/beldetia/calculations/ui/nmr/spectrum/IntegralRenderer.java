package beldetia.calculations.ui.nmr.spectrum;

import beldetia.chart.dataset.DataSet;
import beldetia.chart.dataset.DataSetEntry;
import beldetia.chart.renderer.CoordinateTransformer;
import beldetia.chart.renderer.DataSetRenderer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Path2D;

/**
 * Draws an integral as a line through the values, broken where the value is 0 (outside the
 * multiplet domains), so each integral step is a curve of its own.
 */
public class IntegralRenderer implements DataSetRenderer {

    @Override
    public void render(Graphics2D g, DataSet<?> data, CoordinateTransformer transformer, Color color) {
        final Path2D.Double line = new Path2D.Double();
        boolean drawing = false;
        for (DataSetEntry<?> entry : data) {
            if (entry.getValue() == 0) {
                drawing = false;
                continue;
            }
            final int x = transformer.getHorizontalPixel(((Number) entry.getLocation()).doubleValue());
            final int y = transformer.getVerticalPixel(entry.getValue());
            if (drawing) {
                line.lineTo(x, y);
            } else {
                line.moveTo(x, y);
            }
            drawing = true;
        }
        g.setColor(color);
        g.draw(line);
    }
}
