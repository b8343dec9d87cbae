/*
 * Opens a window for editing one molecule. main reads the input and cleans it to 2D, then hands
 * the molecule to the Swing event thread. There, show binds an atom palette and a menu of NMR and
 * pKa calculations to a single sketch panel, so every action works on whatever molecule the panel
 * currently holds.
 */
import beldetia.calculations.clean.Cleaner;
import beldetia.calculations.ui.pka.PKAPrediction;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.SketchPanelAware;
import beldetia.marvin.sketch.swing.actions.calculation.CNMRAction;
import beldetia.marvin.sketch.swing.actions.calculation.HNMRAction;
import beldetia.marvin.sketch.swing.actions.template.AtomActionFactory;
import beldetia.struc.Molecule;

import java.awt.BorderLayout;
import java.awt.GridLayout;

import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

/**
 * The sketch host: a frame with a sketch panel holding the molecule given (a file or a SMILES),
 * the atom palette as a tool bar and the Calculations menu.
 */
public class SketchHost {

    public static void main(String[] args) throws Exception {
        Molecule mol = args.length > 0 ? Example.read(args[0])[0] : new Molecule();
        // A molecule whose dimension is not 2 is cleaned to two dimensions before it is shown.
        if (mol.getDim() != 2) {
            Cleaner.clean(mol, 2, null);
        }
        // The window is built on the Swing event thread.
        SwingUtilities.invokeLater(() -> show(mol));
    }

    static void show(Molecule mol) {
        SketchPanel panel = new SketchPanel();
        panel.setMol(mol);
        panel.addPropertyChangeListener("sketchMode", e -> System.out.println("sketch mode: " + e.getNewValue()));

        JToolBar palette = new JToolBar();
        // Zero rows lets the grid grow as needed, with 23 buttons per row.
        palette.setLayout(new GridLayout(0, 23));
        for (Action a : new AtomActionFactory().createActions()) {
            ((SketchPanelAware) a).setSketchPanel(panel);
            JToggleButton b = new JToggleButton(a);
            // The text is hidden only when the button has an icon, so an action without one still
            // shows its name.
            b.setHideActionText(b.getIcon() != null);
            palette.add(b);
        }

        JMenu calculations = new JMenu("Calculations");
        // add returns the new item, so setText replaces the action's own label.
        calculations.add(new JMenuItem(new HNMRAction(panel))).setText("1H NMR");
        calculations.add(new JMenuItem(new CNMRAction(panel))).setText("13C NMR");
        PKAPrediction pka = new PKAPrediction(panel);
        // The pKa item predicts on the panel's molecule at click time, so edits made since startup
        // are included.
        calculations.add("pKa").addActionListener(e -> pka.predict(panel.getMol()));
        JMenuBar menus = new JMenuBar();
        menus.add(calculations);

        JFrame frame = new JFrame("SketchHost " + mol.getName());
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setJMenuBar(menus);
        frame.add(palette, BorderLayout.NORTH);
        frame.add(panel, BorderLayout.CENTER);
        frame.pack();
        frame.setVisible(true);
    }
}
