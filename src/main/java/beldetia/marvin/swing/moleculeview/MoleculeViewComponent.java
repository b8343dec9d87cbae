/*
 * Draws a molecule scaled and centred in the component. setMolecule keeps a 2D molecule by
 * reference and otherwise draws a 2D-cleaned copy; the other setters only store an option and
 * repaint. paintComponent computes one scale from the coordinate bounding box and maps every atom
 * to pixel arrays indexed like the molecule. It then paints marks, bonds and labels in that order,
 * so labels cover bond ends.
 */
package beldetia.marvin.swing.moleculeview;

import beldetia.calculations.clean.Cleaner;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JComponent;

/**
 * Shows a molecule plainly, fitted to the component: bonds as lines, atoms other than carbon by
 * their symbols. A molecule without 2D coordinates is drawn from a 2D cleaned copy (the atom order
 * is kept). Optionally shows atom numbers (indices from 1), hides hydrogen atoms (counted into the
 * labels of their neighbours) and marks atoms (a hidden marked hydrogen marks its neighbour).
 */
public class MoleculeViewComponent extends JComponent {

    /**
     * A translucent halo (alpha 110 of 255), painted before the bonds, which are drawn over it.
     */
    private static final Color MARK_COLOR = new Color(100, 150, 255, 110);

    private Molecule drawn;
    private boolean atomNumbersVisible;
    private boolean hydrogensVisible = true;
    /**
     * Never null: setMarkedAtoms turns null into an empty array and stores a copy, so later edits
     * to the caller's array have no effect.
     */
    private int[] markedAtoms = new int[0];

    public MoleculeViewComponent() {
        setOpaque(true);
        setBackground(Color.white);
        setPreferredSize(new Dimension(300, 250));
    }

    public void setMolecule(Molecule molecule) {
        drawn = molecule;
        // Cleaning a clone leaves the caller's molecule and its coordinates untouched.
        if (molecule != null && molecule.getDim() != 2) {
            drawn = molecule.cloneMolecule();
            Cleaner.clean(drawn, 2, null);
        }
        repaint();
    }

    public void setAtomNumbersVisible(boolean visible) {
        atomNumbersVisible = visible;
        repaint();
    }

    public void setHydrogensVisible(boolean visible) {
        hydrogensVisible = visible;
        repaint();
    }

    public void setMarkedAtoms(int[] indices) {
        markedAtoms = indices == null ? new int[0] : indices.clone();
        repaint();
    }

    /**
     * A hydrogen is hidden only when hydrogens are switched off and it has exactly one bond; a
     * free or bridging hydrogen stays visible.
     */
    private boolean hidden(MolAtom atom) {
        return !hydrogensVisible && atom.getAtno() == 1 && atom.getBondCount() == 1;
    }

    @Override
    protected void paintComponent(Graphics g0) {
        // Paints on a copy of the Graphics so the hint and colours set here do not leak; the copy
        // is disposed on both exits.
        final Graphics2D g = (Graphics2D) g0.create();
        g.setColor(getBackground());
        g.fillRect(0, 0, getWidth(), getHeight());
        if (drawn == null || drawn.getAtomCount() == 0) {
            g.dispose();
            return;
        }
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // The maxima start at -Double.MAX_VALUE, not the positive Double.MIN_VALUE, so any
        // coordinate replaces them.
        double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, maxX = -minX, maxY = -minY;
        for (MolAtom a : drawn.getAtomArray()) {
            minX = Math.min(minX, a.getX());
            maxX = Math.max(maxX, a.getX());
            minY = Math.min(minY, a.getY());
            maxY = Math.max(maxY, a.getY());
        }
        // Fits the box into the component minus a 20-pixel margin per side, capped at 50 pixels
        // per unit, then times relativeScaleFactor. A span under 0.001 counts as 0.001, so a
        // single atom does not divide by zero. E.g. 300×250 with a 4×2 box: min(260/4=65,
        // 210/2=105)=65, capped to 50.
        final double s = relativeScaleFactor * Math.min(50, Math.min((getWidth() - 40) / Math.max(maxX - minX, 1e-3), (getHeight() - 40) / Math.max(maxY - minY, 1e-3)));
        final int n = drawn.getAtomCount();
        final int[] px = new int[n], py = new int[n];
        for (int i = 0; i < n; i++) {
            // Puts the box centre at the component centre; y is subtracted because screen y grows
            // downward.
            px[i] = (int) (getWidth() / 2 + (drawn.getAtom(i).getX() - (minX + maxX) / 2) * s);
            py[i] = (int) (getHeight() / 2 - (drawn.getAtom(i).getY() - (minY + maxY) / 2) * s);
        }
        final Set<Integer> marked = new HashSet<>();
        for (int i : markedAtoms) {
            if (i >= 0 && i < n) {
                final MolAtom a = drawn.getAtom(i);
                // A marked hidden hydrogen moves its mark to its only neighbour; the set merges
                // duplicates, so each atom gets one halo. Out-of-range indices are skipped.
                marked.add(hidden(a) ? drawn.indexOf(a.getBond(0).getOtherAtom(a)) : i);
            }
        }
        g.setColor(MARK_COLOR);
        for (int i : marked) {
            g.fillOval(px[i] - 10, py[i] - 10, 20, 20);
        }
        g.setColor(getForeground() == null ? Color.black : getForeground());
        for (MolBond b : drawn.getBondArray()) {
            if (hidden(b.getAtom1()) || hidden(b.getAtom2())) {
                continue;
            }
            final int i = drawn.indexOf(b.getAtom1()), j = drawn.indexOf(b.getAtom2());
            final double len = Math.max(Math.hypot(px[j] - px[i], py[j] - py[i]), 1);
            final int lines = b.getType() == MolBond.AROMATIC ? 2 : Math.max(1, Math.min(b.getType(), 3));
            for (int k = 0; k < lines; k++) {
                // Lines are 4 pixels apart and centred on the bond axis: two lines at -2 and +2,
                // three at -4, 0 and +4.
                final double off = (k - (lines - 1) / 2.0) * 4;
                // Offset along the bond's unit normal; len is at least 1, so atoms on the same
                // pixel do not divide by zero.
                final int ox = (int) (-(py[j] - py[i]) / len * off), oy = (int) ((px[j] - px[i]) / len * off);
                g.drawLine(px[i] + ox, py[i] + oy, px[j] + ox, py[j] + oy);
            }
        }
        final FontMetrics fm = g.getFontMetrics();
        for (int i = 0; i < n; i++) {
            final MolAtom a = drawn.getAtom(i);
            if (hidden(a)) {
                continue;
            }
            // Hidden hydrogens on this atom are written into its label as H or Hn.
            int h = 0;
            for (int k = 0; k < a.getBondCount(); k++) {
                h += hidden(a.getBond(k).getOtherAtom(a)) ? 1 : 0;
            }
            // Carbon gets a label only when it is isolated or charged. Other elements are always
            // labelled with the atom's text, and the charge is shown by its sign only.
            if (a.getAtno() != 6 || a.getBondCount() == 0 || a.getCharge() != 0) {
                final String label = a + (h == 0 ? "" : h == 1 ? "H" : "H" + h)
                    + (a.getCharge() == 0 ? "" : a.getCharge() > 0 ? "+" : "-");
                final int w = fm.stringWidth(label);
                g.setColor(getBackground());
                // A background box one pixel larger than the text hides the bond ends under the
                // label.
                g.fillRect(px[i] - w / 2 - 1, py[i] - fm.getAscent() / 2 - 1, w + 2, fm.getAscent() + 2);
                g.setColor(getForeground() == null ? Color.black : getForeground());
                // A baseline at py + ascent/2 - 1 roughly centres the text vertically on the atom
                // point.
                g.drawString(label, px[i] - w / 2, py[i] + fm.getAscent() / 2 - 1);
            }
            if (atomNumbersVisible) {
                g.setColor(Color.gray);
                // Numbers count from 1 and are drawn in grey, up and to the right of the atom; the
                // foreground is restored for the next label.
                g.drawString(String.valueOf(i + 1), px[i] + 5, py[i] - 5);
                g.setColor(getForeground() == null ? Color.black : getForeground());
            }
        }
        g.dispose();
    }

    /** Sets the part of the component the molecule fills at most (1, the default: all but a margin, at most 50 pixels per unit). */
    public void setRelativeScaleFactor(double factor) {
        // The factor multiplies the fitted scale in paintComponent, so 0.5 draws at half size.
        relativeScaleFactor = factor;
        repaint();
    }

    /**
     * Defaults to 1, which keeps the fitted scale unchanged.
     */
    private double relativeScaleFactor = 1;
}
