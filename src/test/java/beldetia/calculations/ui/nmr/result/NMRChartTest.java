/*
 * Tests the NMR spectrum data sources and the NMR chart component against the predicted ethanol 1H
 * spectrum from NMRCalculatorTest. The first test samples the spectrum, multiplet and integral
 * sources, then checks nearest-multiplet selection, integral scaling, integral labels and an empty
 * spectrum. The second drives the chart with synthetic mouse events and follows the property
 * change events it fires. It then checks that the zoom follows the selection and that the preview
 * stays in step, and that a reference spectrum adds chart entries that are removed again with it.
 * Before any test runs, user.home is pointed at a fresh temporary directory.
 */
package beldetia.calculations.ui.nmr.result;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import beldetia.calculations.nmr.MeasuredNMRSpectrum;
import beldetia.calculations.nmr.Multiplet;
import beldetia.calculations.nmr.NMRCalculatorTest;
import beldetia.calculations.nmr.NMRSpectrum;
import beldetia.calculations.nmr.io.NMRExporter;
import beldetia.calculations.ui.nmr.NMRPredictionSettings;
import beldetia.calculations.ui.nmr.spectrum.IntegralDatasource;
import beldetia.calculations.ui.nmr.spectrum.MultipletDataSource;
import beldetia.calculations.ui.nmr.spectrum.NMRDataSource;
import beldetia.calculations.ui.nmr.spectrum.SpectrumSelectionModel;
import beldetia.calculations.ui.nmr.spectrum.SpectrumUtility;
import beldetia.chart.dataset.DataSet;
import beldetia.chart.dataset.DataSetEntry;
import beldetia.chart.dataset.DifferenceDataSource;
import beldetia.chart.dataset.Interval;
import beldetia.chart.gui.ZoomableChartComponent;
import beldetia.chart.model.ChartEntry;

import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class NMRChartTest {

    @BeforeClass
    public static void emptyHome() throws Exception {
        // Runs once before the whole class, so both tests see an empty home directory rather than
        // the real one.
        System.setProperty("user.home", Files.createTempDirectory("home").toString());
    }

    private static double top(DataSet<?> data) {
        // Entries that carry a top use it and the others use their value, so the maximum is the
        // highest point drawn. getAsDouble throws on an empty data set, so callers must pass data
        // with entries.
        return data.stream().mapToDouble(e -> e.getTop() == null ? e.getValue() : e.getTop()).max().getAsDouble();
    }

    @Test
    public void dataSourcesKeepPeaksSelectNearestAndScaleTheIntegral() throws Exception {
        NMRSpectrum s = NMRCalculatorTest.ethanolH1(true);
        Multiplet[] ms = s.getMultiplets();
        Interval<Double> all = new Interval<>(-1.0, 11.0);
        // a step far wider than the lines still gives the tallest line at its exact place
        assertEquals(1.0, top(new NMRDataSource(s).getDataSet(0.37, all)), 1e-12);
        // The multiplet source is compared with the multiplet's own value at its second local
        // maximum, index 1, within 1e-9.
        assertEquals(ms[2].getValueAt(ms[2].getLocalMaximumPlaces()[1]), top(new MultipletDataSource(ms[2]).getDataSet(0.37, all)), 1e-9);
        // the nearest shift wins, even inside another multiplet's domain
        assertEquals(new Interval<>(ms[2].getDomainMin(), ms[2].getDomainMax()), new SpectrumSelectionModel(s).getSelection(3.0));
        // An interval overlapping only the quartet returns that very multiplet object, while one
        // from 5.0 to 6.0 touches none and gives null.
        assertSame(ms[2], SpectrumUtility.getMultipletAt(new Interval<>(3.6, 3.8), ms));
        assertEquals(null, SpectrumUtility.getMultipletAt(new Interval<>(5.0, 6.0), ms));
        // the largest step (CH3) spans 80% of the range, each step starting at 10%
        IntegralDatasource integral = new IntegralDatasource(s);
        // The CH3 step rises from 0.1 at its high-shift edge to 0.9 at its low-shift edge, which
        // is the full 0.8 span.
        assertEquals(0.1, integral.getValueAt(ms[0].getDomainMax()), 1e-9);
        assertEquals(0.9, integral.getValueAt(ms[0].getDomainMin()), 1e-9);
        // The CH2 quartet holds 2 of the 3 protons of CH3, so its step ends at 0.1 + 0.8 × 2/3 ≈
        // 0.633, with 0.01 of slack for the predicted shape.
        assertEquals(0.1 + 0.8 * 2 / 3, integral.getValueAt(ms[2].getDomainMin()), 0.01);
        // At 5.0 ppm no multiplet lies below, so the integral is exactly 0.
        assertEquals(0, integral.getValueAt(5.0), 0);
        List<String> labels = new ArrayList<>();
        for (DataSetEntry<?> e : SpectrumUtility.createIntegralInfoSource(new NMRDataSource(s), null, 0).getDataSet(0.01, all)) {
            labels.add(e.getLabel());
        }
        // The labels use two decimals and the first reads 3.00; together they sum to 6.00, the
        // proton count of ethanol.
        assertEquals(List.of("3.00", "0.98", "2.02"), labels);
        // G13: a spectrum with no multiplets has an empty integral
        NMRSpectrum empty = new NMRSpectrum(s.getMolecule(), NMRSpectrum.Nucleus.H1);
        empty.setMultiplets(new Multiplet[0]);
        // The domain maximum is set so the empty spectrum still has a domain to sample.
        empty.setDomainMax(10);
        assertTrue(new IntegralDatasource(empty).getDataSet(0.1, all).isEmpty());
    }

    @Test
    public void clicksSelectHoverHighlightsAndTheViewsFollow() throws Exception {
        NMRSpectrum s = NMRCalculatorTest.ethanolH1(true);
        Multiplet[] ms = s.getMultiplets();
        NMRPredictionSettings settings = new NMRPredictionSettings();
        settings.setNucleus(NMRSpectrum.Nucleus.H1);
        NMRChartComponent chart = new NMRChartComponent(settings);
        chart.setSource(s, ms);
        // G12: an image before any layout
        assertTrue(chart.getDisplay().getImage().getWidth(null) > 700);
        List<PropertyChangeEvent> events = new ArrayList<>();
        chart.addPropertyChangeListener(e -> events.add(e));
        ZoomableChartComponent display = chart.getDisplayComponent();
        // A move to 1.3 ppm, near the CH3 triplet, is what produces the highlight event for ms[0].
        display.dispatchEvent(new MouseEvent(display, MouseEvent.MOUSE_MOVED, 0, 0, display.getTransformer().getHorizontalPixel(1.3), 100, 0, false));
        int x = display.getTransformer().getHorizontalPixel(3.69);
        display.dispatchEvent(new MouseEvent(display, MouseEvent.MOUSE_CLICKED, 0, 0, x, 100, 1, false, MouseEvent.BUTTON1));
        // Location events come with every mouse move, so they are dropped to leave only the
        // highlight and then the selection.
        events.removeIf(e -> e.getPropertyName().equals(NMRChartComponent.PROPERTY_KEY_MOUSE_LOCATION));
        assertEquals(List.of("highlight", "selection"), List.of(events.get(0).getPropertyName(), events.get(1).getPropertyName()));
        assertSame(ms[0], events.get(0).getNewValue());
        assertSame(ms[2], events.get(1).getNewValue());
        // the zoom follows: a tenth of the whole domain about the quartet, in the preview too
        Interval<Double> shown = display.getVisibleDomain();
        // The whole domain runs from -0.5 to 10.5, 11 ppm wide, so a tenth of it is 1.1, centred
        // on the quartet.
        assertEquals(1.1, shown.getMax() - shown.getMin(), 1e-9);
        assertEquals((ms[2].getDomainMin() + ms[2].getDomainMax()) / 2, (shown.getMin() + shown.getMax()) / 2, 1e-9);
        assertEquals(shown, chart.getPreviewComponent().getDomain());
        // Setting an area in the preview moves the main display to the same domain.
        chart.getPreviewComponent().setArea(new Interval<>(1.0, 2.5), new Interval<>(0.0, 1.0));
        assertEquals(new Interval<>(1.0, 2.5), display.getVisibleDomain());
        chart.resetZoom();
        assertEquals(new Interval<>(-0.5, 10.5), chart.getPreviewComponent().getDomain());

        // a reference brings its curve, its peak labels and the difference fill
        chart.setReferenceSpectrum(MeasuredNMRSpectrum.read(new StringReader(NMRExporter.exportToJcampDX(NMRCalculatorTest.ethanolH1(false)))));
        List<ChartEntry> entries = display.getChart().getEntries();
        // There are 7 entries with the reference set and 4 without it, so the reference
        // contributes three.
        assertEquals(7, entries.size());
        assertTrue(entries.stream().anyMatch(e -> e.getSource() instanceof DifferenceDataSource));
        assertTrue(entries.stream().anyMatch(e -> "Reference spectrum".equals(e.getName())));
        settings.setRenderMode(DataSet.ValueType.LINEPEAKS);
        // Changing the render mode in the settings reaches the first entry's source, whose data
        // set now reports LINEPEAKS.
        assertEquals(DataSet.ValueType.LINEPEAKS, display.getChart().getEntries().get(0).getSource().getDataSet(0.1, new Interval<>(0.0, 5.0)).getValueType());
        chart.setReferenceSpectrum(null);
        assertEquals(4, display.getChart().getEntries().size());
    }
}
