/*
 * Builds the two menu actions for the pKa window and routes each back to the owning PKAPrediction:
 * Exit calls its exit method, which hides the frame, and Settings calls displaySettings, which
 * opens the settings dialog. Each action is built on first request and the same instance is
 * returned after that.
 */
package beldetia.calculations.ui.pka;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;

public class PKAActions {
	private Action exit;
	/**
	 * Owner whose exit and displaySettings methods the actions invoke when triggered.
	 */
	private final PKAPrediction prediction;
	private final PKAPredictionSettings settings;
	private Action displaySettings;

	public PKAActions(final PKAPrediction parent, final PKAPredictionSettings settings) {
		this.prediction = parent;
		this.settings = settings;
	}
	public Action getExit() {
		// Built only on the first call, so the description, mnemonic and icons are set once and
		// every menu that adds the action shares them.
		if (exit == null) {
			exit = new AbstractAction("Exit") {
				@Override
				public void actionPerformed(final ActionEvent e) {
					prediction.exit();
				}
			};

			exit.putValue(Action.SHORT_DESCRIPTION, "Exit the application");

			exit.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_X);
			// The leading slash makes each icon path absolute, so it resolves from the classpath
			// root rather than from PKAPrediction's package.
			exit.putValue(Action.SMALL_ICON, new ImageIcon(PKAPrediction.class.getResource("/beldetia/icons/marvin/mview16.png")));
			exit.putValue(Action.LARGE_ICON_KEY, new ImageIcon(PKAPrediction.class.getResource("/beldetia/icons/marvin/mview24.png")));
		}
		return exit;
	}

	public Action getDisplaySettings() {
		if (displaySettings == null) {
			displaySettings = new AbstractAction("Settings") {
				@Override
				public void actionPerformed(final ActionEvent e) {
					prediction.displaySettings();
				}
			};

			displaySettings.putValue(Action.SHORT_DESCRIPTION, "Display settings dialog");
			displaySettings.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_S);
			displaySettings.putValue(Action.SMALL_ICON, new ImageIcon(PKAPrediction.class.getResource("/beldetia/icons/marvin/templates16.png")));
			displaySettings.putValue(Action.LARGE_ICON_KEY, new ImageIcon(PKAPrediction.class.getResource("/beldetia/icons/marvin/templates24.png")));
		}
		return displaySettings;
	}
}
