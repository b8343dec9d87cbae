package beldetia.chart.model;

import beldetia.chart.dataset.DataSource;

import java.awt.Color;

/**
 * A data source drawn in a colour. A selectable entry takes clicks and hovering; a named entry is
 * shown in the legend.
 */
public class ChartEntry {

    private final DataSource source;
    private final boolean selectable;
    private final Color color;
    private String name;

    public ChartEntry(DataSource source, boolean selectable, Color color) {
        this.source = source;
        this.selectable = selectable;
        this.color = color;
    }

    public DataSource getSource() {
        return source;
    }

    public boolean isSelectable() {
        return selectable;
    }

    public Color getColor() {
        return color;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
