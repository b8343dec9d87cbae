package beldetia.calculations.ui.nmr.report;

import com.lowagie.text.PageSize;
import com.lowagie.text.Rectangle;

import java.awt.BorderLayout;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JPanel;

/**
 * The report options beside a file chooser: the page size (fires "pageSize" with a PageInfo) and
 * whether the report keeps the current view of the spectrum (fires "keepView" with a Boolean).
 */
public class ReportPageFormatAccessory extends JPanel {

    public ReportPageFormatAccessory(JFileChooser chooser) {
        super(new BorderLayout());
        setBorder(BorderFactory.createTitledBorder("Report"));
        final JPanel options = new JPanel(new GridLayout(0, 1));
        final JComboBox<PageInfo> pages = new JComboBox<>(new PageInfo[] {
            new PageInfo("A4", PageSize.A4), new PageInfo("A4 landscape", PageSize.A4.rotate()),
            new PageInfo("Letter", PageSize.LETTER), new PageInfo("Letter landscape", PageSize.LETTER.rotate())});
        pages.addActionListener(e -> firePropertyChange("pageSize", null, pages.getSelectedItem()));
        final JCheckBox keepView = new JCheckBox("Keep current view");
        keepView.addActionListener(e -> firePropertyChange("keepView", !keepView.isSelected(), keepView.isSelected()));
        options.add(pages);
        options.add(keepView);
        add(options, BorderLayout.NORTH);
    }

    /** A named page size. */
    public static class PageInfo {

        private final String name;
        private final Rectangle size;

        public PageInfo(String name, Rectangle size) {
            this.name = name;
            this.size = size;
        }

        public Rectangle getSize() {
            return size;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
