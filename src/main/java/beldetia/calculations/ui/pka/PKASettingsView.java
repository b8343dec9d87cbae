/*
 * Edits the prediction settings in a form of seven label and number-field pairs. Each field is
 * built on first request and seeded from the settings at that moment, parsing and displaying
 * through a locale number format. The three pH fields share one format. Nothing is written back
 * until save, which PKAPrediction calls only after OK. save commits each field's text and copies
 * the resulting numbers into the settings.
 */
package beldetia.calculations.ui.pka;

import java.awt.GridLayout;
import java.text.NumberFormat;
import java.text.ParseException;

import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class PKASettingsView extends JPanel {
	private final PKAPredictionSettings settings;
	private JFormattedTextField distributionGateField;
	private JFormattedTextField maxAcidicPkaField;
	private JFormattedTextField minBasicPkaField;
	private JFormattedTextField pHStepField;
	private JFormattedTextField maxpHField;
	private JFormattedTextField minpHField;
	private JFormattedTextField ionCountField;
	/**
	 * Shared by the min pH, max pH and pH step fields, so any change to it changes how all three
	 * display and parse.
	 */
	private NumberFormat pHformat;
	public PKASettingsView(final PKAPredictionSettings settings) {
		this.settings = settings;
		// Seven rows by two columns match the seven label and field pairs added below, in that
		// order.
		setLayout(new GridLayout(7, 2));
		pHformat = NumberFormat.getNumberInstance();
		pHformat.setMaximumIntegerDigits(3);
		// Caps the shown fraction at three digits, so a value of 7.12345 displays as 7.123.
		pHformat.setMaximumFractionDigits(3);
		// At least one integer digit, so 0.5 shows as "0.5" rather than ".5".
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
			// Same digit limits as the pH format, but a separate instance, so the gate field is
			// unaffected by changes to pHformat.
			final NumberFormat format = NumberFormat.getNumberInstance();
			format.setMaximumIntegerDigits(3);
			format.setMaximumFractionDigits(3);
			format.setMinimumIntegerDigits(1);
			distributionGateField = new JFormattedTextField(format);
			distributionGateField.setValue(settings.getDistributionGate());
		}
		return distributionGateField;
	}
	private JFormattedTextField getMaxAcidicPkaField() {
		if (maxAcidicPkaField == null) {
			maxAcidicPkaField = new JFormattedTextField(NumberFormat.getNumberInstance());
			maxAcidicPkaField.setValue(settings.getAcidicpKaMax());
		}
		return maxAcidicPkaField;
	}
	private JFormattedTextField getMinBasicPkaField() {
		if (minBasicPkaField == null) {
			minBasicPkaField = new JFormattedTextField(NumberFormat.getNumberInstance());
			minBasicPkaField.setValue(settings.getBasicpKaMin());
		}
		return minBasicPkaField;
	}
	private JFormattedTextField getphStepField() {
		if (pHStepField == null) {
			pHStepField = new JFormattedTextField(pHformat);
			pHStepField.setValue(settings.getpHStep());
		}
		return pHStepField;
	}
	private JFormattedTextField getMaxpHField() {
		if (maxpHField == null) {
			maxpHField = new JFormattedTextField(pHformat);
			maxpHField.setValue(settings.getpHMax());
		}
		return maxpHField;
	}
	private JFormattedTextField getMinpHField() {
		if (minpHField == null) {
			minpHField = new JFormattedTextField(pHformat);
			minpHField.setValue(settings.getpHMin());
		}
		return minpHField;
	}
	private JFormattedTextField getIonCountField() {
		if (ionCountField == null) {
			// Integer format, so the ion count shows without a fraction.
			ionCountField = new JFormattedTextField(NumberFormat.getIntegerInstance());
			ionCountField.setValue(settings.getMaxIons());
		}
		return ionCountField;
	}
	/**
	 * Reads each field's text in the field's own format, the locale's, as the field shows it. Text
	 * that the format can't read leaves the field's last value, as when the field loses the focus.
	 */
	public void save() {
		settings.setAcidicpKaMax(value(getMaxAcidicPkaField()).doubleValue());
		settings.setBasicpKaMin(value(getMinBasicPkaField()).doubleValue());
		settings.setpHMax(value(getMaxpHField()).doubleValue());
		settings.setpHMin(value(getMinpHField()).doubleValue());
		settings.setpHStep(value(getphStepField()).doubleValue());
		settings.setDistributionGate(value(getDistributionGateField()).doubleValue());
		// The integer format reads a fractional entry such as "2.5" as its whole part.
		settings.setMaxIons(value(getIonCountField()).intValue());
	}
	/**
	 * A parsed value may be a Long or a Double depending on the text, so callers convert through
	 * doubleValue or intValue rather than casting to one type. If the text was never valid, the
	 * value is the one seeded from the settings.
	 */
	private static Number value(JFormattedTextField field) {
		try {
			field.commitEdit();
		} catch (ParseException e) {
			// the field keeps its last value
		}
		return (Number) field.getValue();
	}
}
