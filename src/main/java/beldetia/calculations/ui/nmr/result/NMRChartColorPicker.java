/*
 * Pairs a label with a button for each chart colour, the button painted in the colour the settings
 * hold. Each button reads through a getter and writes through a setter of the shared settings, so
 * a choice goes straight into them; the button is repainted only after that write.
 */
package beldetia.calculations.ui.nmr.result;

import beldetia.calculations.ui.nmr.NMRPredictionSettings;

import java.awt.Color;
import java.awt.GridLayout;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Buttons for the colours of the NMR chart; each shows its colour and writes the one chosen into
 * the settings.
 */
public class NMRChartColorPicker extends JPanel {

    private final NMRPredictionSettings settings;

    public NMRChartColorPicker(NMRPredictionSettings settings) {
        // Two columns, so each label and button added by add(String, Supplier, Consumer) form one
        // row, in the order of the calls below.
        super(new GridLayout(0, 2, 8, 4));
        this.settings = settings;
        add("Predicted spectrum", settings::getSpectrumColor, settings::setSpectrumColor);
        add("Integral", settings::getIntegralColor, settings::setIntegralColor);
        add("Reference spectrum", settings::getReferenceColor, settings::setReferenceColor);
        add("Highlight", settings::getHighlightColor, settings::setHighlightColor);
        add("Selection", settings::getSelectionColor, settings::setSelectionColor);
    }

    private void add(final String name, final Supplier<Color> color, final Consumer<Color> setter) {
        final JButton button = new JButton("   ");
        button.setBackground(color.get());
        button.addActionListener(e -> {
            // The dialog starts from the colour the settings hold now, not from the button's
            // background; on cancel it returns null and nothing changes.
            final Color chosen = JColorChooser.showDialog(this, name, color.get());
            if (chosen != null) {
                setter.accept(chosen);
                button.setBackground(chosen);
            }
        });
        add(new JLabel(name));
        add(button);
    }
}
