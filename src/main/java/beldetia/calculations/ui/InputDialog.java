package beldetia.calculations.ui;

import java.awt.Component;

import javax.swing.JOptionPane;

/**
 * A modal OK/Cancel dialog around a component.
 */
public class InputDialog {

    private final Component content;

    public InputDialog(Component content) {
        this.content = content;
    }

    /** Shows the dialog and returns JOptionPane.OK_OPTION if the user pressed OK. */
    public int showDialog(Component parent, String title) {
        return JOptionPane.showConfirmDialog(parent, content, title, JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
    }
}
