package beldetia.chart.renderer;

import beldetia.chart.dataset.Interval;

/**
 * Maps domain and range values to pixels of the plot area given by the render options, and back.
 * With a reversed domain the largest value is at the left (as on an NMR shift axis).
 */
public class CoordinateTransformer {

    private final RenderOptions options;
    private boolean reverseDomain;

    public CoordinateTransformer(RenderOptions options) {
        this.options = options;
    }

    public void setReverseDomain(boolean reverseDomain) {
        this.reverseDomain = reverseDomain;
    }

    public int getHorizontalPixel(double value) {
        Interval<Double> domain = options.getDomain();
        double fraction = (value - domain.getMin()) / (domain.getMax() - domain.getMin());
        return toPixel(reverseDomain ? 1 - fraction : fraction, options.getHorizontalPixels());
    }

    public int getVerticalPixel(double value) {
        Interval<Double> range = options.getRange();
        return toPixel(1 - (value - range.getMin()) / (range.getMax() - range.getMin()), options.getVerticalPixels());
    }

    public double getDomainElement(int pixel) {
        Interval<Double> domain = options.getDomain();
        double fraction = toFraction(pixel, options.getHorizontalPixels());
        return domain.getMin() + (reverseDomain ? 1 - fraction : fraction) * (domain.getMax() - domain.getMin());
    }

    public double getRangeElement(int pixel) {
        Interval<Double> range = options.getRange();
        return range.getMin() + (1 - toFraction(pixel, options.getVerticalPixels())) * (range.getMax() - range.getMin());
    }

    private static int toPixel(double fraction, Interval<Integer> pixels) {
        // Far-off values are held a little outside the area, where clipping hides them.
        double pixel = pixels.getMin() + Math.max(-1, Math.min(2, fraction)) * (pixels.getMax() - pixels.getMin());
        return (int) Math.round(pixel);
    }

    private static double toFraction(int pixel, Interval<Integer> pixels) {
        return (pixel - pixels.getMin()) / (double) (pixels.getMax() - pixels.getMin());
    }
}
