package beldetia.calculations.ui.pka.result;

import javax.swing.table.AbstractTableModel;

/**
 * The species strip: one row, one column per species; the value is the descriptor and the column
 * name its label.
 */
public class MSDescriptorTableModel extends AbstractTableModel {

    private final MSDescriptor[] descriptors;

    public MSDescriptorTableModel(MSDescriptor[] descriptors) {
        this.descriptors = descriptors;
    }

    @Override
    public int getRowCount() {
        return 1;
    }

    @Override
    public int getColumnCount() {
        return descriptors.length;
    }

    @Override
    public Object getValueAt(int row, int column) {
        return descriptors[column];
    }

    @Override
    public String getColumnName(int column) {
        return descriptors[column].getLabel();
    }
}
