/*
 * Tests the atom palette built by AtomActionFactory: how many actions it makes, their command
 * keys, names and icons, and how each action's selected and enabled state follows the SketchPanel
 * it is attached to. The panel is the shared state. Running one action, setting a sketch mode from
 * outside or disabling the panel all show up in the values of every action. The Utils equality
 * rules checked in atomEquality decide which action counts as matching the panel's atom.
 */
package beldetia.marvin.sketch.swing.actions.template;

import static org.junit.Assert.*;

import beldetia.marvin.sketch.AtomSM;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.SketchPanelAware;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;

import java.awt.Color;
import java.awt.image.BufferedImage;

import javax.swing.Action;
import javax.swing.Icon;

import org.junit.Test;

public class AtomActionsTest {

    @Test
    public void paletteActionsFollowThePanelMode() {
        // The element actions appear to sit at index atno − 1: a[5] is carbon, a[7] sets atno 8
        // and a[108] is Mt. Entries such as "any" follow them.
        Action[] a = new AtomActionFactory().createActions();
        assertEquals(137, a.length);
        assertEquals("atom.C", a[5].getValue(Action.ACTION_COMMAND_KEY));
        assertEquals("Carbon", a[5].getValue(Action.NAME));
        assertEquals("atom.Mt", a[108].getValue(Action.ACTION_COMMAND_KEY));
        assertEquals("atom.any", a[109].getValue(Action.ACTION_COMMAND_KEY));
        assertEquals("Any atom", a[109].getValue(Action.NAME));

        SketchPanel p = new SketchPanel();
        // Each action must get the panel before it is run. The cast assumes every created action
        // is SketchPanelAware.
        for (Action x : a) {
            ((SketchPanelAware) x).setSketchPanel(p);
        }
        // The actions are run with a null event, so they need nothing from it. a[7] puts the panel
        // in an AtomSM whose atom has atno 8.
        a[7].actionPerformed(null);
        assertEquals(8, ((AtomSM) p.getSketchMode()).getAtom().getAtno());
        a[6].actionPerformed(null);
        // Exactly one action is selected, so switching to a[6] cleared a[7].
        assertEquals(1, selected(a));
        assertEquals(Boolean.TRUE, a[6].getValue(Action.SELECTED_KEY));

        // query atoms of the same property but other values are told apart
        a[117].actionPerformed(null);
        assertEquals(1, selected(a));
        assertEquals(Boolean.TRUE, a[117].getValue(Action.SELECTED_KEY));

        // an equal atom from elsewhere selects the action; no atom mode selects none
        p.setSketchMode(new AtomSM(p, new MolAtom(8)));
        assertEquals(Boolean.TRUE, a[7].getValue(Action.SELECTED_KEY));
        p.setSketchMode(null);
        assertEquals(0, selected(a));

        assertTrue(a[7].isEnabled());
        p.setEnabled(false);
        // Disabling the panel turns off element and query actions alike.
        assertFalse(a[7].isEnabled());
        assertFalse(a[120].isEnabled());
    }

    /**
     * Counts the actions whose SELECTED_KEY is Boolean.TRUE. A null or FALSE value adds 0.
     */
    private static int selected(Action[] a) {
        int n = 0;
        for (Action x : a) {
            n += Boolean.TRUE.equals(x.getValue(Action.SELECTED_KEY)) ? 1 : 0;
        }
        return n;
    }

    @Test
    public void atomEquality() {
        assertTrue(Utils.equals((MolAtom) null, null));
        assertFalse(Utils.equals(new MolAtom(6), null));
        MolAtom c = new MolAtom(6);
        c.setCharge(1);
        // A charge difference alone makes otherwise equal carbons differ.
        assertFalse(Utils.equals(c, new MolAtom(6)));
        MolAtom m = new MolAtom(136), x = new MolAtom(136);
        m.setAliasstr("M");
        x.setAliasstr("X");
        // Equal atno 136 does not make the atoms equal when their alias strings differ.
        assertFalse(Utils.equals(m, x));

        // query and valence properties count only when the first atom is empty (atno 0)
        MolAtom q = new MolAtom(6);
        q.setQProp("H", 257);
        // The first atom here is the plain carbon, so q's query property is not compared.
        assertTrue(Utils.equals(new MolAtom(6), q));
        MolAtom e1 = new MolAtom(0), e2 = new MolAtom(0);
        e1.setQProp("H", 257);
        assertFalse(Utils.equals(e1, e2));
        e2.setQProp("H", 257);
        assertTrue(Utils.equals(e1, e2));
        e2.setValenceProp(257);
        // For atno-0 atoms the valence property is compared as well as the query properties.
        assertFalse(Utils.equals(e1, e2));

        MolAtom o = new MolAtom(8);
        MolBond b1 = new MolBond(c, o, 1), b2 = new MolBond(o, c, 1);
        // Bonds with the same ends given in opposite order and with the same type are equal.
        assertTrue(Utils.equals(b1, b2));
        // Setting flag bit 2 on one bond makes the two bonds differ.
        b2.setFlags(b2.getFlags() | 2);
        assertFalse(Utils.equals(b1, b2));
    }

    @Test
    public void iconsDrawTheSymbolInItsColour() {
        Action[] a = new AtomActionFactory().createActions();
        Icon o = (Icon) a[7].getValue(Action.SMALL_ICON), any = (Icon) a[109].getValue(Action.SMALL_ICON);
        assertEquals(16, o.getIconHeight());
        // The atno-8 icon paints its symbol in this exact colour.
        assertEquals(new Color(0xFF0D0D), opaqueColour(o));
        // LARGE_ICON_KEY gives a 24-pixel icon, where SMALL_ICON gives 16.
        assertEquals(24, ((Icon) a[5].getValue(Action.LARGE_ICON_KEY)).getIconHeight());
        assertEquals(16, any.getIconHeight());
        assertEquals(Color.DARK_GRAY, opaqueColour(any));
    }

    /** Returns the colour of the first opaque pixel painted (antialiased edges are part-transparent). */
    private static Color opaqueColour(Icon icon) {
        // A new ARGB image starts fully transparent, so unpainted pixels have alpha 0 and are
        // passed over.
        BufferedImage img = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
        icon.paintIcon(null, img.createGraphics(), 0, 0);
        // Scans row by row: x is i % width and y is i / width. For example, with width 16, i = 35
        // is pixel (3, 2).
        for (int i = 0; i < img.getWidth() * img.getHeight(); i++) {
            int rgb = img.getRGB(i % img.getWidth(), i / img.getWidth());
            // rgb >>> 24 is the alpha byte. Only 0xFF counts, so blended edge pixels don't give a
            // mixed colour.
            if (rgb >>> 24 == 0xFF) {
                return new Color(rgb);
            }
        }
        // Null means the icon painted no fully opaque pixel.
        return null;
    }
}
