package beldetia.chart.renderer;

import beldetia.chart.dataset.DataSet;

import java.awt.Color;
import java.awt.Graphics2D;

/**
 * Draws a data set in a colour, placing its points with the transformer.
 */
public interface DataSetRenderer {

    void render(Graphics2D g, DataSet<?> data, CoordinateTransformer transformer, Color color);
}
