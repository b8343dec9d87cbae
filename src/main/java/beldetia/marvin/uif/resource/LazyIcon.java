package beldetia.marvin.uif.resource;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * An icon known by its name, made by the IconRepository when it is first shown or measured. An
 * unknown name gives an empty 0×0 icon.
 */
public class LazyIcon implements Icon {
    private final String name;
    private Icon icon;
    private boolean resolved;

    public LazyIcon(String name) {
        this.name = name;
    }

    private Icon icon() {
        if (!resolved) {
            icon = IconRepository.getIcon(name);
            resolved = true;
        }
        return icon;
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        if (icon() != null) {
            icon.paintIcon(c, g, x, y);
        }
    }

    @Override
    public int getIconWidth() {
        return icon() == null ? 0 : icon.getIconWidth();
    }

    @Override
    public int getIconHeight() {
        return icon() == null ? 0 : icon.getIconHeight();
    }
}
