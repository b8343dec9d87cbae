/*
 * STAND-IN for the sketch editor, which can't be had here. A panel that holds the current
 * molecule and sketch mode, tells listeners when either changes, and draws the molecule plainly
 * (bonds as lines, atoms other than carbon by symbol) with the mode below it. No mouse editing.
 */
package beldetia.marvin.sketch.swing;

import beldetia.marvin.sketch.SketchMode;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JPanel;

/**
 * Keeps a molecule and a sketch mode, firing property changes named "mol" and "sketchMode" on each
 * set; painting fits the atom coordinates into the panel at no more than 40 pixels per unit,
 * centres them, draws each bond as one to three lines spaced 4 pixels apart, and labels charged,
 * unbonded or non-carbon atoms over a box in the background colour.
 */
public class SketchPanel extends JPanel {
    private Molecule mol = new Molecule();
    private SketchMode sketchMode;

    public SketchPanel() {
        setBackground(Color.WHITE);
        setPreferredSize(new Dimension(500, 350));
    }

    public Molecule getMol() {
        return mol;
    }

    /** Shows the molecule, which needs 2D coordinates to be drawn. */
    public void setMol(Molecule m) {
        Molecule old = mol;
        mol = m;
        firePropertyChange("mol", old, m);
        repaint();
    }

    /** The editor takes any molecule while it is enabled. */
    public boolean isAllowed(Molecule m) {
        return isEnabled();
    }

    public SketchMode getSketchMode() {
        return sketchMode;
    }

    public void setSketchMode(SketchMode mode) {
        SketchMode old = sketchMode;
        sketchMode = mode;
        firePropertyChange("sketchMode", old, mode);
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g0) {
        super.paintComponent(g0);
        Graphics2D g = (Graphics2D) g0;
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        FontMetrics fm = g.getFontMetrics();
        g.setColor(Color.DARK_GRAY);
        g.drawString("Mode: " + (sketchMode == null ? "none" : sketchMode), 8, getHeight() - 8);
        if (mol == null || mol.getAtomCount() == 0) {
            return;
        }
        double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, maxX = -minX, maxY = -minY;
        for (MolAtom a : mol.getAtomArray()) {
            minX = Math.min(minX, a.getX());
            maxX = Math.max(maxX, a.getX());
            minY = Math.min(minY, a.getY());
            maxY = Math.max(maxY, a.getY());
        }
        double s = Math.min(40, Math.min((getWidth() - 60) / Math.max(maxX - minX, 1e-3),
                (getHeight() - 80) / Math.max(maxY - minY, 1e-3)));
        double cx = (minX + maxX) / 2, cy = (minY + maxY) / 2;
        int[] px = new int[mol.getAtomCount()], py = new int[px.length];
        for (int i = 0; i < px.length; i++) {
            px[i] = (int) (getWidth() / 2 + (mol.getAtom(i).getX() - cx) * s);
            py[i] = (int) ((getHeight() - 20) / 2 - (mol.getAtom(i).getY() - cy) * s);
        }
        g.setColor(Color.BLACK);
        for (MolBond b : mol.getBondArray()) {
            int i = mol.indexOf(b.getAtom1()), j = mol.indexOf(b.getAtom2());
            double len = Math.max(Math.hypot(px[j] - px[i], py[j] - py[i]), 1);
            int n = b.getType() == MolBond.AROMATIC ? 2 : Math.max(1, Math.min(b.getType(), 3));
            for (int k = 0; k < n; k++) {
                double off = (k - (n - 1) / 2.0) * 4;
                int ox = (int) (-(py[j] - py[i]) / len * off), oy = (int) ((px[j] - px[i]) / len * off);
                g.drawLine(px[i] + ox, py[i] + oy, px[j] + ox, py[j] + oy);
            }
        }
        for (int i = 0; i < px.length; i++) {
            MolAtom a = mol.getAtom(i);
            if (a.getAtno() != 6 || a.getCharge() != 0 || a.getBondCount() == 0) {
                String label = a + (a.getCharge() == 0 ? "" : a.getCharge() > 0 ? "+" : "-");
                int w = fm.stringWidth(label);
                g.setColor(getBackground());
                g.fillRect(px[i] - w / 2 - 2, py[i] - fm.getAscent() / 2 - 2, w + 4, fm.getAscent() + 4);
                g.setColor(Color.BLACK);
                g.drawString(label, px[i] - w / 2, py[i] + fm.getAscent() / 2 - 1);
            }
        }
    }
}
