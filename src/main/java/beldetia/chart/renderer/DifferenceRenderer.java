/*
 * Fills the band between two curves stored in one data set, the entry values and the tops, one
 * quadrilateral per pair of neighbouring entries, coloured by which curve lies higher over that
 * stretch.
 */
package beldetia.chart.renderer;

import beldetia.chart.dataset.DataSet;
import beldetia.chart.dataset.DataSetEntry;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.util.Map;

/**
 * Fills, half transparent, between each entry's value (first function) and top (second
 * function): in "firstLargerColor" where the first is larger, else in "secondLargerColor"
 * (rendering properties; the given colour when one is missing).
 */
public class DifferenceRenderer implements DataSetRenderer {

    @Override
    public void render(Graphics2D g, DataSet<?> data, CoordinateTransformer transformer, Color color) {
        Map<String, Object> properties = data.getRenderingProperties();
        Color firstLarger = translucent(properties == null ? null : (Color) properties.get("firstLargerColor"), color);
        Color secondLarger = translucent(properties == null ? null : (Color) properties.get("secondLargerColor"), color);
        // Starting at one pairs each entry with the one before it; fewer than two entries draws
        // nothing.
        for (int i = 1; i < data.size(); i++) {
            DataSetEntry<?> a = data.get(i - 1);
            DataSetEntry<?> b = data.get(i);
            int xa = transformer.getHorizontalPixel(DefaultDataSetRenderer.location(a));
            int xb = transformer.getHorizontalPixel(DefaultDataSetRenderer.location(b));
            Polygon area = new Polygon();
            area.addPoint(xa, transformer.getVerticalPixel(a.getValue()));
            area.addPoint(xb, transformer.getVerticalPixel(b.getValue()));
            area.addPoint(xb, transformer.getVerticalPixel(b.getTop()));
            area.addPoint(xa, transformer.getVerticalPixel(a.getTop()));
            // The sign of the differences summed over both ends picks the colour: with values 3
            // and 1 and tops 1 and 2 it is 2 - 1 = 1, so firstLarger; a sum of zero gives
            // secondLarger.
            double difference = a.getValue() - a.getTop() + b.getValue() - b.getTop();
            g.setColor(difference > 0 ? firstLarger : secondLarger);
            g.fill(area);
        }
    }

    private static Color translucent(Color color, Color fallback) {
        Color c = color != null ? color : fallback;
        // Alpha 128 of 255 replaces any alpha the colour had.
        return new Color(c.getRed(), c.getGreen(), c.getBlue(), 128);
    }
}
