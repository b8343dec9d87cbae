package beldetia.calculations.ui.nmr;

import beldetia.calculations.nmr.NMRCalculator;
import beldetia.calculations.nmr.NMRSpectrum;
import beldetia.calculations.nmr.NMRSpectrum.Nucleus;
import beldetia.calculator.CalculatorInputValidator.CalculatorError;
import beldetia.license.LicenseException;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.struc.Molecule;

import java.awt.BorderLayout;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Runs NMR predictions for a prediction window: each on a worker thread, with a progress dialog
 * (shown if the run takes longer than half a second) whose Cancel button stops it. A run that
 * ends with a spectrum shows it in the window; a licence or input error is shown in a message.
 */
public class NMRCalculatorDisplay {

    private static final int DIALOG_DELAY = 500;

    private final SketchPanel sketch;
    private final NMRPredictionSettings settings;
    private final NMRPrediction prediction;
    /** True once a spectrum has been shown, so the window exists. */
    private boolean displayed;

    public NMRCalculatorDisplay(SketchPanel sketch, NMRPredictionSettings settings, NMRPrediction prediction) {
        this.sketch = sketch;
        this.settings = settings;
        this.prediction = prediction;
    }

    public List<CalculatorError> check(Molecule molecule) {
        return createCalculator(settings.getNucleus()).check(molecule);
    }

    /** Returns a new calculator from the settings as they are now, so each run follows their changes. */
    NMRCalculator createCalculator(Nucleus nucleus) {
        // The frequency menu lists the spectrometer's (proton) frequency and, for 13C, the carbon
        // frequency beside it, a quarter of it; a 13C spectrum is predicted at that quarter.
        return new NMRCalculator.Builder().setNucleus(nucleus).setUnit(settings.getUnit())
            .setCoupled(nucleus == Nucleus.H1 && settings.isCouplingNeeded())
            .setFrequency(nucleus == Nucleus.C13 ? settings.getFrequency() / 4 : settings.getFrequency()).build();
    }

    /** Starts predicting the spectrum of the molecule; returns at once. Call on the event thread. */
    public void start(final Molecule molecule, final Nucleus nucleus) {
        final NMRCalculator calculator = createCalculator(nucleus);
        final JProgressBar bar = new JProgressBar(0, 100);
        bar.setIndeterminate(true);
        calculator.addPropertyChangeListener(e -> {
            if ("progress".equals(e.getPropertyName()) && (Float) e.getNewValue() > 0) {
                SwingUtilities.invokeLater(() -> {
                    bar.setIndeterminate(false);
                    bar.setValue(Math.round(100 * (Float) e.getNewValue()));
                });
            }
        });
        final JDialog dialog = new JDialog(SwingUtilities.getWindowAncestor(sketch), "NMR Prediction");
        final JPanel panel = new JPanel(new BorderLayout(0, 10));
        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        panel.add(bar, BorderLayout.CENTER);
        final JButton cancel = new JButton("Cancel");
        cancel.addActionListener(e -> calculator.cancel());
        panel.add(cancel, BorderLayout.SOUTH);
        dialog.setContentPane(panel);
        dialog.pack();
        dialog.setLocationRelativeTo(sketch);
        final Timer timer = new Timer(DIALOG_DELAY, e -> dialog.setVisible(true));
        timer.setRepeats(false);
        timer.start();
        new Thread(() -> calculate(calculator, molecule, timer, dialog), "NMR prediction").start();
    }

    private void calculate(NMRCalculator calculator, Molecule molecule, Timer timer, JDialog dialog) {
        NMRSpectrum result = null;
        String title = null;
        String error = null;
        try {
            result = calculator.calculate(molecule);
        } catch (LicenseException e) {
            title = "License error";
            error = e.getMessage();
        } catch (IllegalArgumentException e) {
            title = "Prediction error";
            error = e.getMessage();
        }
        final NMRSpectrum spectrum = result;
        final String messageTitle = title;
        final String message = error;
        SwingUtilities.invokeLater(() -> {
            timer.stop();
            dialog.dispose();
            if (message != null) {
                JOptionPane.showMessageDialog(sketch, message, messageTitle, JOptionPane.ERROR_MESSAGE);
            }
            if (spectrum != null) {
                displayed = true;
                prediction.displayResult(spectrum);
            } else if (displayed) {
                // After a cancel or an error the window keeps its spectrum and takes updates again.
                prediction.displayResult(null);
            }
        });
    }
}
