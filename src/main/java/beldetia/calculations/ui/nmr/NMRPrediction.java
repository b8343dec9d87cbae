/*
 * Drives a window for NMR chemical shift prediction on a molecule taken from a sketch panel. It
 * checks the molecule and, for 1H with many heavy atoms, asks for confirmation before passing a
 * copy to the calculator display, which hands the finished spectrum back through displayResult to
 * the lazily built frame. A shared NMRPredictionSettings object is read by the result view, the
 * actions and the menus, and its change events keep the coupling copy action and the frequency
 * radio items in step. The menus, toolbar, file choosers and reference spectrum menu are each
 * created on first use, and the file actions write through the result view after an overwrite
 * prompt.
 */
package beldetia.calculations.ui.nmr;

import beldetia.calculations.ElementalAnalyser;
import beldetia.calculations.nmr.NMRSpectrum;
import beldetia.calculations.ui.InputDialog;
import beldetia.calculations.ui.nmr.report.ReportPageFormatAccessory;
import beldetia.calculations.ui.nmr.result.NMRChartColorPicker;
import beldetia.calculations.ui.nmr.result.NMRResultView;
import beldetia.calculations.ui.nmr.result.QuickHelp;
import beldetia.calculations.ui.nmr.solvents.SolventSelector;
import beldetia.calculator.CalculatorInputValidator;
import beldetia.edu.stanford.ejalbert.BrowserLauncher;
import beldetia.formats.MFileFormat;
import beldetia.formats.MFileFormatUtil;
import beldetia.marvin.common.swing.modules.MolFileFilter;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.struc.Molecule;

import com.lowagie.text.PageSize;
import com.lowagie.text.Rectangle;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.filechooser.FileFilter;

/**
 * Main class of the NMRPrediction GUI.
 */

public class NMRPrediction {

    /**
     * Result panel that holds the spectrum; most view, copy, zoom and export calls here go
     * straight to it.
     */
    private final NMRResultView nmrView;
    private JFileChooser fileChooser;
    private JFileChooser spectrumFileChooser;
    private JMenu unitMenu;
    /**
     * Created on the first getFrame call; until then exit and the file dialogs see null.
     */
    private JFrame nmrFrame;
    private static final String HELP_URL = "http://help.example/marvin/help/calculations/nmr.html";
    private final QuickHelp quickHelp = new QuickHelp();
    private JFileChooser pdfFileChooser;
    /**
     * Page size for PDF reports; starts at A4 and is replaced when the PDF chooser's accessory
     * fires a "pageSize" change.
     */
    private Rectangle reportPageSize = PageSize.A4;
    /**
     * Passed to the PDF export; changed only by the accessory's "keepView" event.
     */
    private boolean keepSettingsInReport = false;
    private final SketchPanel pane;
    private final NMRActions actions;
    private JToolBar mainToolBar;
    private JMenuItem referenceMenu;
    /**
     * Checks and runs predictions and calls displayResult with the outcome.
     */
    private final NMRCalculatorDisplay calculator; 
    /**
     * Shared settings; its property change events drive the listener set up in the constructor.
     */
    private final NMRPredictionSettings settings;
    /**
     * Built in getEditMenu and stays null until the Edit menu exists, which the settings listener
     * must allow for.
     */
    private Action couplingAction;
    /**
     * Built once so the settings listener and the Options menu work on the same items.
     */
    private JMenu frequencyMenu;

    
    /**
     * Heavy atom count above which a 1H prediction needs confirmation.
     */
    static final private int ATOM_COUNT_GATE = 300;

    /**
     * Wires the settings listener before the view and actions exist, so events only touch fields
     * created later once menus are built; the calculator gets the view's settings and this object
     * to report back to.
     */
    public NMRPrediction(final SketchPanel pan, final NMRSpectrum.Nucleus nuc) {
        pane = pan;
        settings = new NMRPredictionSettings();
        settings.setNucleus(nuc);
        settings.getPropertyChangeSupport().addPropertyChangeListener(
                new PropertyChangeListener() {
                    @Override
                    public void propertyChange(PropertyChangeEvent evt) {
                        if (evt.getPropertyName() != null && evt.getPropertyName().equals("coupling")) {
                            // Enables the copy-coupling action from the new boolean value of the
                            // "coupling" property. Before the Edit menu is built there is no action
                            // yet; the menu reads the setting when it builds it.
                            if (couplingAction != null) {
                                couplingAction.setEnabled((Boolean) evt.getNewValue());
                            }
                        } else if (evt.getPropertyName() == null || evt.getPropertyName().equals("frequency")) {
                            // Looks for the menu item whose position matches the current
                            // frequency; getFrequencyMenu builds the menu if needed, with one item
                            // per frequency in the same order.
                            double[] freqs = NMRSpectrum.getMeaningfulFrequencies();
                            for (int i = 0; i < freqs.length; i++) {
                                // Exact double equality, so a frequency not in the list selects
                                // nothing and leaves the previous radio item on.
                                if (settings.getFrequency() == freqs[i]) { 
                                    ((JMenuItem)getFrequencyMenu().getMenuComponent(i)).setSelected(true);
                                    // Stops at the first match; the button group clears the other
                                    // items.
                                    return;
                                }
                            }
                        }
                    }
                });
        nmrView = new NMRResultView(settings);
        
        // Requests from the view to refresh the molecule rerun the prediction on the current
        // sketch.
        nmrView.addPropertyChangeListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {                
                if (evt.getPropertyName().equals("moleculeUpdatePropertyKey")) {
                    updateMolecule();
                }
            }
        });
        // Actions need both this object, to call back into it, and the settings.
        actions = new NMRActions(this, settings);
        
        calculator = new NMRCalculatorDisplay(pane, nmrView.getSettings(), this); 
    }
    
    /**
     * Predicts on a copy of the sketch's molecule, so later edits in the sketch do not change the
     * running input.
     */
    public void updateMolecule() {
        predict(pane.getMol().cloneMoleculeWithDocument());
    }
    
    /**
     * Runs the input check first, then the size gate, and only then starts the calculator on
     * another copy of the molecule.
     */
    public void predict(final Molecule mol) {        
        // A null or empty error list means the molecule can be predicted.
        final List<CalculatorInputValidator.CalculatorError> errors = calculator.check(mol);
        if (errors != null && !errors.isEmpty()) {
            JOptionPane.showMessageDialog(pane, generateErrorText(errors),
                    "Prediction Error", JOptionPane.ERROR_MESSAGE);
            // No calculation starts on this path, so view updating is switched back on here.
            nmrView.setUpdateEnabled(true);
        } else {
            // Starts as OK so that 13C and small molecules skip the dialog and go straight to
            // prediction.
            int result = JOptionPane.OK_OPTION;
            ElementalAnalyser ea = new ElementalAnalyser();
            ea.setMolecule(mol);
            // Heavy atoms are all atoms minus hydrogens (atomic number 1). Example: 350 atoms with
            // 40 hydrogens gives 310, above 300, so a 1H run asks first; 13C never asks.
            if (settings.getNucleus() == NMRSpectrum.Nucleus.H1 && ea.atomCount() - ea.atomCount(1) > ATOM_COUNT_GATE) {
                // Let's do some warnings for the users        
                result = JOptionPane.showConfirmDialog(pane,
                        "The number of heavy atoms in the molecule is above " + ATOM_COUNT_GATE + ". Depending on the speed of your computer,"
                                + "\nthe prediction and the user interface might be slow.\nDo you really want to predict?", "Warning",
                        JOptionPane.OK_CANCEL_OPTION);
            }        
            // Cancel or closing the dialog gives a value other than OK, which leaves the
            // calculation unstarted.
            if (result == JOptionPane.OK_OPTION) {
                calculator.start(mol.cloneMoleculeWithDocument(), settings.getNucleus());
            } else {
                // Same as the error path: no calculation is pending, so updates are re-enabled.
                nmrView.setUpdateEnabled(true);
            }
        }
    }
    
    /**
     * Builds an HTML message, which Swing renders in the dialog, with the nucleus name in
     * superscript and each error as one list item.
     */
    private String generateErrorText(final List<CalculatorInputValidator.CalculatorError> errors) {
        final StringBuilder b = new StringBuilder("<html>");
        // Any nucleus other than C13 is labelled 1H.
        b.append(settings.getNucleus() == NMRSpectrum.Nucleus.C13 ? "<sup>13</sup>C" : "<sup>1</sup>H");
        b.append(" NMR prediction is not available for the given molecule.<br/>");
        b.append("Error list:<br/><ul>");
        for (final CalculatorInputValidator.CalculatorError error: errors) {
            b.append("<li>");
            b.append(error.getMessage());
            b.append("</li>");
        }
        b.append("</ul></html>");
        return b.toString();
    }

    /**
     * Shows the new spectrum and makes the frame visible, creating it on the first result.
     */
    void displayResult(final NMRSpectrum result) {
        nmrView.setSpectrum(result, true);        
        getFrame().setVisible(true);
    }

    /**
     * Builds the frame once; the title uses "C" for 13C and "H" otherwise, e.g. "HNMR Prediction".
     */
    private JFrame getFrame() {
        if (nmrFrame == null) {
            nmrFrame = new JFrame((NMRSpectrum.Nucleus.C13.equals(nmrView.getNucleusType()) ? "C" : "H") + "NMR Prediction");
            nmrFrame.setSize(1024, 768);
            nmrFrame.setMinimumSize(new Dimension(800, 600));
            nmrFrame.setLayout(new BorderLayout());
            nmrFrame.setJMenuBar(getMenuBar());
            nmrFrame.setIconImage(new ImageIcon(NMRPrediction.class.getResource("/beldetia/icons/marvin/calculations/nmr/nmr_16.png")).getImage());
            nmrFrame.add(nmrView, BorderLayout.CENTER);
            nmrFrame.add(getMainToolbar(), BorderLayout.NORTH);
            // Settings are saved when the user closes the window; hiding it through exit does not
            // trigger this listener.
            nmrFrame.addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosing(WindowEvent e) {
                    settings.save();
                }                                
            });
        }
        return nmrFrame;
    }

    /**
     * Menu order is File, Edit, Options, View, Help.
     */
    private JMenuBar getMenuBar() {
        
        final JMenuBar result = new JMenuBar();
        result.add(getFileMenu());
        result.add(getEditMenu());
        result.add(getOptionsMenu());
        result.add(getViewMenu());
        result.add(getHelpMenu());
        return result;
    }

    /**
     * Each copy item sends a different part of the result view to the clipboard.
     */
    private JMenu getEditMenu() {
        final JMenu result = new JMenu("Edit");
        result.setMnemonic('e');
        final Action spectrumAction = new AbstractAction("Copy Spectrum") {
            @Override
            public void actionPerformed(final ActionEvent e) {
                nmrView.copyToClipBoard(NMRResultView.ComponentType.SPECTRUM);
            }
        };
        spectrumAction.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_S);
        final Action guideAction = new AbstractAction("Copy Spectrum Preview") {
            @Override
            public void actionPerformed(final ActionEvent e) {
                nmrView.copyToClipBoard(NMRResultView.ComponentType.GUIDE);
            }
        };
        guideAction.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_G);
        final Action moleculeAction = new AbstractAction("Copy Molecule") {
            @Override
            public void actionPerformed(final ActionEvent e) {
                nmrView.copyToClipBoard(NMRResultView.ComponentType.MOLECULE);
            }
        };
        moleculeAction.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_M);
        final Action multipletAction = new AbstractAction("Copy Multiplet Table") {
            @Override
            public void actionPerformed(final ActionEvent e) {
                nmrView.copyToClipBoard(NMRResultView.ComponentType.MULTIPLET);
            }
        };
        multipletAction.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_U);
        final Action atomAction = new AbstractAction("Copy Atom Table") {
            @Override
            public void actionPerformed(final ActionEvent e) {
                nmrView.copyToClipBoard(NMRResultView.ComponentType.ATOMINFO);
            }
        };
        atomAction.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_A);
        
        // Kept in a field so the settings listener can enable or disable it later.
        couplingAction = new AbstractAction("Copy Coupling Table") {
            @Override
            public void actionPerformed(final ActionEvent e) {
                nmrView.copyToClipBoard(NMRResultView.ComponentType.COUPLINGINFO);
            }
        };
        couplingAction.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_C);
                
        // Starts enabled only for 1H with coupling turned on; later changes come from the
        // "coupling" property event.
        couplingAction.setEnabled(settings.isCouplingNeeded() && settings.getNucleus() == NMRSpectrum.Nucleus.H1);
        
        result.add(new JMenuItem(spectrumAction));
        result.add(new JMenuItem(guideAction));
        result.add(new JMenuItem(moleculeAction));
        result.add(new JMenuItem(multipletAction));
        result.add(new JMenuItem(atomAction));
        result.add(new JMenuItem(couplingAction));
        result.addSeparator();
        result.add(actions.getReloadMolecule());
        return result;
    }

    private JMenu getHelpMenu() {
        final JMenu result = new JMenu("Help");
        result.setMnemonic('h');
        result.add(actions.getShowQuickHelpInMenu());
        result.add(actions.getShowHelp());
        return result;
    }

    /**
     * Coupling and implicit-H switches only appear for 1H, followed by their own separator.
     */
    private JMenu getOptionsMenu() {
        final JMenu result = new JMenu("Options");
        result.setMnemonic('o');

        if (NMRSpectrum.Nucleus.H1 == nmrView.getNucleusType()) {
            final Action switchCoupling = actions.getSwitchCoupling();
            result.add(new JCheckBoxMenuItem(switchCoupling));

            final Action switchImplicitHMode = actions.getSwitchImplicitHMode();
            result.add(new JCheckBoxMenuItem(switchImplicitHMode));
            
            result.addSeparator();
        }
        result.add(getFrequencyMenu());
        result.addSeparator();
        result.add(actions.getDisplaySolventSelector());
        result.addSeparator();
        result.add(actions.getRestoreDefaultSettings());
        return result;
    }

    /**
     * The integral toggle matches the nucleus; any other nucleus gets no integral item.
     */
    private JMenu getViewMenu() {
        final JMenu result = new JMenu("View");
        result.setMnemonic('v');
        result.add(getRenderMenu());
        result.add(getDisplayInfromationMenu());
        result.add(getUnitMenu());
        result.addSeparator();
        if (settings.getNucleus() == NMRSpectrum.Nucleus.C13) {
            result.add(new JCheckBoxMenuItem(actions.getSwitch13CIntegralDisplay()));
        } else if (settings.getNucleus() == NMRSpectrum.Nucleus.H1) {
            result.add(new JCheckBoxMenuItem(actions.getSwitch1HIntegralDisplay()));
        }
        result.add(new JCheckBoxMenuItem(actions.getSwitchDisplayLegend()));
        result.addSeparator();
        // The reference spectrum menu starts disabled until a spectrum is imported.
        result.add(getReferenceMenu());
        result.addSeparator();
        result.add(actions.getConfigureColors());
        result.addSeparator();
        result.add(new JCheckBoxMenuItem(actions.getSwitchZoomFollowsSelection()));
        result.add(new JCheckBoxMenuItem(actions.getSwitchSelectIndividualMultiplet()));
        result.addSeparator();
        result.add(actions.getHorizontalZoomIn());
        result.add(actions.getHorizontalZoomOut());        
        result.add(actions.getVerticalZoomIn());
        result.add(actions.getVerticalZoomOut());        
        result.add(actions.getResetZoom());
        result.addSeparator();
        result.add(actions.getScaleUpReference());
        result.add(actions.getScaleDownReference());
        return result;
    }
    
    /**
     * Each item sets the frequency in the settings; the settings listener then keeps the selection
     * in step on other changes.
     */
    private JMenu getFrequencyMenu() {
        if (frequencyMenu == null) {
            final double[] freqs = NMRSpectrum.getMeaningfulFrequencies();
            frequencyMenu = new JMenu("NMR Prediction Frequency");
            frequencyMenu.setIcon(new ImageIcon(NMRPrediction.class.getResource("/beldetia/icons/marvin/calculations/nmr/nmr_hz_16.png")));

            final ButtonGroup itemGroup = new ButtonGroup();

            for (int i = 0; i < freqs.length; i++) {
                // Copied to a final local so the listener reads the frequency for its own item.
                final int index = i;
                final JRadioButtonMenuItem item = new JRadioButtonMenuItem(getFrequencyText(freqs[i]));
                item.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        // Selecting again by hand keeps the item on even if the settings do not
                        // fire an event for an unchanged value.
                        item.setSelected(true);
                        settings.setFrequency(freqs[index]);                
                    }
                });
                frequencyMenu.add(item);
                itemGroup.add(item);
                // The initial selection uses the same exact comparison as the listener.
                item.setSelected(settings.getFrequency() == freqs[i]);
            }
        }
        return frequencyMenu;
    }
    
    /**
     * For 13C the label is an HTML table row with a second column of the frequency divided by
     * four, e.g. 400.0 gives "400.0 MHz" and "[100.0 MHz]"; other nuclei get only "400.0 MHz".
     */
    private String getFrequencyText(final double frequency) {
        final StringBuilder result = new StringBuilder();
        if (settings.getNucleus() == NMRSpectrum.Nucleus.C13) {
            result.append("<html><tr><td width=100>");
        }
        result.append(frequency);
        result.append(" MHz");
        if (settings.getNucleus() == NMRSpectrum.Nucleus.C13) {
            result.append("</td><td>[");
            result.append(frequency / 4);
            result.append(" MHz]</td></tr></html>");
        }
        return result.toString();
    }

    /**
     * Hz and ppm items share a button group so only one unit is ticked; the menu is built once.
     */
    private JMenu getUnitMenu() {
        if (unitMenu == null) {
            unitMenu = new JMenu("Measurement Unit");
            final ButtonGroup itemGroup = new ButtonGroup();
            final JRadioButtonMenuItem hz = new JRadioButtonMenuItem(actions.getSetHzUnit());
            final JRadioButtonMenuItem ppm = new JRadioButtonMenuItem(actions.getSetPpmUnit());
            itemGroup.add(hz);
            itemGroup.add(ppm);

            unitMenu.add(hz);
            unitMenu.add(ppm);

        }
        return unitMenu;
    }

    /**
     * Realistic and peak display are exclusive through the button group; the toolbar has its own
     * group for the same actions.
     */
    private JMenu getRenderMenu() {
        final JMenu result = new JMenu("Spectrum Display");

        final ButtonGroup itemGroup = new ButtonGroup();

        final JRadioButtonMenuItem real = new JRadioButtonMenuItem(actions.getSwitchToRealisticDisplay());
        final JRadioButtonMenuItem peaks = new JRadioButtonMenuItem(actions.getSwitchToPeaksDisplay());

        result.add(real);
        result.add(peaks);

        itemGroup.add(real);
        itemGroup.add(peaks);

        return result;
    }

    /**
     * Exports come first, then JCAMP-DX import and removal, then exit.
     */
    private JMenu getFileMenu() {
        final JMenu result = new JMenu("File");
        result.setMnemonic('f');

        result.add(actions.getExportPDF());
        result.add(actions.getExportJCAMPDX());
        result.add(actions.getExportMolecule());
        
        result.addSeparator();
        
        result.add(actions.getImportJCAMPDX());
        result.add(actions.getRemoveImportedSpectrum());

        result.addSeparator();
        result.add(actions.getExit());
        return result;
    }

    /**
     * Shift, atom number and no-label modes form one exclusive group; the text orientation switch
     * sits below them.
     */
    private JMenu getDisplayInfromationMenu() {

        final JMenu result = new JMenu("Spectrum Labels");
        final ButtonGroup itemGroup = new ButtonGroup();
        final JRadioButtonMenuItem shiftItem = new JRadioButtonMenuItem(actions.getDisplayShifts());
        final JRadioButtonMenuItem numberItem = new JRadioButtonMenuItem(actions.getDisplayAtomNumbers());
        final JRadioButtonMenuItem noneItem = new JRadioButtonMenuItem(actions.getDisplayNone());

        result.add(shiftItem);
        result.add(numberItem);
        result.add(noneItem);
        itemGroup.add(shiftItem);
        itemGroup.add(numberItem);
        itemGroup.add(noneItem);
        result.addSeparator();
        result.add(actions.getSwitchTextOrientation());
        return result;
    }

    /**
     * Called only through getReferenceMenu, which keeps the one instance and its enabled state.
     */
    private JMenu getReferenceSpectrumMenu() {
        final JMenu result = new JMenu("Reference Spectrum");
        final ButtonGroup itemGroup = new ButtonGroup();
        final JRadioButtonMenuItem shiftItem = new JRadioButtonMenuItem(actions.getReferenceDisplayShifts());
        final JRadioButtonMenuItem noneItem = new JRadioButtonMenuItem(actions.getReferenceDisplayNone());

        result.add(shiftItem);
        result.add(noneItem);
        itemGroup.add(shiftItem);
        itemGroup.add(noneItem);
        return result;
    }

    /**
     * Offers SDF and MRV save formats and preselects an MRV filter.
     */
    private JFileChooser getMoleculeFileChooser() {
        if (fileChooser == null) {
            fileChooser = new JFileChooser();
            final FileFilter[] filters = createSaveFileFilters();
            FileFilter mrvFilter = null;
            for (final FileFilter filter: filters) {
                fileChooser.addChoosableFileFilter(filter);
                // If several descriptions contain "mrv", the last one in sorted order wins; if
                // none does, null is passed as the filter.
                if (filter.getDescription().contains("mrv")) {
                    mrvFilter = filter;
                }
            }
            fileChooser.setFileFilter(mrvFilter);
        }
        return fileChooser;
    }

    /**
     * One chooser serves both spectrum import and export, only the title changes.
     */
    private JFileChooser getSpectrumFileChooser() {
        if (spectrumFileChooser == null) {
            spectrumFileChooser = new JFileChooser();
            spectrumFileChooser.setFileFilter(new javax.swing.filechooser.FileFilter() {
                @Override
                public String getDescription() {
                    return "JCAMP-DX spectrum files (*.jdx)";
                }

                @Override
                public boolean accept(final File f) {
                    // Directories pass so the user can browse into them; files must end in ".jdx",
                    // case sensitive.
                    if (f.isDirectory()) {
                        return true;
                    }
                    final String filename = f.getName();
                    return filename.endsWith(".jdx");
                }
            });
        }
        return spectrumFileChooser;
    }
    
    /**
     * The chooser carries a page format accessory whose events set the page size and keep-view
     * flag used by exportPDF.
     */
    private JFileChooser getPDFFileChooser() {
        if (pdfFileChooser == null) {
            pdfFileChooser = new JFileChooser();
            pdfFileChooser.setFileFilter(new javax.swing.filechooser.FileFilter() {
                @Override
                public String getDescription() {
                    return "Portable Document Format files (*.pdf)";
                }

                @Override
                public boolean accept(final File f) {
                    if (f.isDirectory()) {
                        return true;
                    }
                    final String filename = f.getName();
                    return filename.endsWith(".pdf");
                }
            });
            // The accessory gets the chooser it belongs to and is attached as its side panel.
            final ReportPageFormatAccessory rpfa = new ReportPageFormatAccessory(pdfFileChooser);
            pdfFileChooser.setAccessory(rpfa);
            
            // Values chosen here persist in the fields across later PDF exports in this window.
            rpfa.addPropertyChangeListener(new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent evt) {
                    if (evt.getPropertyName().equals("pageSize")) {
                        reportPageSize = ((ReportPageFormatAccessory.PageInfo)(evt.getNewValue())).getSize();
                    }
                    if (evt.getPropertyName().equals("keepView")) {
                        keepSettingsInReport = (Boolean)(evt.getNewValue());
                    }
                }
            });
            
        }
        return pdfFileChooser;
    }

    /**
     * Static so other code can build the same filter list; SDF and MRV export formats are found
     * with the export, multiple and properties flags, wrapped in MolFileFilter and sorted by
     * description text.
     */
    public static final FileFilter[] createSaveFileFilters() {
        final MFileFormat[] formatSDF = MFileFormatUtil.findFormats("sdf", MFileFormat.F_EXPORT, MFileFormat.F_EXPORT | MFileFormat.F_MULTIPLE | MFileFormat.F_PROPERTIES);
        final MFileFormat[] formatMRV = MFileFormatUtil.findFormats("mrv", MFileFormat.F_EXPORT, MFileFormat.F_EXPORT | MFileFormat.F_MULTIPLE | MFileFormat.F_PROPERTIES);
        final List<FileFilter> filters = new ArrayList<FileFilter>();
        
        for (int i = 0; i < formatSDF.length; i++) {
            filters.add(new MolFileFilter(formatSDF[i]));
        }
        for (int i = 0; i < formatMRV.length; i++) {
            filters.add(new MolFileFilter(formatMRV[i]));
        }
                
        // Plain string order, so uppercase letters sort before lowercase ones.
        Collections.sort(filters, new Comparator<FileFilter>() {
            public int compare(FileFilter o1, FileFilter o2) {
                return o1.getDescription().compareTo(o2.getDescription());
            }
        });
        
        return filters.toArray(new FileFilter[filters.size()]);
    }

    public void showQuickHelp() {
        quickHelp.setVisible(true);
    }

    /**
     * Opens the help page in the system browser; a failure only prints the stack trace.
     */
    public void showHelp() {
        try {
            BrowserLauncher.openURL(HELP_URL);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Opens the color picker on the shared settings in a scrollable dialog owned by the frame.
     */
    public void showConfigureColors() {
        final NMRChartColorPicker picker = new NMRChartColorPicker(settings);
        InputDialog dialog = new InputDialog(new JScrollPane(picker));
        dialog.showDialog(getFrame(),"Chart color selector");
    }
    
    public void verticalZoomIn() {
        nmrView.verticalZoomIn();
    }
    
    public void verticalZoomOut() {
        nmrView.verticalZoomOut();
    }
    
    public void horizontalZoomIn() {
        nmrView.horizontalZoomIn();
    }
    
    public void horizontalZoomOut() {
        nmrView.horizontalZoomOut();
    }
    
    public void resetZoom() {
        nmrView.resetZoom();
    }

    /**
     * After removal the reference menu and scale actions are disabled again.
     */
    public void removeReferenceSpectrum() {
        nmrView.removeReferenceSpectrum();
        setReferenceLoaded(false);
    }

    /**
     * The dialog's parent is nmrFrame, which may still be null; Swing then centers it on the
     * screen.
     */
    public void importSpectrum() {
        getSpectrumFileChooser().setDialogTitle("Import spectrum");
        final int result = getSpectrumFileChooser().showOpenDialog(nmrFrame);
        if (result == JFileChooser.APPROVE_OPTION) {
            final File target = getSpectrumFileChooser().getSelectedFile();
            if (!target.exists()) {
                JOptionPane.showMessageDialog(nmrFrame, "The target file dose not exist!", "Import error", JOptionPane.WARNING_MESSAGE);
            } else {

                // The import's boolean result decides whether the reference menu and scaling
                // actions become available.
                setReferenceLoaded(nmrView.importJCAMP(target.getAbsolutePath()));
            }
        }

    }
    
    /**
     * Turns the reference spectrum menu and both reference scaling actions on or off together.
     */
    private void setReferenceLoaded(final boolean loaded) {
        getReferenceMenu().setEnabled(loaded);
        actions.getScaleDownReference().setEnabled(loaded);
        actions.getScaleUpReference().setEnabled(loaded);                
    }
    
    /**
     * Created disabled, since no reference spectrum exists at first.
     */
    private JMenuItem getReferenceMenu() {
        if (referenceMenu == null) {
            referenceMenu = getReferenceSpectrumMenu();
            referenceMenu.setEnabled(false);
        }
        return referenceMenu;
    }
    
    /**
     * Writes molecule and spectrum data in the format of the selected filter, adding its extension
     * when missing and asking before overwriting.
     */
    public void exportMolecule() {
        getMoleculeFileChooser().setDialogTitle("Export molecule and spectrum data");

        final int result = getMoleculeFileChooser().showSaveDialog(nmrFrame);

        if (result == JFileChooser.APPROVE_OPTION) {
            // A filter other than MolFileFilter, such as the chooser's all-files filter, makes the
            // export do nothing.
            final FileFilter filter = getMoleculeFileChooser().getFileFilter();
            if (filter instanceof MolFileFilter) {
                final MolFileFilter mfilter = (MolFileFilter) filter;
                final String fileName = getMoleculeFileChooser().getSelectedFile().getAbsolutePath();
                File file;
                final String ext = mfilter.getExtension();
                // Only checks that ".ext" occurs somewhere in the path: "shift" becomes
                // "shift.mrv", while "shift.mrv.old" is kept as is.
                if (fileName.lastIndexOf("." + ext) == -1) {
                    file = new File(fileName + "." + ext);
                } else {
                    file = getMoleculeFileChooser().getSelectedFile();
                }
                boolean save = true;
                // Declining or closing the prompt cancels the write.
                if (file.exists()) {
                    final int action = JOptionPane.showConfirmDialog(nmrFrame, "The target file exists already! Do you want to override?", "Export error", JOptionPane.YES_NO_OPTION);
                    if (action != JOptionPane.YES_OPTION) {
                        save = false;
                    }
                }
                if (save) {
                    nmrView.export(file.getAbsolutePath(), ext, "NMR Spectrum");
                }
            }
        }
    }    

    /**
     * Saves the spectrum as JCAMP-DX, adding ".jdx" when the path lacks it, e.g. "data.txt"
     * becomes "data.txt.jdx".
     */
    public void exportSpectrum() {
        getSpectrumFileChooser().setDialogTitle("Export spectrum");
        final int result = getSpectrumFileChooser().showSaveDialog(nmrFrame);
        if (result == JFileChooser.APPROVE_OPTION) {            
            String path = getSpectrumFileChooser().getSelectedFile().getAbsolutePath();            
            if (!path.endsWith(".jdx")) {
                path = path.concat(".jdx");
            }
            final File target = new File(path);
            boolean save =  true;
            if (target.exists()) {
                final int action = JOptionPane.showConfirmDialog(nmrFrame, "The target file exists already! Do you want to override?", "Export error", JOptionPane.YES_NO_OPTION);
                if (action != JOptionPane.YES_OPTION) {
                    save = false;
                }
            }
            if (save) {                
                nmrView.exportJCAMP(target.getAbsolutePath());                    
            }
        }
    }
    
    /**
     * Same save flow for PDF; the page size and keep-view flag come from the accessory's last
     * events, or A4 and false if it never fired.
     */
    public void exportPDF() {
        getPDFFileChooser().setDialogTitle("Export prediction");
        final int result = getPDFFileChooser().showSaveDialog(nmrFrame);
        if (result == JFileChooser.APPROVE_OPTION) {
            
            String path = getPDFFileChooser().getSelectedFile().getAbsolutePath();

            if (!path.endsWith(".pdf")) {
                path = path.concat(".pdf");
            }
            final File target = new File(path);
            boolean save =  true;
            if (target.exists()) {
                final int action = JOptionPane.showConfirmDialog(nmrFrame, "The target file exists already! Do you want to override?", "Export error", JOptionPane.YES_NO_OPTION);
                if (action != JOptionPane.YES_OPTION) {
                    save = false;
                }
            }
            if (save) {                
                nmrView.exportPDF(target.getAbsolutePath(), reportPageSize, keepSettingsInReport);
            }
        }
    }

    /**
     * Only hides the frame; it is not disposed and is shown again by the next displayResult.
     */
    public void exit() {
        nmrFrame.setVisible(false);
    }
    
    /**
     * Built once, with exclusive groups for display mode, label mode and unit; setHideActionText
     * leaves icons only.
     */
    private JToolBar getMainToolbar() {
        if (mainToolBar == null) {
            mainToolBar = new JToolBar();
            mainToolBar.setRollover(true);
            mainToolBar.add(actions.getExportPDF());
            mainToolBar.addSeparator();
            JToggleButton realistic = new JToggleButton(actions.getSwitchToRealisticDisplay());
            realistic.setHideActionText(true);
            JToggleButton peaks = new JToggleButton(actions.getSwitchToPeaksDisplay());
            peaks.setHideActionText(true);
            mainToolBar.add(realistic);
            mainToolBar.add(peaks);
            mainToolBar.addSeparator();
            ButtonGroup group = new ButtonGroup();
            group.add(realistic);
            group.add(peaks);
            JToggleButton shifts = new JToggleButton(actions.getDisplayShifts());
            shifts.setHideActionText(true);
            JToggleButton indexes = new JToggleButton(actions.getDisplayAtomNumbers());
            indexes.setHideActionText(true);
            JToggleButton none = new JToggleButton(actions.getDisplayNone());
            none.setHideActionText(true);
            // A new group is made for each exclusive set so buttons from different sets do not
            // deselect each other.
            group = new ButtonGroup();
            group.add(shifts);
            group.add(indexes);
            group.add(none);
            mainToolBar.add(shifts);
            mainToolBar.add(indexes);
            mainToolBar.add(none);
            mainToolBar.addSeparator();
            // Set per nucleus; the 1H branch also adds the coupling toggle before the integral
            // button.
            JToggleButton integral = null;
            if (settings.getNucleus() == NMRSpectrum.Nucleus.C13) {
                integral = new JToggleButton(actions.getSwitch13CIntegralDisplay());
            } else if (settings.getNucleus() == NMRSpectrum.Nucleus.H1) {
                JToggleButton coupling = new JToggleButton(actions.getSwitchCoupling());
                coupling.setHideActionText(true);
                mainToolBar.add(coupling);
                integral = new JToggleButton(actions.getSwitch1HIntegralDisplay());            
            }
            integral.setHideActionText(true);
            mainToolBar.add(integral);
            mainToolBar.addSeparator();
            JToggleButton ppm = new JToggleButton(actions.getSetPpmUnit());
            ppm.setHideActionText(true);
            JToggleButton hz = new JToggleButton(actions.getSetHzUnit());
            hz.setHideActionText(true);
            mainToolBar.add(ppm);
            mainToolBar.add(hz);
            group = new ButtonGroup();
            group.add(ppm);
            group.add(hz);
            mainToolBar.addSeparator();
            JToggleButton follows = new JToggleButton(actions.getSwitchZoomFollowsSelection());
            follows.setHideActionText(true);
            mainToolBar.add(follows);
            JToggleButton individual = new JToggleButton(actions.getSwitchSelectIndividualMultiplet());
            individual.setHideActionText(true);
            mainToolBar.add(individual);
            mainToolBar.addSeparator();
            mainToolBar.add(actions.getHorizontalZoomIn());
            mainToolBar.add(actions.getHorizontalZoomOut());
            mainToolBar.add(actions.getVerticalZoomIn());
            mainToolBar.add(actions.getVerticalZoomOut());
            mainToolBar.add(actions.getResetZoom());
            mainToolBar.addSeparator();
            mainToolBar.add(actions.getScaleUpReference());
            mainToolBar.add(actions.getScaleDownReference());
            // Glue pushes the quick help button to the right end of the toolbar.
            mainToolBar.add(Box.createHorizontalGlue());
            mainToolBar.add(actions.getShowQuickHelpInToolbar());
        }

        return mainToolBar;
    }

    public void scaleDownReference() {
        nmrView.scaleDownReference();
    }

    public void scaleUpReference() {
        nmrView.scaleUpReference();
    }

    /**
     * Preselects the view's current solvents when it has any, and applies the choice only when the
     * dialog returns OK.
     */
    public void displaySolventSelector() {
        SolventSelector selector = new SolventSelector();
        if (nmrView.getSolvents() != null) {
            selector.setSelectedSolvents(nmrView.getSolvents());
        }
        InputDialog dialog = new InputDialog(new JScrollPane(selector.getComponent()));
        if (JOptionPane.OK_OPTION == dialog.showDialog(getFrame(), "Select solvents of NMR Prediction")) {
            nmrView.setSolvents(selector.getSelectedSolvents());
        }
    }

    /**
     * Resets the shared settings; listeners on them update the menus and the view.
     */
    public void restoreDefaultSettings() {
        settings.restoreDefaultSettings();
    }
}
