package beldetia.calculations.ui;

import java.awt.Image;

/**
 * Something that gives an image of itself (for copying, export and reports).
 */
public interface Drawable {

    Image getImage();
}
