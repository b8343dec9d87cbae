/*
 * Draws a table cell as a molecule picture with a thin strip on its left in the species color. One
 * instance serves every cell: each call overwrites its state, then returns itself for Swing to
 * paint.
 */
package beldetia.calculations.ui.pka.result;

import beldetia.calculations.clean.Cleaner;
import beldetia.marvin.swing.moleculeview.MoleculeViewComponent;
import beldetia.struc.Molecule;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

public class MSDescriptorRenderer extends JPanel implements TableCellRenderer {

	private MoleculeViewComponent moleculeDisplay = new MoleculeViewComponent();
	private JLabel colorDisplay = new JLabel();

	public MSDescriptorRenderer() {
		setLayout(new BorderLayout());
		add(moleculeDisplay, BorderLayout.CENTER);
		add(colorDisplay, BorderLayout.WEST);
		colorDisplay.setPreferredSize(new Dimension(5, 80));
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
		int rowIndex, int colIndex) {

		if (isSelected) {
			moleculeDisplay.setBackground(table.getSelectionBackground());
		} else {
			moleculeDisplay.setBackground(table.getBackground());
		}

		// The value must be an MSDescriptor, or the cast throws. Cleaning works on the result of
		// cloneMoleculeWithDocument, not the descriptor's own molecule.
		MSDescriptor msValue = (MSDescriptor) value;
		Molecule msMolecule = msValue.getMolecule().cloneMoleculeWithDocument();
		// A non-opaque label lets the panel background, the descriptor color, show through the
		// 5-pixel strip.
		colorDisplay.setOpaque(false);
		setBackground(msValue.getColor());
		Cleaner.clean(msMolecule, 2, null);
		moleculeDisplay.setMolecule(msMolecule);

		return this;
	}
}
