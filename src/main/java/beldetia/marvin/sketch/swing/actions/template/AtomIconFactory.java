/*
 * Renders square icons that show an element's symbol in that element's color, drawn over a blank
 * background image, for names such as "atom:6". The static block registers two instances with
 * IconRepository: a small one under the "atom" scheme and a large one under "largeAtom". Calling
 * the empty init() loads the class and so runs that registration. getIcon parses the atomic number
 * from the name, and createIcon paints the background and then the centered symbol into a new
 * image.
 */
package beldetia.marvin.sketch.swing.actions.template;

import beldetia.marvin.paint.internal.ColorCollection;
import beldetia.marvin.uif.resource.IconRepository;
import beldetia.struc.PeriodicSystem;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.net.URI;
import java.net.URISyntaxException;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Creates icons from URIs in the form <code>atom:atno</code>, where
 * <code>atno</code> is an atom number.
 *
 */
public class AtomIconFactory implements IconRepository.Factory {

	private static String ICON_RESOURCE_BIG = "/beldetia/icons/marvin/empty24.png";
	private static String ICON_RESOURCE_SMALL = "/beldetia/icons/marvin/empty16.png";
	private static int ICON_SIZE_BIG = 24;
	private static int ICON_SIZE_SMALL = 16;
	private static int FONT_SIZE_BIG = 13;
	private static int FONT_SIZE_SMALL = 9;
	private static final RenderingHints renderHints = new RenderingHints(
			RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

	static {
		IconRepository.addRepository("atom", new AtomIconFactory(ICON_SIZE_SMALL, FONT_SIZE_SMALL, ICON_RESOURCE_SMALL));
		IconRepository.addRepository("largeAtom", new AtomIconFactory(ICON_SIZE_BIG, FONT_SIZE_BIG, ICON_RESOURCE_BIG));
	}

	public static void init(){}

	private final int iconSize;
	private final Font font;
	/**
	 * Background image, loaded by getShape on first use and then reused for every icon this
	 * instance draws.
	 */
	private ImageIcon shape;
	private final String iconResource;

	private AtomIconFactory(int iconSize, int fontSize, String iconResource) {
		this.iconSize = iconSize;
		// If Tahoma is not installed, Java substitutes a fallback font family.
		this.font = new Font("Tahoma", Font.BOLD, fontSize);
		this.iconResource = iconResource;
	}

	@Override
	public Icon getIcon(String name) {
		URI uri;
		try {
			// For "atom:6" the scheme-specific part is "6", which parses to atno 6. A malformed
			// URI returns null; a non-numeric part also returns null, after printing a stack
			// trace.
			uri = new URI(name);
		} catch (URISyntaxException e) {
			return null;
		}

		String text = uri.getSchemeSpecificPart();
		int atno;
		try {
			atno = Integer.parseInt(text);
		} catch (NumberFormatException e) {
			e.printStackTrace();
			return null;
		}
		return createIcon(atno);
	}

	private ImageIcon getShape() {
		if (shape == null) {
			shape = loadIcon(iconResource);
		}

		return shape;
	}

	private static ImageIcon loadIcon(String url) {
		return new ImageIcon(AtomIconFactory.class.getResource(url));
	}

	private Icon createIcon(int atno) {
		Color cpk = ColorCollection.getColor(atno, false);
		String text = PeriodicSystem.getSymbol(atno);

		// TYPE_4BYTE_ABGR has an alpha channel, so pixels not covered by the background or the
		// text stay transparent.
		BufferedImage result = new BufferedImage(iconSize, iconSize, BufferedImage.TYPE_4BYTE_ABGR);
		Graphics2D g = result.createGraphics();

		Icon shape = getShape();
		if (shape != null) {
			shape.paintIcon(null, g, 0, 0);
		}

		g.setColor(cpk);
		g.setRenderingHints(renderHints);
		g.setFont(font);

		Rectangle2D rect = g.getFontMetrics().getStringBounds(text, g);
		// Centering example: for a 16 px icon and text bounds 10 wide and 11 high, x =
		// (int)((16-10)/2.)+1 = 4 and y = (int)((16-11)/2.) + ascent = 2 + ascent. Adding the
		// ascent turns the top offset into a baseline, because drawString positions text by its
		// baseline.
		g.drawString(text, (int)((iconSize - rect.getWidth())/2.) + 1, (int)((iconSize - rect.getHeight())/2.) + g.getFontMetrics().getAscent());

		// Releases the graphics context; the image keeps what was drawn.
		g.dispose();
		return new ImageIcon(result);
	}

}
