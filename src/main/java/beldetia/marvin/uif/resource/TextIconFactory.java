package beldetia.marvin.uif.resource;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Draws the text after the prefix of "text:..." (16 pixels high) and "largeText:..." (24 pixels
 * high) names; the icon is at least square and widens to fit the text.
 */
public class TextIconFactory implements IconRepository.Factory {

    static {
        IconRepository.addRepository("text", new TextIconFactory(16, 9));
        IconRepository.addRepository("largeText", new TextIconFactory(24, 12));
    }

    /** Loading the class registers the prefixes once. */
    public static void init() {
    }

    private final int size;
    private final Font font;

    private TextIconFactory(int size, int fontSize) {
        this.size = size;
        font = new Font(Font.DIALOG, Font.BOLD, fontSize);
    }

    @Override
    public Icon getIcon(String name) {
        String text = name.substring(name.indexOf(':') + 1);
        BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        FontMetrics fm = probe.createGraphics().getFontMetrics(font);
        int width = Math.max(size, fm.stringWidth(text) + 4);

        BufferedImage image = new BufferedImage(width, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setFont(font);
        g.setColor(Color.DARK_GRAY);
        g.drawString(text, (width - fm.stringWidth(text)) / 2, (size - fm.getHeight()) / 2 + fm.getAscent());
        g.dispose();
        return new ImageIcon(image);
    }
}
