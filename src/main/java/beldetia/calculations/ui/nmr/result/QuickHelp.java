/*
 * Shows a fixed HTML table of the chart's mouse gestures in a dialog that is built on the first
 * call to setVisible and then only shown or hidden, so the same window is reused.
 */
package beldetia.calculations.ui.nmr.result;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.WindowConstants;

/**
 * The mouse gestures of the NMR chart, in a small window made when first shown.
 */
public class QuickHelp {

    private static final String TEXT = "<html><table cellpadding=3>"
        + "<tr><td><b>Click</b></td><td>select the nearest multiplet (its atoms show in the molecule and the tables)</td></tr>"
        + "<tr><td><b>Move</b></td><td>highlight the nearest multiplet</td></tr>"
        + "<tr><td><b>Wheel</b></td><td>zoom the shift axis in or out</td></tr>"
        + "<tr><td><b>Drag</b></td><td>zoom to the dragged shifts; with Ctrl, to the dragged rectangle</td></tr>"
        + "<tr><td><b>Double click</b></td><td>show the whole spectrum</td></tr>"
        + "<tr><td><b>Drag on the preview</b></td><td>show those shifts below; with Ctrl, that rectangle</td></tr>"
        + "<tr><td><b>Right click</b></td><td>copy the chart to the clipboard</td></tr>"
        + "</table></html>";

    private JDialog dialog;

    public void setVisible(boolean visible) {
        if (dialog == null) {
            // The cast picks the JDialog constructor that takes a Dialog owner; a bare null would
            // fit several constructors and not compile. The dialog has no owner.
            dialog = new JDialog((JDialog) null, "NMR Quick Help");
            // Closing only hides the dialog, so the instance stays valid for a later
            // setVisible(true).
            dialog.setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
            dialog.add(new JLabel(TEXT));
            dialog.pack();
        }
        dialog.setVisible(visible);
    }
}
