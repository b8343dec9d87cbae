/*
 * Owns the pKa result window and ties the pieces together, passing one settings object to the
 * actions, the result view and every calculation it starts. predict starts a new
 * PKACalculatorDisplay for each molecule, whose EDT task calls displayResult. That call fills the
 * view and shows the frame, which is built on first use. The frame's menus come from PKAActions,
 * and closing the frame with its close control saves the settings.
 */
package beldetia.calculations.ui.pka;

import beldetia.calculations.ui.pka.result.PKAResultView;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.struc.Molecule;

import java.awt.BorderLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;

public class PKAPrediction {
	private final PKAResultView pkaView;
	private JFrame pkaFrame;
	private final PKAPredictionSettings settings;
	private final PKAActions actions;
	private final SketchPanel parent;
	public PKAPrediction(final SketchPanel parent) {
		this.parent = parent;
		settings = new PKAPredictionSettings();
		actions = new PKAActions(this, settings);
		pkaView = new PKAResultView(settings);
	}
	public void predict(final Molecule molecule) {
		// A new display per call means concurrent predictions each get their own thread, flags and
		// dialog.
		final PKACalculatorDisplay calculator = new PKACalculatorDisplay(parent, this, settings);
		calculator.start(molecule);
	}
	public JFrame getFrame() {
		// Built once. Exit only hides the frame, which fires no windowClosing, so only closing
		// through the window's own control reaches settings.save.
		if (pkaFrame == null) {
			pkaFrame = new JFrame("pKa Prediction");
			pkaFrame.setSize(800, 600);
			pkaFrame.setLayout(new BorderLayout());
			pkaFrame.setJMenuBar(getMenuBar());
			// The same view instance serves every result; displayResult replaces its content
			// rather than adding a new view.
			pkaFrame.add(pkaView, BorderLayout.CENTER);
			pkaFrame.addWindowListener(new WindowAdapter() {
				@Override
				public void windowClosing(final WindowEvent e) {
					settings.save();
				}
			});
		}
		return pkaFrame;
	}
	private JMenuBar getMenuBar() {
		final JMenuBar result = new JMenuBar();
		result.add(getFileMenu());
		result.add(getOptionsMenu());
		result.add(getViewMenu());
		return result;
	}
	private JMenu getOptionsMenu() {
		final JMenu result = new JMenu("Options");
		result.add(actions.getDisplaySettings());
		return result;
	}
	private JMenu getViewMenu() {
		return new JMenu("View");
	}
	private JMenu getFileMenu() {
		final JMenu result = new JMenu("File");
		result.add(actions.getExit());
		return result;
	}
	public void exit() {
		// Hides without disposing, so the frame and view are kept for the next displayResult.
		getFrame().setVisible(false);
	}
	public void displayResult(final PKACalculatorDisplay.PKAResult result) {
		pkaView.setContent(result);
		getFrame().setVisible(true);
	}
	public void displaySettings() {
		final PKASettingsView settingsView = new PKASettingsView(settings);
		// The settings change only on OK, since save is what writes them. Cancel or closing the
		// dialog leaves them as they were. getFrame builds the frame if needed, to serve as the
		// dialog's parent.
		final int result = JOptionPane.showConfirmDialog(getFrame(), settingsView, "Settings", JOptionPane.OK_CANCEL_OPTION);
		if (result == JOptionPane.OK_OPTION) {
			settingsView.save();
		}
	}
}
