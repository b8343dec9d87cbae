/*
 * Builds one check box per name in the solvent dictionary, in its order, and reads or sets which
 * are ticked by those raw names.
 */
package beldetia.calculations.ui.nmr.solvents;

import java.awt.Component;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

/**
 * Check boxes of the solvents of the solvent dictionary (their names may hold HTML).
 */
public class SolventSelector {

    private final JPanel panel = new JPanel(new GridLayout(0, 1));
    private final List<JCheckBox> boxes = new ArrayList<>();

    public SolventSelector() {
        for (String name : NMRSolventDictionary.getSolventNames()) {
            // The label wraps the name in html tags so markup in it renders, while the client
            // property keeps the raw name for matching.
            final JCheckBox box = new JCheckBox("<html>" + name + "</html>");
            box.putClientProperty("solvent", name);
            boxes.add(box);
            panel.add(box);
        }
    }

    public Component getComponent() {
        return panel;
    }

    public List<String> getSelectedSolvents() {
        final List<String> result = new ArrayList<>();
        for (JCheckBox box : boxes) {
            if (box.isSelected()) {
                // Results come in dictionary order, whatever order the boxes were ticked in.
                result.add((String) box.getClientProperty("solvent"));
            }
        }
        return result;
    }

    public void setSelectedSolvents(List<String> names) {
        for (JCheckBox box : boxes) {
            // Every box is set: names not in the list are unticked, and names that no box has are
            // ignored.
            box.setSelected(names.contains(box.getClientProperty("solvent")));
        }
    }
}
