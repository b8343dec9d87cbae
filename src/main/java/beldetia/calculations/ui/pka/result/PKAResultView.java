/*
 * Shows one pKa calculation result as a molecule view, a pH-by-species percentage table, a row of
 * species pictures and a distribution chart. setContent is the entry point: it stores the result,
 * keeps only species whose distribution reaches the settings gate, gives each a color and rebuilds
 * chart, table and picture row. Clicking a picture column shows that species, highlights its table
 * column and draws its curve with value labels on the chart; a right click undoes this. Selecting
 * table rows shades the matching pH range on the chart. Display position i maps to species index
 * relevantMSIndexes.get(i) and to table column i + 1.
 */
package beldetia.calculations.ui.pka.result;

import beldetia.calculations.ui.pka.PKACalculatorDisplay;
import beldetia.calculations.ui.pka.PKAPredictionSettings;
import beldetia.chart.dataset.DataSet;
import beldetia.chart.dataset.DataSource;
import beldetia.chart.dataset.DataSourceFactory;
import beldetia.chart.dataset.Interval;
import beldetia.chart.gui.DefaultChartComponent;
import beldetia.chart.model.Chart;
import beldetia.chart.model.ChartEntry;
import beldetia.marvin.swing.moleculeview.MoleculeViewComponent;
import beldetia.marvin.util.ColorGenerator;
import beldetia.struc.Molecule;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

public class PKAResultView extends JComponent {

	private MoleculeViewComponent moleculeView;
	private JTable infoTable;
	private PKAChart pKaChart;

	private JSplitPane moleculePane;
	private JPanel chartPane;
	private JSplitPane mainPane;

	private JTable moleculeList;

	private MSDescriptorRenderer cellRenderer;
	private DefaultTableCellRenderer defaultRenderer;
	private DefaultTableCellRenderer selectionRenderer;

	private JLabel chartTitle;
	/**
	 * Display position of the selected species picture, or -1 for none; its table column is this
	 * plus one.
	 */
	private int selectedMSIndex = -1;
	/**
	 * Text entry added to the chart for the selected species, kept so the next selection can
	 * remove it.
	 */
	private ChartEntry infoEntry;
	/**
	 * Parallel to relevantMSIndexes: entry i describes species relevantMSIndexes.get(i).
	 */
	private MSDescriptor[] descriptors;

	private Color gridColor = new Color(220, 220, 220);

	// actual pka calculation results

	private List<Integer> relevantMSIndexes = null;

	/**
	 * Set by setContent; the table and picture listeners dereference it, so they must not fire
	 * before content is given.
	 */
	private PKACalculatorDisplay.PKAResult calculationResult;

	private final PKAPredictionSettings settings;

	/**
	 * Building the main pane creates the whole component tree through the lazy getters.
	 * selectionRenderer takes the info table's selection color, which getInfoTable has set from
	 * the settings.
	 */
	public PKAResultView(PKAPredictionSettings settings) {

		this.settings = settings;
		setLayout(new BorderLayout());
		add(getMainPane(), BorderLayout.CENTER);

		selectionRenderer = new DefaultTableCellRenderer();
		selectionRenderer.setBackground(getInfoTable().getSelectionBackground());
		defaultRenderer = new DefaultTableCellRenderer();

	}

	private JSplitPane getMainPane() {

		if (mainPane == null) {
			mainPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, true, getMoleculePane(), getChartPane());
			// The molecule side gets 20 percent of any extra width.
			mainPane.setResizeWeight(0.2);
			mainPane.setDoubleBuffered(true);
			mainPane.setContinuousLayout(true);
		}
		return mainPane;
	}

	private JPanel getChartPane() {

		if (chartPane == null) {
			DefaultChartComponent chartComponent = getPkaChart();
			chartComponent.setPreferredSize(new Dimension(100, 100));
			JPanel chartPanel = new JPanel(new BorderLayout());
			JPanel titlePanel = new JPanel();
			titlePanel.setLayout(new BoxLayout(titlePanel, BoxLayout.X_AXIS));
			titlePanel.add(Box.createHorizontalGlue());
			titlePanel.add(getChartTitle());
			titlePanel.add(Box.createHorizontalGlue());
			chartPanel.add(titlePanel, BorderLayout.NORTH);
			chartPanel.add(chartComponent, BorderLayout.CENTER);
			titlePanel.setBackground(settings.getBackground());
			JScrollPane msPane = new JScrollPane(getMoleculeList());
			msPane.setSize(50, 50);
			chartPane = new JPanel();
			chartPane.setLayout(new BorderLayout());
			chartPane.add(msPane, BorderLayout.NORTH);
			chartPane.add(chartPanel, BorderLayout.CENTER);
		}
		return chartPane;
	}

	private JTable getMoleculeList() {

		if (moleculeList == null) {
			moleculeList = new JTable();
			moleculeList.setGridColor(gridColor);
			cellRenderer = new MSDescriptorRenderer();
			moleculeList.setRowHeight(100);
			moleculeList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			moleculeList.setPreferredScrollableViewportSize(new Dimension(50, 100));
			// Each species is a column here, so selection runs by column and the listener reads
			// getSelectedColumn.
			moleculeList.setRowSelectionAllowed(false);
			moleculeList.setColumnSelectionAllowed(true);
			moleculeList.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
			moleculeList.getColumnModel().getSelectionModel().addListSelectionListener(new ListSelectionListener() {

				@Override
				public void valueChanged(ListSelectionEvent e) {
					// Fires on every column selection change, including clearing, where
					// getSelectedColumn gives -1. Repeat events for the same column do no work in
					// setSelectedMSpecies.
					setSelectedMSpecies(moleculeList.getSelectedColumn());
				}
			});

			moleculeList.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent e) {

					if (e.getButton() == MouseEvent.BUTTON3) {
						setSelectedMSpecies(-1);
						// Clearing the column selection fires the listener again with -1, which
						// repeats the same reset.
						moleculeList.getColumnModel().getSelectionModel().clearSelection();
					}
				}
			});
		}
		return moleculeList;
	}

	private PKAChart getPkaChart() {

		if (pKaChart == null) {
			pKaChart = new PKAChart();
			pKaChart.selectionColor = settings.getSelectionBackground();
			pKaChart.getOptions().setBackgroundColor(settings.getBackground());
			pKaChart.getOptions().setHighlightColor(settings.getForeground());
			pKaChart.getOptions().setGridlineColor(gridColor);
		}
		return pKaChart;
	}

	private JSplitPane getMoleculePane() {

		if (moleculePane == null) {
			moleculePane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, true, getMoleculeViewer(),
				new JScrollPane(getInfoTable()));
			moleculePane.setResizeWeight(0.5);
			moleculePane.setDoubleBuffered(true);
			moleculePane.setContinuousLayout(true);
		}
		return moleculePane;
	}

	private JTable getInfoTable() {

		if (infoTable == null) {
			infoTable = new JTable();
			infoTable.setGridColor(gridColor);
			infoTable.setSelectionBackground(settings.getSelectionBackground());
			infoTable.setBackground(settings.getBackground());
			infoTable.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
			infoTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {

				@Override
				public void valueChanged(ListSelectionEvent e) {

					// An empty selection leaves the previous shaded interval on the chart.
					if (infoTable.getSelectionModel().isSelectionEmpty()) {
						return;
					}
					// Rows map to pHs by index, as fillTable writes them. The interval runs from
					// the first selected row's pH to the pH one row past the last. With pHs
					// 0,1,2,3, rows 1 to 2 give 1 to 3. The last row alone gives 3 to 3, a
					// zero-width band.
					double start = calculationResult.getpHs()[infoTable.getSelectionModel().getMinSelectionIndex()];
					int idx = infoTable.getSelectionModel().getMaxSelectionIndex();
					double end = calculationResult.getpHs()[idx < calculationResult.getpHs().length - 1 ? idx + 1 : idx];
					setSelectedInterval(new Interval<Double>(start, end));

				}
			});
		}
		return infoTable;
	}

	private MoleculeViewComponent getMoleculeViewer() {

		if (moleculeView == null) {

			moleculeView = new MoleculeViewComponent();
			moleculeView.setRelativeScaleFactor(0.85);
		}
		return moleculeView;
	}

	public void setContent(PKACalculatorDisplay.PKAResult result) {
		this.calculationResult = result;
		// The previous result's selection does not carry over.
		selectedMSIndex = -1;
		// The chart is rebuilt below, so the old info entry need not be removed from it.
		infoEntry = null;

		getMoleculeViewer().setMolecule(result.getCalcMolecule());
		List<Color> used = new ArrayList<Color>();
		// These colors go to the generator as already used, alongside the settings colors.
		used.add(Color.black);
		used.add(Color.darkGray);
		used.add(settings.getBackground());
		used.add(settings.getSelectionBackground());
		used.add(settings.getSelectionForeground());
		// One color per species in the full result. Descriptors take them by display position, and
		// there are never more relevant species than getMsCount.
		List<Color> colors = ColorGenerator.generateColors(calculationResult.getMsCount(), used);
		relevantMSIndexes = relevantMSIndexes(settings.getDistributionGate());
		descriptors = new MSDescriptor[relevantMSIndexes.size()];
		for (int i = 0; i < relevantMSIndexes.size(); i++) {
			Molecule msmol = calculationResult.getMsMolecule(relevantMSIndexes.get(i));
			msmol.ungroupSgroups();
			msmol.clearExtraLabels();
			if (!calculationResult.isInputMoleculeAromatized()) {
				msmol.dearomatize();
			}
			// The descriptor number counts display positions from 1, while the label uses the
			// species index. With relevant species 0 and 2, the second descriptor is number 2 with
			// label "%-3".
			descriptors[i] = new MSDescriptor(i + 1, msmol, colors.get(i), getLegendLabel(relevantMSIndexes.get(i)));
		}
		// fillChart and fillMS read the descriptors, so they must run after the loop.
		fillChart();
		fillTable();
		fillMS();

		getChartTitle().setText(
			calculationResult.isOverflowCalculation() ? "Macrospecies distribution" : "Microspecies distribution");
	}

	private JLabel getChartTitle() {
		if (chartTitle == null) {
			chartTitle = new JLabel("Distribution");
			chartTitle.setFont(chartTitle.getFont().deriveFont(14.f));
		}

		return chartTitle;
	}

	private void fillMS() {

		// The renderer and width are set after setModel, because a new model gives the table a new
		// set of columns.
		TableModel model = new MSDescriptorTableModel(descriptors);
		getMoleculeList().setModel(model);

		for (int i = 0; i < getMoleculeList().getColumnModel().getColumnCount(); i++) {
			getMoleculeList().getColumnModel().getColumn(i).setPreferredWidth(100);
			getMoleculeList().getColumnModel().getColumn(i).setCellRenderer(cellRenderer);
		}
	}

	private void fillTable() {
		// Builds a string table: column 0 holds the pH, then one column per relevant species. Each
		// row is one pH, with values formatted by the shared formatter.
		double[][] distributions = calculationResult.getMsDistributions();
		String[] headers = new String[relevantMSIndexes.size() + 1];
		headers[0] = "pH";
		for (int i = 0; i < relevantMSIndexes.size(); i++) {
			headers[i + 1] = getLegendLabel(relevantMSIndexes.get(i));
		}
		TableModel model = new DefaultTableModel(headers, calculationResult.getpHs().length);
		for (int i = 0; i < calculationResult.getpHs().length; i++) {
			model.setValueAt(DataSourceFactory.FORMATTER.format(calculationResult.getpHs()[i]), i, 0);
		}
		for (int i = 0; i < relevantMSIndexes.size(); i++) {
			// Writes as many rows as the species distribution has values, so that array is not
			// expected to be longer than the pH array.
			for (int j = 0; j < distributions[relevantMSIndexes.get(i)].length; j++) {
				model.setValueAt(DataSourceFactory.FORMATTER.format(distributions[relevantMSIndexes.get(i)][j]), j, i + 1);

			}
		}
		getInfoTable().setModel(model);
		getInfoTable().revalidate();
		getInfoTable().repaint();
	}

	private void fillChart() {
		// A fresh chart replaces the old one, with one unlabeled line per relevant species drawn
		// in its descriptor's color.
		Chart chart = new Chart();
		double[][] distributions = calculationResult.getMsDistributions();
		chart.setAxisXName("pH");
		chart.setAxisYName("Distribution (%)");
		for (int i = 0; i < relevantMSIndexes.size(); i++) {
			DataSource source = DataSourceFactory.createSource(calculationResult.getpHs(),
				distributions[relevantMSIndexes.get(i)], DataSet.ValueType.LINE);
			chart.add(new ChartEntry(source, false, descriptors[i].getColor()));
		}
		getPkaChart().setChart(chart);
	}

	private void setSelectedInterval(Interval<Double> interval) {
		getPkaChart().setSelectedInterval(interval);
	}

	/**
	 * index is a display position in the picture row, or negative for no selection. When nothing
	 * was selected before, selectedMSIndex + 1 is 0, so the pH column gets the default renderer,
	 * which it already uses. A repeated non-negative index returns without work.
	 */
	private void setSelectedMSpecies(int index) {
		if (index < 0) {
			getMoleculeViewer().setMolecule(calculationResult.getCalcMolecule());
			getMoleculeViewer().setRelativeScaleFactor(0.85);
			// Resets the previous species column to the default renderer before forgetting which
			// one it was.
			getInfoTable().getColumnModel().getColumn(selectedMSIndex + 1).setCellRenderer(defaultRenderer);
			selectedMSIndex = index;
			updateChart(index);
			revalidate();
			repaint();
		} else {
			if (index != selectedMSIndex) {
				getMoleculeViewer().setMolecule(calculationResult.getMsMolecule(relevantMSIndexes.get(index)));
				getMoleculeViewer().setRelativeScaleFactor(0.85);
				getInfoTable().getColumnModel().getColumn(index + 1).setCellRenderer(selectionRenderer);
				getInfoTable().getColumnModel().getColumn(selectedMSIndex + 1).setCellRenderer(defaultRenderer);
				selectedMSIndex = index;
				// updateChart needs the species index into the result's distributions, not the
				// display position.
				updateChart(relevantMSIndexes.get(index));
				revalidate();
				repaint();
			}
		}
	}

	/**
	 * index is a species index, or negative to clear. The previous info entry is always removed
	 * first, and removing null on the first call is tolerated. For a species, it adds a black text
	 * series of its values and a highlight line over the chart's current domain.
	 */
	private void updateChart(int index) {

		getPkaChart().getChart().remove(infoEntry);
		if (index >= 0) {
			DataSource info = DataSourceFactory.createSource(calculationResult.getpHs(),
				calculationResult.getMsDistributions()[index], DataSet.ValueType.TEXT);
			DataSource highlight = DataSourceFactory.createSource(calculationResult.getpHs(),
				calculationResult.getMsDistributions()[index], DataSet.ValueType.LINE);
			infoEntry = new ChartEntry(info, false, Color.black);
			getPkaChart().getChart().add(infoEntry);
			getPkaChart().setHighlight(highlight, getPkaChart().getOptions().getDomain());
		} else {
			infoEntry = null;
			getPkaChart().setHighlight(null, null);
		}
	}

	/**
	 * The index is the species index in the result, not the display position. For example, with 3
	 * species, index 1 gives "%-2", or "%(" plus the charge plus ")" for an overflow calculation.
	 * With a single species the label is just "%".
	 */
	public String getLegendLabel(int index) {
		String label = "%";
		// Depends on the species count of the whole result, not on how many pass the gate.
		if (calculationResult.getMsCount() > 1) {
			label += calculationResult.isOverflowCalculation() ? "("
				+ calculationResult.getMacroSpeciesCharge(index) + ")" : "-" + (index + 1);
		}

		return label;
	}

	/**
	 * Returns species indices in ascending order where at least one pH value is greater than or
	 * equal to gate. With gate 1.0, a species peaking at 0.5 is left out and one reaching exactly
	 * 1.0 is kept. A NaN value never passes.
	 */
	public List<Integer> relevantMSIndexes(double gate) {
		List<Integer> result = new ArrayList<Integer>();
		double[][] distributions = calculationResult.getMsDistributions();
		for (int i = 0; i < calculationResult.getMsCount(); i++) {
			boolean valid = false;
			for (int j = 0; j < distributions[i].length; j++) {
				if (distributions[i][j] >= gate) {
					valid = true;
					break;
				}
			}
			if (valid) {
				result.add(i);
			}
		}
		return result;
	}
}
