package beldetia.calculations.ui.pka;

import java.awt.GridLayout;
import java.text.NumberFormat;

import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A form with one label/field pair per setting. Fields are filled from the settings when created
 * and are written back only by save.
 */
public class PKASettingsView extends JPanel {
	private final PKAPredictionSettings settings;
	private JFormattedTextField distributionGateField;
	private JFormattedTextField maxAcidicPkaField;
	private JFormattedTextField minBasicpHField;
	private JFormattedTextField pHStepField;
	private JFormattedTextField maxpHField;
	private JFormattedTextField minpHField;
	private JFormattedTextField ionCountField;
	private NumberFormat pHformat;
	public PKASettingsView(final PKAPredictionSettings settings) {
		this.settings = settings;
		// Seven rows, one for each label/field pair added below.
		setLayout(new GridLayout(7, 2));
		// Shared by the three pH fields: at most 3 integer and 3 fraction digits, and at least one
		// integer digit, so 0.5 formats as "0.5" rather than ".5".
		pHformat = NumberFormat.getNumberInstance();
		pHformat.setMaximumIntegerDigits(3);
		pHformat.setMaximumFractionDigits(3);
		pHformat.setMinimumIntegerDigits(1);
		add(new JLabel("Maximum ion count:"));
		add(getIonCountField());
		add(new JLabel("Minimum pH value:"));
		add(getMinpHField());
		add(new JLabel("Maximum pH value:"));
		add(getMaxpHField());
		add(new JLabel("pH step:"));
		add(getphStepField());
		add(new JLabel("Minimum basic pKa value:"));
		add(getMinBasicPkaField());
		add(new JLabel("Maximum acidic pKa value:"));
		add(getMaxAcidicPkaField());
		add(new JLabel("Distribution gate (%):"));
		add(getDistributionGateField());
	}
	private JFormattedTextField getDistributionGateField() {
		if (distributionGateField == null) {
			final NumberFormat format = NumberFormat.getNumberInstance();
			format.setMaximumIntegerDigits(3);
			format.setMaximumFractionDigits(3);
			format.setMinimumIntegerDigits(1);
			distributionGateField = new JFormattedTextField(format);
			// The initial text comes from String.valueOf, so the field starts with Java's plain
			// decimal form rather than the field's format.
			distributionGateField.setText(String.valueOf(settings.getDistributionGate()));
		}
		return distributionGateField;
	}
	private JFormattedTextField getMaxAcidicPkaField() {
		if (maxAcidicPkaField == null) {
			maxAcidicPkaField = new JFormattedTextField(NumberFormat.getNumberInstance());
			maxAcidicPkaField.setText(String.valueOf(settings.getAcidicpKaMax()));
		}
		return maxAcidicPkaField;
	}
	private JFormattedTextField getMinBasicPkaField() {
		if (minBasicpHField == null) {
			minBasicpHField = new JFormattedTextField(NumberFormat.getNumberInstance());
			minBasicpHField.setText(String.valueOf(settings.getBasicpKaMin()));
		}
		return minBasicpHField;
	}
	private JFormattedTextField getphStepField() {
		if (pHStepField == null) {
			pHStepField = new JFormattedTextField(pHformat);
			pHStepField.setText(String.valueOf(settings.getpHStep()));
		}
		return pHStepField;
	}
	private JFormattedTextField getMaxpHField() {
		if (maxpHField == null) {
			maxpHField = new JFormattedTextField(pHformat);
			maxpHField.setText(String.valueOf(settings.getpHMax()));
		}
		return maxpHField;
	}
	private JFormattedTextField getMinpHField() {
		if (minpHField == null) {
			minpHField = new JFormattedTextField(pHformat);
			minpHField.setText(String.valueOf(settings.getpHMin()));
		}
		return minpHField;
	}
	private JFormattedTextField getIonCountField() {
		if (ionCountField == null) {
			ionCountField = new JFormattedTextField(NumberFormat.getIntegerInstance());
			ionCountField.setText(String.valueOf(settings.getMaxIons()));
		}
		return ionCountField;
	}
	/**
	 * Parses the raw field text, not the formatted value. Text that parseDouble or parseInt cannot
	 * read, such as a grouping separator or a decimal comma, throws NumberFormatException.
	 * Settings are assigned one at a time, so a failure partway leaves the earlier values already
	 * stored.
	 */
	public void save() {
		settings.setAcidicpKaMax(Double.parseDouble(getMaxAcidicPkaField().getText()));
		settings.setBasicpKaMin(Double.parseDouble(getMinBasicPkaField().getText()));
		settings.setpHMax(Double.parseDouble(getMaxpHField().getText()));
		settings.setpHMin(Double.parseDouble(getMinpHField().getText()));
		settings.setpHStep(Double.parseDouble(getphStepField().getText()));
		settings.setDistributionGate(Double.parseDouble(getDistributionGateField().getText()));
		// Integer.parseInt rejects a fractional entry such as "2.5".
		settings.setMaxIons(Integer.parseInt(getIonCountField().getText()));
	}
}
