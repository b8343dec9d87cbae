/*
 * Chart component that shades a chosen x-axis interval behind the plotted lines.
 * setSelectedInterval stores the interval and repaints. The inner painter reads that shared field
 * after painting the default background. A null interval turns the shading off.
 */
package beldetia.calculations.ui.pka.result;

import beldetia.chart.dataset.Interval;
import beldetia.chart.gui.DefaultChartComponent;
import beldetia.chart.gui.painters.DefaultChartPainter;
import beldetia.chart.model.Chart;
import beldetia.chart.renderer.RenderOptions;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;

public class PKAChart extends DefaultChartComponent {

	private Interval<Double> selection;

	public Color selectionColor = Color.white;
	public Color backgroundColor = Color.white;

	public PKAChart() {
		super();
		setPainter(new PkaChartPainter());
	}

	public void setSelectedInterval(Interval<Double> interval) {
		selection = interval;
		revalidate();
		repaint();
	}

	@Override
	public void setChart(Chart chart) {
		super.setChart(chart);
	}

	public Interval<Double> getSelectedInterval() {
		return selection;
	}

	private class PkaChartPainter extends DefaultChartPainter {

		public PkaChartPainter() {
			super();
		}

		@Override
		public void paintBackground(Graphics graphics, RenderOptions drawOptions) {
			super.paintBackground(graphics, drawOptions);
			if (selection != null) {
				Graphics2D g2d = (Graphics2D) graphics.create();
				// The band covers the full plot height between the pixel positions of the
				// interval's min and max. If max maps left of min, the width is negative and
				// fillRect draws nothing. A Graphics copy keeps the color change off the caller's
				// context.
				int backGroundStart = transformer.getHorizontalPixel(selection.getMin());
				int backGroundWidth = transformer.getHorizontalPixel(selection.getMax()) - backGroundStart;
				g2d.setColor(selectionColor);
				g2d.fillRect(backGroundStart, getOptions().getVerticalPixels().getMin(), backGroundWidth,
					getOptions().getVerticalPixels().getMax() - getOptions().getVerticalPixels().getMin());
				g2d.dispose();
			}
		}
	}
}
