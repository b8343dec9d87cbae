/*
 * Holds one predicted spectrum and shows it four ways: the molecule view, three read-only table
 * models filled from it, and the chart, which gets the spectrum merged with the lines of any
 * chosen solvents. setSpectrum and setSolvents may come in either order, since each rebuilds the
 * chart source from the stored spectrum and the stored solvent spectra. The copy and export
 * methods read the same table models and chart, so what they write matches what is shown. The flag
 * updateEnabled lets a run of settings changes ask for at most one prediction before the next
 * result arrives.
 */
package beldetia.calculations.ui.nmr.result;

import beldetia.calculations.nmr.MeasuredNMRSpectrum;
import beldetia.calculations.nmr.Multiplet;
import beldetia.calculations.nmr.MultipletComparator;
import beldetia.calculations.nmr.NMRSpectrum;
import beldetia.calculations.nmr.Shift;
import beldetia.calculations.nmr.io.NMRExporter;
import beldetia.calculations.ui.nmr.NMRPredictionSettings;
import beldetia.calculations.ui.nmr.solvents.NMRSolventDictionary;
import beldetia.chart.dataset.DataSourceFactory;
import beldetia.chart.dataset.Interval;
import beldetia.formats.MolExporter;
import beldetia.license.LicenseException;
import beldetia.marvin.modules.datatransfer.ClipboardHandler;
import beldetia.marvin.swing.moleculeview.MoleculeViewComponent;
import beldetia.struc.Molecule;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Font;
import com.lowagie.text.Image;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableModel;

/**
 * The result part of the NMR prediction window: the molecule, the tables of multiplets, atoms and
 * couplings, and the spectrum chart, with the mouse position below. Selecting a multiplet in the
 * chart or its table marks its atoms. A change of coupling, frequency or unit in the settings
 * (or of all settings) fires "moleculeUpdatePropertyKey" to ask for a new prediction; no further
 * one is asked for until the next spectrum is set or updates are enabled again.
 */
public class NMRResultView extends JPanel {

    /** The parts that can be copied. */
    public enum ComponentType {
        /**
         * SPECTRUM, GUIDE and MOLECULE are copied as images; the three table types are copied as
         * tab separated text.
         */
        SPECTRUM, GUIDE, MOLECULE, MULTIPLET, ATOMINFO, COUPLINGINFO
    }

    private final NMRPredictionSettings settings;
    private final NMRChartComponent chart;
    private final MoleculeViewComponent moleculeView = new MoleculeViewComponent();
    /**
     * Its rows are added in the order of spectrum.getMultiplets(), so a row index is also the
     * index of that multiplet in the spectrum.
     */
    private final DefaultTableModel multipletModel = new DefaultTableModel();
    private final DefaultTableModel atomModel = new DefaultTableModel();
    private final DefaultTableModel couplingModel = new DefaultTableModel();
    private final JTable multipletTable = table(multipletModel);
    /**
     * A space rather than an empty text, so the label keeps the height of one line before the
     * mouse first moves over the chart.
     */
    private final JLabel location = new JLabel(" ");
    /**
     * The last prediction without solvent lines; null until the first setSpectrum, and the
     * listeners below do nothing with the tables or the chart while it is null.
     */
    private NMRSpectrum spectrum;
    /**
     * The names whose solvent spectra could be predicted, in the same order as solventSpectra;
     * null until setSolvents is called.
     */
    private List<String> solvents;
    private final List<NMRSpectrum> solventSpectra = new ArrayList<>();
    /**
     * Cleared when a prediction is requested and set again by setSpectrum or setUpdateEnabled, so
     * further settings changes in between fire nothing.
     */
    private boolean updateEnabled = true;

    public NMRResultView(NMRPredictionSettings settings) {
        super(new BorderLayout());
        this.settings = settings;
        chart = new NMRChartComponent(settings);
        moleculeView.setAtomNumbersVisible(true);
        // Hydrogens are drawn only when the settings do not treat them as implicit; the listener
        // below keeps this in step.
        moleculeView.setHydrogensVisible(!settings.isImplicitH());
        final JTabbedPane tables = new JTabbedPane();
        tables.addTab("Multiplets", new JScrollPane(multipletTable));
        tables.addTab("Atoms", new JScrollPane(table(atomModel)));
        tables.addTab("Couplings", new JScrollPane(table(couplingModel)));
        final JSplitPane left = new JSplitPane(JSplitPane.VERTICAL_SPLIT, true, moleculeView, tables);
        // Gives half of any extra height to the molecule and half to the tables.
        left.setResizeWeight(0.5);
        add(new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, true, left, chart), BorderLayout.CENTER);
        add(location, BorderLayout.SOUTH);

        settings.getPropertyChangeSupport().addPropertyChangeListener(e -> {
            final String name = e.getPropertyName();
            // A null property name stands for a change of all properties, so it asks for a new
            // prediction as well; without a spectrum there is nothing to predict again.
            if ((name == null || name.equals("coupling") || name.equals("frequency") || name.equals("unit"))
                && updateEnabled && spectrum != null) {
                // Cleared before firing, so a listener that changes settings while handling the
                // event cannot trigger a second request.
                updateEnabled = false;
                firePropertyChange("moleculeUpdatePropertyKey", false, true);
            }
            if (name == null || name.equals("implicitH")) {
                moleculeView.setHydrogensVisible(!settings.isImplicitH());
            }
        });
        chart.addPropertyChangeListener(e -> {
            if (e.getPropertyName().equals(NMRChartComponent.PROPERTY_KEY_SELECTION)) {
                final Multiplet m = (Multiplet) e.getNewValue();
                moleculeView.setMarkedAtoms(m == null ? null : m.getAtomIndices());
                // A multiplet that is not one of the spectrum's own, such as a solvent line, gives
                // -1 and clears the table selection instead of selecting a wrong row.
                final int row = m == null ? -1 : Arrays.asList(spectrum.getMultiplets()).indexOf(m);
                if (row < 0) {
                    multipletTable.clearSelection();
                } else {
                    multipletTable.setRowSelectionInterval(row, row);
                }
            } else if (e.getPropertyName().equals(NMRChartComponent.PROPERTY_KEY_MOUSE_LOCATION)) {
                // The x value is written with the unit of the settings, the y value as the raw
                // intensity, both through the chart's shared formatter.
                final Point2D p = (Point2D) e.getNewValue();
                location.setText(DataSourceFactory.FORMATTER.format(p.getX()) + " " + settings.getUnit()
                    + "   intensity " + DataSourceFactory.FORMATTER.format(p.getY()));
            }
        });
        multipletTable.getSelectionModel().addListSelectionListener(e -> {
            final int row = multipletTable.getSelectedRow();
            // Intermediate events while the user drags the selection are skipped; the row is used
            // directly as the multiplet index because of the order fillTables keeps.
            if (!e.getValueIsAdjusting() && row >= 0 && spectrum != null) {
                chart.select(spectrum.getMultiplets()[row]);
            }
        });
    }

    /**
     * Each table is read-only and allows one selected row, which keeps the mapping from row to
     * multiplet to one multiplet at a time.
     */
    private static JTable table(DefaultTableModel model) {
        final JTable table = new JTable(model) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.setPreferredScrollableViewportSize(new Dimension(320, 200));
        return table;
    }

    public NMRPredictionSettings getSettings() {
        return settings;
    }

    public NMRSpectrum.Nucleus getNucleusType() {
        return settings.getNucleus();
    }

    public void setUpdateEnabled(boolean enabled) {
        updateEnabled = enabled;
    }

    /**
     * Shows a spectrum (null keeps the one shown) and takes updates again, with nothing selected or
     * highlighted. With keepSettings the chart keeps a zoom the user made (a visible area other than
     * the whole chart), unless the unit changed, no line of the new spectrum is in the visible domain
     * or its tallest line (solvents included) passes the visible top.
     */
    public void setSpectrum(NMRSpectrum result, boolean keepSettings) {
        updateEnabled = true;
        if (result == null) {
            return;
        }
        // Read before spectrum is replaced; it is false for the first spectrum, so the first chart
        // never keeps a zoom.
        final boolean sameUnit = spectrum != null && spectrum.getUnit() == result.getUnit();
        spectrum = result;
        moleculeView.setMolecule(result.getMolecule());
        fillTables();
        chart.select(null);
        chart.highlight(null);
        // The visible area is read before the new source is set, since setSource may replace it.
        final Interval<Double> domain = chart.getDisplayComponent().getVisibleDomain();
        final Interval<Double> range = chart.getDisplayComponent().getVisibleRange();
        // A null visible domain, or a visible area equal to the whole chart's domain and range,
        // counts as not zoomed.
        final boolean zoomed = domain != null && !(domain.equals(chart.getDisplayComponent().getChart().getDomain())
            && range.equals(chart.getDisplayComponent().getChart().getRange()));
        // only now: withSolvents rescales the solvent lines the old chart shares, which moves its range
        final NMRSpectrum shown = withSolvents(result);
        // All three tests must hold to keep the zoom: for example, a view of 1.0 to 2.0 ppm is
        // kept if some line of the new spectrum lies in it and the tallest shown value fits below
        // the visible top.
        final boolean inView = zoomed && Arrays.stream(result.getLocalMaximumPlaces()).anyMatch(domain::contains)
            && shown.getRangeMax() <= range.getMax();
        chart.setSource(shown, result.getMultiplets(), keepSettings && sameUnit && inView);
    }

    /**
     * setDataVector with no rows and new column names empties each model first, so rows of an
     * earlier spectrum never remain.
     */
    private void fillTables() {
        final String unit = " [" + spectrum.getUnit() + "]";
        multipletModel.setDataVector(new Object[0][], new Object[] {"Shift" + unit, "Multiplicity", "Nuclei", "Atoms"});
        for (Multiplet m : spectrum.getMultiplets()) {
            final int lines = m.getLocalMaximumPlaces().length;
            // One to four lines give s, d, t or q, more give m; for example three local maxima
            // take substring(2, 3), which is "t".
            multipletModel.addRow(new Object[] {format(m.getShift()), lines <= 4 ? "sdtq".substring(lines - 1, lines) : "m",
                m.getAtomIndices().length, numbers(m.getAtomIndices())});
        }
        atomModel.setDataVector(new Object[0][], new Object[] {"Atom", "Shift" + unit, "Error" + unit, "Quality"});
        for (Shift s : spectrum.getShifts()) {
            // Holds the lower and upper error bound; an atom without one gets an empty cell.
            final double[] error = s.getShiftError();
            atomModel.addRow(new Object[] {s.getAtomIndex() + 1, format(s.getShift()),
                error == null ? "" : format(error[0]) + " .. " + format(error[1]), s.getShiftErrorClassification()});
        }
        couplingModel.setDataVector(new Object[0][], new Object[] {"Atom", "Atom", "J [Hz]"});
        final double[][] j = spectrum.getCouplingConstants();
        // Constants stored in ppm are multiplied by the frequency to get Hz, for example 0.0175 at
        // 400 gives 7; in any other unit they are used as they are.
        final double toHz = spectrum.getUnit() == NMRSpectrum.Unit.ppm ? spectrum.getFrequency() : 1;
        // Row a - 1 of the matrix holds the constants of atom a + 1 with each earlier atom b + 1,
        // so only b < a is read and each pair appears once.
        for (int a = 1; j != null && a <= j.length; a++) {
            for (int b = 0; b < a && b < j[a - 1].length; b++) {
                // Zero entries mean no coupling and get no row.
                if (j[a - 1][b] != 0) {
                    couplingModel.addRow(new Object[] {b + 1, a + 1, format(j[a - 1][b] * toHz)});
                }
            }
        }
    }

    private static String format(double value) {
        return DataSourceFactory.FORMATTER.format(value);
    }

    /**
     * Joins the indices from 1 with commas, for example {0, 2} gives "1,3".
     */
    private static String numbers(int[] indices) {
        final StringBuilder result = new StringBuilder();
        for (int index : indices) {
            result.append(result.length() > 0 ? "," : "").append(index + 1);
        }
        return result.toString();
    }

    /**
     * Returns the stored list itself, or null before setSolvents.
     */
    public List<String> getSolvents() {
        return solvents;
    }

    /**
     * Shows the lines of the solvents with the spectrum, named after them, with the whole chart in
     * view (a tall solvent line would pass a kept zoom). A solvent whose spectrum
     * cannot be predicted is reported and left out.
     */
    public void setSolvents(List<String> names) {
        // A new list, not a cleared one, so a list handed out by getSolvents earlier keeps its
        // contents.
        solvents = new ArrayList<>();
        solventSpectra.clear();
        for (String name : names) {
            try {
                solventSpectra.add(NMRSolventDictionary.getSolventSpectrum(name, getNucleusType()));
                // The name is added only after its spectrum was predicted, so solvents and
                // solventSpectra stay the same length and order.
                solvents.add(name);
            } catch (LicenseException | IllegalArgumentException e) {
                // The message is HTML so that solvent names holding HTML render in the dialog.
                JOptionPane.showMessageDialog(this, "<html>The spectrum of " + name + " could not be predicted: " + e.getMessage(),
                    "Solvent error", JOptionPane.ERROR_MESSAGE);
            }
        }
        if (spectrum != null) {
            // false: the whole chart is shown, whatever zoom there was.
            chart.setSource(withSolvents(spectrum), spectrum.getMultiplets(), false);
        }
    }

    /**
     * The spectrum with the lines of the solvents added (each multiplet named after its solvent).
     * Solvent spectra are predicted in ppm, so they are added to ppm spectra only. The solvents'
     * multiplets take the spectrum's line width and scale, as in one measured spectrum, so that the
     * integrals give the hydrogen counts; the spectrum's own multiplets are left as they are.
     */
    private NMRSpectrum withSolvents(NMRSpectrum s) {
        // Only ppm spectra get solvent lines; otherwise the spectrum itself is returned, not a
        // copy.
        if (solventSpectra.isEmpty() || s.getUnit() != NMRSpectrum.Unit.ppm) {
            return s;
        }
        final List<Multiplet> all = new ArrayList<>(Arrays.asList(s.getMultiplets()));
        // All multiplets of the spectrum are taken to share the scale of the first one; with none,
        // scale 1 is used.
        final double scale = all.isEmpty() ? 1 : all.get(0).getScale();
        for (NMRSpectrum solvent : solventSpectra) {
            for (Multiplet m : solvent.getMultiplets()) {
                // The solvent multiplets are changed in place, so each call sets them again for
                // the spectrum given.
                m.setName(solvent.getName());
                m.setHalfWidth(s.getHalfWidth());
                m.setScale(scale);
                all.add(m);
            }
        }
        // Own and solvent multiplets are sorted together by MultipletComparator.
        all.sort(new MultipletComparator());
        // A new spectrum with the settings of s copied over, so the stored spectrum, whose
        // multiplets the tables list, is not changed.
        final NMRSpectrum result = new NMRSpectrum(s.getMolecule(), s.getNucleus());
        result.setUnit(s.getUnit());
        result.setFrequency(s.getFrequency());
        result.setHalfWidth(s.getHalfWidth());
        result.setShifts(s.getShifts());
        result.setCouplingConstants(s.getCouplingConstants());
        result.setMultiplets(all.toArray(new Multiplet[0]));
        result.setDomainMin(s.getDomainMin());
        result.setDomainMax(s.getDomainMax());
        return result;
    }

    public void copyToClipBoard(ComponentType type) {
        switch (type) {
            case SPECTRUM:
                ClipboardHandler.putImageToClipboard(chart.getDisplay().getImage());
                break;
            case GUIDE:
                ClipboardHandler.putImageToClipboard(chart.getPreview().getImage());
                break;
            case MOLECULE:
                ClipboardHandler.putImageToClipboard(image(moleculeView));
                break;
            default:
                // MULTIPLET and ATOMINFO pick their models; COUPLINGINFO and any other type fall
                // through to the coupling table.
                final DefaultTableModel model = type == ComponentType.MULTIPLET ? multipletModel
                    : type == ComponentType.ATOMINFO ? atomModel : couplingModel;
                Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(text(model)), null);
        }
    }

    /** The table as tab separated lines, the column names first. */
    static String text(DefaultTableModel model) {
        final StringBuilder result = new StringBuilder();
        // Row -1 stands for the header line, so a model without rows gives only its column names.
        for (int row = -1; row < model.getRowCount(); row++) {
            for (int column = 0; column < model.getColumnCount(); column++) {
                result.append(column > 0 ? "\t" : "").append(cell(model, row, column));
            }
            result.append('\n');
        }
        return result.toString();
    }

    /** The column name for row -1. */
    private static String cell(DefaultTableModel model, int row, int column) {
        // String.valueOf turns a null cell into the text "null".
        return String.valueOf(row < 0 ? model.getColumnName(column) : model.getValueAt(row, column));
    }

    private static BufferedImage image(JComponent component) {
        // A view that was never laid out has no size; it takes its preferred size so that the
        // image has positive width and height.
        if (component.getWidth() <= 0 || component.getHeight() <= 0) {
            component.setSize(component.getPreferredSize());
        }
        // An RGB image with no alpha channel, painted from the component's own paint method.
        final BufferedImage image = new BufferedImage(component.getWidth(), component.getHeight(), BufferedImage.TYPE_INT_RGB);
        component.paint(image.getGraphics());
        return image;
    }

    /** Writes the molecule with its shifts (NMRExporter.exportToMol), named title, in the format. */
    public void export(String path, String ext, String title) {
        try {
            final Molecule molecule = NMRExporter.exportToMol(spectrum);
            molecule.setName(title);
            // Files.writeString writes UTF-8 and replaces any file already at the path; on failure
            // the exception message is shown in a dialog.
            Files.writeString(Paths.get(path), MolExporter.exportToFormat(molecule, ext));
        } catch (IOException e) {
            error("Export error", e);
        }
    }

    public void exportJCAMP(String path) {
        try {
            Files.writeString(Paths.get(path), NMRExporter.exportToJcampDX(spectrum));
        } catch (IOException e) {
            error("Export error", e);
        }
    }

    /**
     * Writes a report: the spectrum (the current view with keepView, else the whole spectrum), the
     * molecule and the tables, on pages of the size given.
     */
    public void exportPDF(String path, Rectangle pageSize, boolean keepView) {
        // 36 points of margin on each side, hence the 72 taken from the page width and height
        // below.
        final Document document = new Document(pageSize, 36, 36, 36, 36);
        // The visible area is saved before a reset so the finally block can restore the user's
        // view, whether or not writing succeeds.
        final Interval<Double> domain = chart.getDisplayComponent().getVisibleDomain();
        final Interval<Double> range = chart.getDisplayComponent().getVisibleRange();
        try (FileOutputStream out = new FileOutputStream(path)) {
            // The writer must be tied to the document before open, or nothing reaches the stream.
            PdfWriter.getInstance(document, out);
            document.open();
            document.add(new Paragraph(getNucleusType() + " NMR prediction", new Font(Font.HELVETICA, 14, Font.BOLD)));
            final float width = pageSize.getWidth() - 72;
            if (!keepView) {
                chart.resetZoom();
            }
            final Image chartImage = Image.getInstance(chart.getDisplay().getImage(), null);
            // The chart fits the text width and half the usable height; on A4 (595 by 842 points)
            // that is 523 by 385.
            chartImage.scaleToFit(width, (pageSize.getHeight() - 72) / 2);
            document.add(chartImage);
            final Image moleculeImage = Image.getInstance(image(moleculeView), null);
            moleculeImage.scaleToFit(width / 2, (pageSize.getHeight() - 72) / 3);
            document.add(moleculeImage);
            for (DefaultTableModel model : new DefaultTableModel[] {multipletModel, atomModel, couplingModel}) {
                // Empty tables are left out; each written table starts with its header, as row -1
                // of cell gives the column names.
                if (model.getRowCount() > 0) {
                    final PdfPTable table = new PdfPTable(model.getColumnCount());
                    table.setSpacingBefore(10);
                    for (int row = -1; row < model.getRowCount(); row++) {
                        for (int column = 0; column < model.getColumnCount(); column++) {
                            table.addCell(cell(model, row, column));
                        }
                    }
                    document.add(table);
                }
            }
            document.close();
        } catch (IOException | DocumentException e) {
            error("Export error", e);
        } finally {
            chart.getDisplayComponent().setVisibleArea(domain, range);
        }
    }

    /** Shows a JCAMP-DX spectrum as the reference; false (after a message) if it cannot be read. */
    public boolean importJCAMP(String path) {
        try (Reader reader = Files.newBufferedReader(Paths.get(path))) {
            chart.setReferenceSpectrum(MeasuredNMRSpectrum.read(reader));
            return true;
        } catch (IOException | RuntimeException e) {
            error("Import error", e);
            return false;
        }
    }

    public void removeReferenceSpectrum() {
        chart.setReferenceSpectrum(null);
    }

    private void error(String title, Exception e) {
        JOptionPane.showMessageDialog(this, e.getMessage(), title, JOptionPane.ERROR_MESSAGE);
    }

    /**
     * The zoom and reference scaling methods below pass straight through to the chart.
     */
    public void horizontalZoomIn() {
        chart.horizontalZoomIn();
    }

    public void horizontalZoomOut() {
        chart.horizontalZoomOut();
    }

    public void verticalZoomIn() {
        chart.verticalZoomIn();
    }

    public void verticalZoomOut() {
        chart.verticalZoomOut();
    }

    public void resetZoom() {
        chart.resetZoom();
    }

    public void scaleUpReference() {
        chart.scaleUpReference();
    }

    public void scaleDownReference() {
        chart.scaleDownReference();
    }
}
