/*
 * Builds the pKa window's result view, settings view, calculator display and actions without a
 * screen, and checks what they show and store. Before each test, user.home is pointed at a
 * temporary folder and a fresh PKAPredictionSettings is built; the old value is put back
 * afterwards, so anything stored under the home stays in that folder. The result helper runs the
 * plugin with the settings' pH range and step. The find helper walks the Swing component tree, so
 * the tests reach tables, charts and text fields by type and by the order they are found.
 */
package beldetia.marvin.calculations;

import beldetia.calculations.ui.pka.PKAActions;
import beldetia.calculations.ui.pka.PKACalculatorDisplay;
import beldetia.calculations.ui.pka.PKACalculatorDisplay.PKAResult;
import beldetia.calculations.ui.pka.PKAPrediction;
import beldetia.calculations.ui.pka.PKAPredictionSettings;
import beldetia.calculations.ui.pka.PKASettingsView;
import beldetia.calculations.ui.pka.result.MSDescriptor;
import beldetia.calculations.ui.pka.result.MSDescriptorTableModel;
import beldetia.calculations.ui.pka.result.PKAChart;
import beldetia.calculations.ui.pka.result.PKAResultView;
import beldetia.chart.model.ChartEntry;
import beldetia.formats.MolImporter;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JFormattedTextField;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/**
 * The pKa window's pieces that run headless. It lives in the stand-in plugin's package: the window
 * is reached behind the licence check, with the plugin's work done by its own calculate().
 */
public class PKAWindowTest {

    /**
     * JUnit makes a new, empty folder for each test and deletes it after the test.
     */
    @Rule
    public TemporaryFolder home = new TemporaryFolder();
    /**
     * Holds the value that System.setProperty returned, which was the property's previous value,
     * so tearDown can restore it.
     */
    private String userHome;
    private PKAPredictionSettings settings;

    @Before
    public void setUp() {
        // The property is set before the settings are built, so settings saved and read back in a
        // test go to this test's folder.
        userHome = System.setProperty("user.home", home.getRoot().getPath());
        settings = new PKAPredictionSettings();
    }

    @After
    public void tearDown() {
        System.setProperty("user.home", userHome);
    }

    /** The plugin's work behind its licence check, set up as PKACalculator sets it up. */
    private PKAResult result(String smiles) throws Exception {
        pKaPlugin plugin = new pKaPlugin();
        // The pH range and step come from settings, so the result's rows follow any change a test
        // makes to them first.
        plugin.setpHLower(settings.getpHMin());
        plugin.setpHUpper(settings.getpHMax());
        plugin.setpHStep(settings.getpHStep());
        plugin.setMsCalc(true);
        plugin.setMolecule(MolImporter.parseSmiles(smiles));
        // calculate() runs only after every option and the molecule are set, and PKAResult is
        // built from the finished plugin.
        plugin.calculate();
        return new PKAResult(plugin);
    }

    /**
     * Searches depth-first in component order and adds each descendant that is an instance of type
     * to found. A match that is itself a Container is searched too. Index 0 is the first match
     * met, and the list the caller passed in is returned.
     */
    private static <T> List<T> find(Container c, Class<T> type, List<T> found) {
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) {
                found.add(type.cast(child));
            }
            if (child instanceof Container) {
                find((Container) child, type, found);
            }
        }
        return found;
    }

    @Test
    public void resultViewFillsChartTableAndStrip() throws Exception {
        PKAResultView view = new PKAResultView(settings);
        view.setContent(result("CC(O)=O"));
        List<JTable> tables = find(view, JTable.class, new ArrayList<>());
        // The first table found holds one row per pH and the second is the species strip; this
        // order comes from the view's layout.
        JTable info = tables.get(0), strip = tables.get(1);
        PKAChart chart = find(view, PKAChart.class, new ArrayList<>()).get(0);

        // With the default settings, row r is at pH r times 0.1 (rows 1 and 2 below give 0.1 to
        // 0.3), so 141 rows run from pH 0 to 14.
        assertEquals(141, info.getRowCount());
        assertEquals("%-2", info.getColumnName(2));
        int cross = 0;
        // Moves down from pH 0 while column 1 is above 50 and stops at the first row at or below
        // it. For this acid, that row is pH 4.80.
        while (Double.parseDouble((String) info.getValueAt(cross, 1)) > 50) {
            cross++;
        }
        assertEquals("4.80", info.getValueAt(cross, 0));
        // The strip's cells hold MSDescriptor objects. The descriptor in column 1 shares its
        // colour with chart entry 1, and chart entries 0 and 1 have different colours.
        MSDescriptorTableModel species = (MSDescriptorTableModel) strip.getModel();
        assertEquals(2, species.getColumnCount());
        assertEquals("%-1", species.getColumnName(0));
        List<ChartEntry> entries = chart.getChart().getEntries();
        assertEquals(2, entries.size());
        assertEquals(((MSDescriptor) species.getValueAt(0, 1)).getColor(), entries.get(1).getColor());
        assertNotEquals(entries.get(0).getColor(), entries.get(1).getColor());

        // rows 1-2 paint the band up to the next pH; a species adds its values to the chart
        info.setRowSelectionInterval(1, 2);
        assertEquals(0.1, chart.getSelectedInterval().getMin(), 1e-9);
        assertEquals(0.3, chart.getSelectedInterval().getMax(), 1e-9);
        // Selecting a strip column adds one chart entry, taking the count from 2 to 3, and
        // clearing the selection removes it. The same entries list shows both changes.
        strip.setColumnSelectionInterval(1, 1);
        assertEquals(3, entries.size());
        strip.clearSelection();
        assertEquals(2, entries.size());
    }

    @Test
    public void distributionGateAndLabelsOfResultIndexes() throws Exception {
        // 4-aminobenzoic acid: the neutral form and the zwitterion never pass 50 %
        settings.setDistributionGate(50);
        // The gate is set before the view is built and filled.
        PKAResultView view = new PKAResultView(settings);
        view.setContent(result("Nc1ccc(cc1)C(O)=O"));
        List<JTable> tables = find(view, JTable.class, new ArrayList<>());
        // Only species above the gate get strip columns, and labels keep each species' result
        // index instead of being renumbered: the first strip column is %-2 and info column 2 is
        // %-3.
        assertEquals(2, tables.get(1).getColumnCount());
        assertEquals("%-2", tables.get(1).getColumnName(0));
        assertEquals("%-3", tables.get(0).getColumnName(2));
        assertEquals(2, find(view, PKAChart.class, new ArrayList<>()).get(0).getChart().getEntries().size());
    }

    @Test
    public void selectionOfThePreviousResultIsDropped() throws Exception {
        PKAResultView view = new PKAResultView(settings);
        view.setContent(result("NCC(O)=O"));
        List<JTable> tables = find(view, JTable.class, new ArrayList<>());
        // Selects strip column 2, which this first result has.
        tables.get(1).setColumnSelectionInterval(2, 2);
        // Refilling with a result that has fewer columns must drop the old column-2 selection. The
        // chart then holds only its two entries, with no entry added for a species.
        view.setContent(result("CC(O)=O"));
        assertEquals(3, tables.get(0).getColumnCount());
        assertEquals(2, find(view, PKAChart.class, new ArrayList<>()).get(0).getChart().getEntries().size());
    }

    @Test
    public void failedCalculationIsNotDisplayed() throws Exception {
        List<PKAResult> shown = new ArrayList<>();
        // Records every result passed to displayResult, so an empty list means nothing was
        // displayed.
        PKAPrediction prediction = new PKAPrediction(null) {
            @Override
            public void displayResult(PKAResult result) {
                shown.add(result);
            }
        };
        // This local subclass exposes the inherited runMode field, which the polling loop reads.
        class Display extends PKACalculatorDisplay {
            Display() {
                super(null, prediction, settings);
            }

            boolean running() {
                return runMode;
            }
        }
        Display display = new Display();
        // Passes a molecule with a * atom, for which the calculation is expected to fail.
        display.start(MolImporter.parseSmiles("*CC(O)=O"));
        // Polls up to 50 times with 100 ms between checks, about 5 s, and stops as soon as runMode
        // turns false.
        for (int i = 0; i < 50 && display.running(); i++) {
            Thread.sleep(100);
        }
        // Waiting on an empty task on the event thread means anything queued there before it has
        // run before the assertion.
        SwingUtilities.invokeAndWait(() -> { });
        assertTrue(!display.running() && shown.isEmpty());
    }

    @Test
    public void settingsViewSavesAndSettingsAreStored() {
        settings.setpHStep(0.5);
        PKASettingsView view = new PKASettingsView(settings);
        // Fields are taken in the order they are found. As the assertions tie them: index 3 shows
        // the pH step, index 0 sets the maximum ion count, and index 6 sets the distribution gate.
        List<JFormattedTextField> fields = find(view, JFormattedTextField.class, new ArrayList<>());
        assertEquals("0.5", fields.get(3).getText());
        fields.get(0).setText("3");
        fields.get(6).setText("25");
        // view.save() copies the fields into settings, settings.save() stores them, and a new
        // PKAPredictionSettings must read the same values back.
        view.save();
        settings.save();
        PKAPredictionSettings stored = new PKAPredictionSettings();
        assertEquals(3, stored.getMaxIons());
        assertEquals(25, stored.getDistributionGate(), 0);
        assertEquals(0.5, stored.getpHStep(), 0);

        // a decimal-comma locale: the edited field and the others read in its notation
        Locale locale = Locale.getDefault();
        // Under this locale the view must read 12,5 as 12.5. The untouched step field, shown in
        // the same notation, must still save as 0.5.
        Locale.setDefault(Locale.GERMANY);
        try {
            PKASettingsView comma = new PKASettingsView(stored);
            find(comma, JFormattedTextField.class, new ArrayList<>()).get(6).setText("12,5");
            comma.save();
        } finally {
            // Restored in finally, so a failing save cannot leave the default locale changed for
            // later tests.
            Locale.setDefault(locale);
        }
        assertEquals(12.5, stored.getDistributionGate(), 0);
        assertEquals(0.5, stored.getpHStep(), 0);
    }

    @Test
    public void iconsOfBothSizes() {
        // A null first argument is enough here, because only the actions' icons are read.
        PKAActions actions = new PKAActions(null, settings);
        for (Action a : new Action[] {actions.getExit(), actions.getDisplaySettings()}) {
            assertEquals(16, ((Icon) a.getValue(Action.SMALL_ICON)).getIconWidth());
            assertEquals(24, ((Icon) a.getValue(Action.LARGE_ICON_KEY)).getIconWidth());
        }
    }
}
