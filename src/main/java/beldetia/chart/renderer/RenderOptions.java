package beldetia.chart.renderer;

import beldetia.chart.dataset.Interval;

import java.awt.Color;

/**
 * What a chart component draws: the domain and range shown, the pixels of the plot area, colours,
 * the legend flag and the decimals of the axis labels (negative: chosen from the tick step).
 */
public class RenderOptions {

    private Interval<Double> domain;
    private Interval<Double> range;
    private Interval<Integer> horizontalPixels;
    private Interval<Integer> verticalPixels;
    private Color backgroundColor = Color.white;
    private Color highlightColor = Color.orange;
    private Color selectionColor = Color.blue;
    private Color gridlineColor;
    private boolean displayLegend;
    private int domainDecimals = -1;
    private int rangeDecimals = -1;

    /**
     * True when there is a non-empty area to draw into and a non-empty domain and range to show.
     */
    public boolean isValid() {
        return domain != null && range != null && horizontalPixels != null && verticalPixels != null
            && domain.getMax() > domain.getMin() && range.getMax() > range.getMin()
            && horizontalPixels.getMax() > horizontalPixels.getMin()
            && verticalPixels.getMax() > verticalPixels.getMin();
    }

    public Interval<Double> getDomain() {
        return domain;
    }

    public void setDomain(Interval<Double> domain) {
        this.domain = domain;
    }

    public Interval<Double> getRange() {
        return range;
    }

    public void setRange(Interval<Double> range) {
        this.range = range;
    }

    public Interval<Integer> getHorizontalPixels() {
        return horizontalPixels;
    }

    public void setHorizontalPixels(Interval<Integer> horizontalPixels) {
        this.horizontalPixels = horizontalPixels;
    }

    /**
     * The top (min) and bottom (max) pixel rows of the plot area.
     */
    public Interval<Integer> getVerticalPixels() {
        return verticalPixels;
    }

    public void setVerticalPixels(Interval<Integer> verticalPixels) {
        this.verticalPixels = verticalPixels;
    }

    public Color getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(Color backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public Color getHighlightColor() {
        return highlightColor;
    }

    public void setHighlightColor(Color highlightColor) {
        this.highlightColor = highlightColor;
    }

    public Color getSelectionColor() {
        return selectionColor;
    }

    public void setSelectionColor(Color selectionColor) {
        this.selectionColor = selectionColor;
    }

    /**
     * Null means no grid lines.
     */
    public Color getGridlineColor() {
        return gridlineColor;
    }

    public void setGridlineColor(Color gridlineColor) {
        this.gridlineColor = gridlineColor;
    }

    public boolean isDisplayLegend() {
        return displayLegend;
    }

    public void setDisplayLegend(boolean displayLegend) {
        this.displayLegend = displayLegend;
    }

    public int getDomainDecimals() {
        return domainDecimals;
    }

    public int getRangeDecimals() {
        return rangeDecimals;
    }

    public void setDecimals(int domainDecimals, int rangeDecimals) {
        this.domainDecimals = domainDecimals;
        this.rangeDecimals = rangeDecimals;
    }
}
