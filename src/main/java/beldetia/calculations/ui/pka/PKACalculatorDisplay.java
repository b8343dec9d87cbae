/*
 * Runs a pKa calculation off the event thread and shows a modal progress dialog only if the run is
 * still going after a delay. start clears the cancel flag, switches the controls to run mode and
 * launches two threads. One thread waits PROGRESS_CHECK_DELAY ms and then asks the EDT to show the
 * dialog. The other runs PKACalculator and queues an EDT task that leaves run mode, hides the
 * dialog and hands the result to PKAPrediction unless the run was canceled. The runMode and
 * canceled flags and the dialog built on demand are the state these threads share.
 */
package beldetia.calculations.ui.pka;

import beldetia.license.LicenseException;
import beldetia.marvin.calculations.pKaPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.struc.Molecule;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

public class PKACalculatorDisplay {

    private static final String DIALOG_TITLE = "pKa Prediction";

    // controls

    protected JPanel mainPanel = null;

    protected JProgressBar progressBar = null;

    protected JButton closeButton = null;

    /**
     * Created by getDialog and set back to null by hideDialog, so each shown dialog is a new
     * window, while the panel, bar and button are built once and reused.
     */
    protected ProgressDialog dialog = null;

    protected final SketchPanel sketch;

    /**
     * True from start until the result or license-error task reaches the EDT. It switches the
     * button between Cancel and Close and shows or hides the progress bar.
     */
    protected boolean runMode = true;

    /**
     * Volatile because start writes it on the caller's thread and dialog events write it on the
     * EDT, while the EDT tasks queued by both threads read it.
     */
    protected volatile boolean canceled = false;

    /**
     * Milliseconds the displayer waits. A run whose result task reaches the EDT first has already
     * cleared runMode, so no dialog appears.
     */
    protected static final int PROGRESS_CHECK_DELAY = 2000;

    protected static final int PROGRESS_CHECK_INTERVAL = 500;

    /**
     * Cached, so repeated start calls on this instance reuse one runnable.
     */
    protected Runnable dialogDisplayerRunnable = null;

	private final PKACalculator calculator;

	private final PKAPrediction prediction;

    public PKACalculatorDisplay(final SketchPanel parent,
    		final PKAPrediction prediction,
    		final PKAPredictionSettings settings) {
        this.sketch = parent;
        this.calculator = new PKACalculator(settings);
        this.prediction = prediction;
    }

    public synchronized void start(final Molecule molecule) {
        canceled = false;
        // Run mode is set before either thread starts, so the displayer's later check sees it true
        // unless the result has already arrived.
        setRunMode(true);
        new Thread(getDialogDisplayerRunnable()).start();
        // The two threads are not ordered against each other. Their EDT tasks, which read and
        // clear runMode, are ordered by the event queue.
        new Thread(getCalculatorRunnable(molecule)).start();
    }

    private Runnable getCalculatorRunnable(final Molecule molecule) {
        return new Runnable() {
            @Override
            public void run() {
                calculate(molecule);
            }
        };
    }

    protected void setRunMode(final boolean runMode) {
        this.runMode = runMode;
        getCloseButton().setText(runMode ? "Cancel" : "Close");
        getProgressBar().setVisible(runMode);
    }

    /**
     * Only hides the dialog. The calculation thread keeps running, and its result is dropped later
     * by the canceled check.
     */
    protected synchronized void stop() {
        hideDialog();
    }

    protected Runnable getDialogDisplayerRunnable() {
        if (dialogDisplayerRunnable == null) {
            dialogDisplayerRunnable = new Runnable() {
                @Override
                public void run() {
                    // The instance lock is held for the whole sleep, so a second start or a stop
                    // on this object blocks until the delay ends. An interrupt ends the wait early
                    // and the show check runs at once.
                    synchronized (PKACalculatorDisplay.this) {
                        try {
                            Thread.sleep(PROGRESS_CHECK_DELAY);
                        } catch (final InterruptedException e) {
                            // interruption just ends the wait
                        }
                    }
                    // After the delay a calculation still running shows the progress dialog, on the EDT.
                    SwingUtilities.invokeLater(() -> {
                        if (runMode && !canceled) {
                            getDialog().setVisible(true);
                        }
                    });
                }
            };
        }
        return dialogDisplayerRunnable;
    }

    /**
     * Does nothing when no dialog exists. Setting the field to null makes the next getDialog build
     * a new one.
     */
    protected void hideDialog() {
        if (dialog != null) {
            dialog.setVisible(false);
            dialog.dispose();
            dialog = null;
        }
    }

    protected String getDialogTitle() {
        return DIALOG_TITLE;
    }

    /**
     * The dialog's parent is the sketch's window.
     */
    protected JDialog getDialog() {
        if (dialog == null) {
            final Window ancestor = SwingUtilities.getWindowAncestor(sketch);
            dialog = new ProgressDialog(ancestor, getDialogTitle());

            dialog.setContentPane(getMainPanel());

            dialog.forcePack();
            dialog.setLocationRelativeTo(SwingUtilities.getWindowAncestor(sketch));
            // Modal, so the setVisible(true) call in the displayer's EDT task returns only once
            // the dialog is hidden. Other events, including the result task that hides it, still
            // dispatch meanwhile.
            dialog.setModal(true);

            dialog.addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosed(final WindowEvent e) {
                    // windowClosed fires once the dialog is disposed.
                    canceled = true;
                }
            });
        }
        return dialog;
    }

    protected JPanel getMainPanel() {
        if (mainPanel == null) {
            mainPanel = new JPanel();
            mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));

            mainPanel.add(getProgressBar());
            mainPanel.add(Box.createVerticalStrut(10));
            mainPanel.add(getCloseButton());

            mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        }

        return mainPanel;
    }

    protected JProgressBar getProgressBar() {
        if (progressBar == null) {
            progressBar = new JProgressBar(0, 100);
            progressBar.setValue(0);
            progressBar.setAlignmentX(Component.CENTER_ALIGNMENT);
            progressBar.setStringPainted(true);
        }
        return progressBar;
    }

    protected JButton getCloseButton() {
        if (closeButton == null) {
            closeButton = new JButton(
                    new AbstractAction() {
                        @Override
                        public void actionPerformed(final ActionEvent e) {

							// The button cancels only during a run; afterwards it just closes.
							if (runMode) {
                                canceled = true;
                            }
                            // stop disposes the dialog and sets it to null, so the following
                            // hideDialog finds no dialog and returns.
                            stop();
                            hideDialog();
                        }
                    }
            );

            closeButton.setAlignmentX(Component.CENTER_ALIGNMENT);
        }

        return closeButton;
    }

    public boolean isCanceled() {
        return canceled;
    }

    static class ProgressDialog extends JDialog {
        public ProgressDialog(final Window ancestor, final String dialogTitle) {
            super(ancestor);
            setTitle(dialogTitle);
        }

        public void forcePack() {
            super.pack();
        }
    }

	/**
	 * Copies the settings into a new plugin once, at construction. Because PKAPrediction builds a
	 * new display, and so a new calculator, for each predict call, every run uses the settings as
	 * they are at that moment.
	 */
	public static final class PKACalculator {
		private final pKaPlugin plugin;
		public PKACalculator(final PKAPredictionSettings settings) {
			this.plugin = new pKaPlugin();
			plugin.setMaxIons(settings.getMaxIons());
			plugin.setBasicpKaLowerLimit(settings.getBasicpKaMin());
			plugin.setAcidicpKaUpperLimit(settings.getAcidicpKaMax());
			plugin.setpHLower(settings.getpHMin());
			plugin.setpHUpper(settings.getpHMax());
			plugin.setpHStep(settings.getpHStep());
			plugin.setMsCalc(true);
			plugin.setModel(1);
		}
		/**
		 * On a PluginException the stack trace is printed and null is returned, which the caller
		 * treats as nothing to display.
		 */
		public PKAResult calculate(final Molecule molecule) {
			try {
				plugin.setMolecule(molecule);
				plugin.run();
				return new PKAResult(plugin);
			} catch (final PluginException e) {
				e.printStackTrace();
				return null;
			}
		}
	}

	/**
	 * Runs on the calculation thread and ends the run on the EDT: the dialog is hidden before the
	 * result is shown, and display is skipped when the run was canceled or failed (null result).
	 * Returns false only for a license error, which is reported in a message dialog over the
	 * sketch.
	 */
	private boolean calculate(final Molecule molecule) {
			try {
				final PKAResult result = calculator.calculate(molecule);
				// This EDT task ends run mode and hides the dialog whether or not the run was
				// canceled, so the controls are reset in every case that reaches it.
				SwingUtilities.invokeLater(() -> {
					setRunMode(false);
					hideDialog();
					if (!isCanceled() && result != null) {
						prediction.displayResult(result);
					}
				});
				return true;
			} catch (final LicenseException exception) {
				SwingUtilities.invokeLater(() -> setRunMode(false));
				JOptionPane.showMessageDialog(
						sketch,
						exception.getLocalizedMessage(),
						"License error",
						JOptionPane.ERROR_MESSAGE);
				return false;
			}
	}

	/**
	 * Each getter forwards to the plugin that ran, so the result stays tied to that plugin object
	 * and the state it holds after run.
	 */
	public static final class PKAResult {
		private final pKaPlugin plugin;

		public PKAResult(final pKaPlugin plugin) {
			this.plugin = plugin;
		}
		public double[] getpHs() {
			return plugin.getpHs();
		}
		public int getMsCount() {
			return plugin.getMsCount();
		}
		public Molecule getMsMolecule(final int i) {
			return plugin.getMsMolecule(i);
		}
		public boolean isInputMoleculeAromatized() {
			return plugin.isInputMoleculeAromatized();
		}
		public boolean isOverflowCalculation() {
			return plugin.isOverflowCalculation();
		}
		public double[][] getMsDistributions() {
			return plugin.getMsDistributions();
		}
		public int getMacroSpeciesCharge(final int index) {
			return plugin.getMacroSpeciesCharge(index);
		}
		public Molecule getCalcMolecule() {
			return plugin.getCalcMolecule();
		}
	}

}
