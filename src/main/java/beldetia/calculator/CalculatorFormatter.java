package beldetia.calculator;

import beldetia.formats.MolExporter;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Writes calculator results as text. Subclasses override {@link #convertSingle(Object)} for
 * their result types.
 */
public abstract class CalculatorFormatter {

    /** Separates the elements of an array result. */
    protected String separator = "\t";

    private final DecimalFormat decimalFormat = new DecimalFormat("0.##", DecimalFormatSymbols.getInstance(Locale.US));

    /** Returns one result object as text. */
    protected String convertSingle(Object o) {
        return String.valueOf(o);
    }

    /** Converts a result; the elements of an array are converted one by one and joined. */
    public FormattedResult convert(Object o) {
        if (o instanceof Object[]) {
            final StringBuilder sb = new StringBuilder();
            for (Object e : (Object[]) o) {
                sb.append(sb.length() > 0 ? separator : "").append(convertSingle(e));
            }
            return new FormattedResult(sb.toString(), null);
        }
        return new FormattedResult(convertSingle(o), null);
    }

    /** Returns true if a table header and row numbers belong before the results. */
    public boolean needHeader() {
        return true;
    }

    /** Formats a number with at most two decimals. */
    public String format(double d) {
        return decimalFormat.format(d);
    }

    /**
     * A formatted result: text, or molecules to be written in a molecule format.
     */
    public static class FormattedResult {

        private final Object value;
        private final String format;

        public FormattedResult(Object value, String format) {
            this.value = value;
            this.format = format;
        }

        /** Returns the text; molecules are written in the format one after the other, one a line. */
        public String getText() throws IOException {
            if (value instanceof Molecule[]) {
                final StringBuilder sb = new StringBuilder();
                for (Molecule m : (Molecule[]) value) {
                    sb.append(sb.length() > 0 && sb.charAt(sb.length() - 1) != '\n' ? "\n" : "");
                    sb.append(MolExporter.exportToFormat(m, format));
                }
                return sb.toString();
            }
            return String.valueOf(value);
        }
    }
}
