/*
 * Tests the Swing NMR prediction window: its actions and settings, and the calculators built from
 * those settings. It also covers the result view's tables, update requests and exports. The last
 * test checks that a new spectrum clears the chart's selection while solvent spectra stay on its
 * scale. The spectra are built by NMRCalculatorTest.ethanolH1, so no licensed prediction runs.
 * Private fields are reached through reflection, and user.home points at an empty temporary
 * directory for the whole class.
 */
package beldetia.calculations.ui.nmr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import beldetia.calculations.nmr.Multiplet;
import beldetia.calculations.nmr.NMRCalculatorTest;
import beldetia.calculations.nmr.NMRSpectrum;
import beldetia.calculations.nmr.NMRSpectrum.Nucleus;
import beldetia.calculations.nmr.NMRSpectrum.Unit;
import beldetia.calculations.ui.nmr.result.NMRChartComponent;
import beldetia.calculations.ui.nmr.result.NMRResultView;
import beldetia.calculations.ui.nmr.spectrum.NMRDataSource;
import beldetia.calculator.CalculatorInputValidator.CalculatorError;
import beldetia.chart.dataset.DataSetEntry;
import beldetia.chart.dataset.Interval;
import beldetia.chart.model.ChartEntry;
import beldetia.formats.MolImporter;
import beldetia.marvin.common.swing.modules.MolFileFilter;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.calculation.CNMRAction;
import beldetia.marvin.sketch.swing.actions.calculation.HNMRAction;

import com.lowagie.text.PageSize;

import java.beans.PropertyChangeEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.filechooser.FileFilter;

import org.junit.BeforeClass;
import org.junit.Test;

public class NMRPredictionTest {

    @BeforeClass
    public static void emptyHome() throws Exception {
        // Set before any test runs, so whatever the code reads or writes under the home starts
        // from a new empty directory.
        System.setProperty("user.home", Files.createTempDirectory("home").toString());
    }

    @Test
    public void windowPartsAndActionsFollowTheSettings() throws Exception {
        SketchPanel panel = new SketchPanel();
        panel.setMol(MolImporter.parseSmiles("CCO"));
        // The sketcher actions carry a 24-pixel large icon and a 16-pixel small one.
        assertEquals(24, ((Icon) new HNMRAction(panel).getValue(Action.LARGE_ICON_KEY)).getIconWidth());
        assertEquals(16, ((Icon) new CNMRAction().getValue(Action.SMALL_ICON)).getIconWidth());
        // built headless (G18), and a "coupling" event before the Edit menu exists (G5)
        NMRPrediction prediction = new NMRPrediction(panel, Nucleus.H1);
        // The window's settings are private; the tests hand this same object to the actions and
        // the display.
        Field field = NMRPrediction.class.getDeclaredField("settings");
        field.setAccessible(true);
        NMRPredictionSettings settings = (NMRPredictionSettings) field.get(prediction);
        // Coupling starts off so that the toggle below can be seen turning it on.
        settings.setCouplingNeeded(false);

        NMRActions actions = new NMRActions(prediction, settings);
        Action coupling = actions.getSwitchCoupling();
        assertEquals(false, coupling.getValue(Action.SELECTED_KEY));
        // actionPerformed with a null event flips both the setting and the action's selected
        // state.
        coupling.actionPerformed(null);
        assertTrue(settings.isCouplingNeeded());
        assertEquals(true, coupling.getValue(Action.SELECTED_KEY));
        actions.getSetHzUnit().actionPerformed(null);
        assertEquals(Unit.Hz, settings.getUnit());
        // Choosing Hz leaves the ppm action unselected.
        assertEquals(false, actions.getSetPpmUnit().getValue(Action.SELECTED_KEY));
        assertFalse(actions.getScaleUpReference().isEnabled());

        // a fresh calculator from the settings at each run (G7), 13C at a quarter of the frequency (G8)
        NMRCalculatorDisplay display = new NMRCalculatorDisplay(panel, settings, prediction);
        settings.setFrequency(400);
        // Each call builds a new calculator, so the frequency changed just before reaches it: 400
        // / 4 = 100 for 13C.
        assertEquals(100, display.createCalculator(Nucleus.C13).getFrequency(), 0);
        assertEquals(Unit.Hz, display.createCalculator(Nucleus.H1).getUnit());

        // the defaults restored
        List<PropertyChangeEvent> events = new ArrayList<>();
        settings.getPropertyChangeSupport().addPropertyChangeListener(events::add);
        settings.restoreDefaultSettings();
        // The first event after restoring carries a null property name, the Java Beans sign that
        // any property may have changed; the frequency is back at 500.
        assertEquals(null, events.get(0).getPropertyName());
        assertEquals(500, settings.getFrequency(), 0);
    }

    @Test
    public void resultViewFillsTablesAsksForUpdatesAndExports() throws Exception {
        NMRPredictionSettings settings = new NMRPredictionSettings();
        settings.setNucleus(Nucleus.H1);
        NMRResultView view = new NMRResultView(settings);
        List<String> events = new ArrayList<>();
        // Listens only for the view's molecule-update requests.
        view.addPropertyChangeListener("moleculeUpdatePropertyKey", e -> events.add(e.getPropertyName()));
        settings.setFrequency(600);
        // With no spectrum yet, the frequency change asks for nothing.
        assertTrue(events.isEmpty());
        NMRSpectrum spectrum = NMRCalculatorTest.ethanolH1(true);
        view.setSpectrum(spectrum, true);
        // Component 0 is a split pane whose left side is another split pane with the table tabs at
        // the bottom; tab 0 holds the multiplet table.
        JTabbedPane tables = (JTabbedPane) ((JSplitPane) ((JSplitPane) view.getComponent(0)).getLeftComponent()).getBottomComponent();
        JTable multiplets = (JTable) ((JScrollPane) tables.getComponentAt(0)).getViewport().getView();
        assertEquals(3, multiplets.getRowCount());
        // Rows follow the spectrum's multiplet order (CH3, OH, CH2) and column 1 holds the
        // multiplicity.
        assertEquals("t", multiplets.getValueAt(0, 1));
        assertEquals("q", multiplets.getValueAt(2, 1));
        // Column 3 lists atoms one-based, so CH3's hydrogens 3, 4 and 5 show as 4,5,6.
        assertEquals("4,5,6", multiplets.getValueAt(0, 3));
        // one request per new spectrum (G6); the hydrogen display asks for none
        settings.setImplicitH(true);
        settings.setFrequency(500);
        settings.setUnit(Unit.Hz);
        assertEquals(1, events.size());
        // A new spectrum, even null, lets the next settings change ask again.
        view.setSpectrum(null, true);
        settings.setCouplingNeeded(false);
        assertEquals(2, events.size());

        File dir = Files.createTempDirectory("nmr").toFile();
        String jdx = new File(dir, "s.jdx").getPath();
        view.exportJCAMP(jdx);
        // importJCAMP reports true for the file it just wrote.
        assertTrue(view.importJCAMP(jdx));
        view.exportPDF(new File(dir, "r.pdf").getPath(), PageSize.A4, false);
        // Reading the bytes as ISO-8859-1 maps every byte to a character, so the header check
        // works on binary PDF content.
        assertTrue(Files.readString(new File(dir, "r.pdf").toPath(), StandardCharsets.ISO_8859_1).startsWith("%PDF"));
        FileFilter[] filters = NMRPrediction.createSaveFileFilters();
        // Two save filters, sdf first and then mrv.
        assertEquals(2, filters.length);
        assertEquals("sdf", ((MolFileFilter) filters[0]).getExtension());
        assertEquals("mrv", ((MolFileFilter) filters[1]).getExtension());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void newSpectrumClearsTheSelectionAndSolventsKeepItsScale() throws Exception {
        NMRPredictionSettings settings = new NMRPredictionSettings();
        settings.setNucleus(Nucleus.H1);
        NMRResultView view = new NMRResultView(settings);
        NMRSpectrum spectrum = NMRCalculatorTest.ethanolH1(true);
        view.setSpectrum(spectrum, true);
        File dir = Files.createTempDirectory("nmr").toFile();
        // This export, made before any solvent is added, is compared with the one made after.
        view.exportJCAMP(new File(dir, "alone.jdx").getPath());
        Field chartField = NMRResultView.class.getDeclaredField("chart");
        chartField.setAccessible(true);
        NMRChartComponent chart = (NMRChartComponent) chartField.get(view);
        // Selects CH3 and highlights CH2, so the next spectrum can be seen clearing both.
        chart.select(spectrum.getMultiplets()[0]);
        chart.highlight(spectrum.getMultiplets()[2]);
        // a solvent as setSolvents keeps it, behind the licence check of its prediction
        Field solvents = NMRResultView.class.getDeclaredField("solventSpectra");
        solvents.setAccessible(true);
        // The solvent is the uncoupled ethanol moved 5 ppm up the scale, with lines five times
        // wider (1/100 against 1/500), then regenerated.
        NMRSpectrum solvent = NMRCalculatorTest.ethanolH1(false);
        for (Multiplet m : solvent.getMultiplets()) {
            m.setShift(m.getShift() + 5);
            m.setHalfWidth(1.0 / 100);
            m.generateMultiplet();
        }
        solvent.setName("solvent");
        ((List<NMRSpectrum>) solvents.get(view)).add(solvent);

        // Setting a new spectrum must reset the chart's selected and highlighted fields to null.
        view.setSpectrum(NMRCalculatorTest.ethanolH1(true), true);
        for (String name : new String[] {"selected", "highlighted"}) {
            Field field = NMRChartComponent.class.getDeclaredField(name);
            field.setAccessible(true);
            assertNull(field.get(chart));
        }
        // the solvent on the spectrum's scale and line width: its CH3 singlet (2) inside the range and
        // in view (not under the kept zoom of the spectrum alone), the integrals in H
        List<ChartEntry> entries = chart.getDisplayComponent().getChart().getEntries();
        double tallest = ((NMRDataSource) entries.get(0).getSource()).getSpectrum().getRangeMax();
        assertEquals(2, tallest, 0.05);
        assertTrue(chart.getDisplayComponent().getVisibleRange().contains(tallest));
        List<Double> integrals = new ArrayList<>();
        // Entry 3 yields integral labels over -1 to 11 ppm at step 0.01: 3, 1, 2 for the spectrum,
        // then the same for the solvent.
        for (DataSetEntry<?> e : entries.get(3).getSource().getDataSet(0.01, new Interval<>(-1.0, 11.0))) {
            integrals.add(Double.valueOf(e.getLabel()));
        }
        assertArrayEquals(new double[] {3, 1, 2, 3, 1, 2}, integrals.stream().mapToDouble(Double::doubleValue).toArray(), 0.1);
        view.exportJCAMP(new File(dir, "solvent.jdx").getPath());
        // The JCAMP export holds the spectrum alone: adding the solvent leaves the written text
        // unchanged.
        assertEquals(Files.readString(new File(dir, "alone.jdx").toPath()), Files.readString(new File(dir, "solvent.jdx").toPath()));

        // the view never zoomed: the whole new chart, here past the old one's 10.5 ppm, is shown, also
        // when the new spectrum's other scale (singlets) rescales the solvent's lines in the old chart
        NMRSpectrum far = NMRCalculatorTest.ethanolH1(false);
        Multiplet ch2 = far.getMultiplets()[2];
        // CH2 moves to 11.5 ppm, past the old domain end of 10.5, and the domain widens to 12 to
        // hold it.
        ch2.setShift(11.5);
        ch2.generateMultiplet();
        far.setDomainMax(12);
        view.setSpectrum(far, true);
        // The view shows the whole new domain, so the moved peak is visible.
        assertTrue(chart.getDisplayComponent().getVisibleDomain().contains(ch2.getShift()));
    }
}
