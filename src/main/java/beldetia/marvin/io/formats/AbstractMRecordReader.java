package beldetia.marvin.io.formats;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Base of the readers that split a multi-record file into records. It reads lines, keeps the
 * counts of lines and characters read and the last line (which can be put back), and appends
 * lines to the record text.
 */
public abstract class AbstractMRecordReader {

    private final BufferedReader reader;
    private String line;
    private long position, lineStart;
    private int lineCount;
    private boolean putBack;

    /** @param opts options of the reader; the readers here have none */
    protected AbstractMRecordReader(InputStream is, String opts) {
        reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
    }

    /** Returns the next line without its terminator, or null at the end of the input. */
    protected String readLine() throws IOException {
        if (!putBack) {
            lineStart = position;
            StringBuilder sb = new StringBuilder();
            int c;
            while ((c = reader.read()) != -1) {
                position++;
                if (c == '\n') {
                    break;
                }
                sb.append((char) c);
            }
            line = c == -1 && sb.length() == 0 ? null : sb.toString();
            if (line != null && line.endsWith("\r")) {
                line = line.substring(0, line.length() - 1);
            }
        }
        putBack = false;
        if (line != null) {
            lineCount++;
        }
        return line;
    }

    /** Makes the next readLine return the last line read again. */
    protected void putBackLine() {
        putBack = true;
        lineCount--;
    }

    /** Returns the number of characters read, not counting a line put back. */
    protected long getFilePointer() {
        return putBack ? lineStart : position;
    }

    /** Returns the number of lines read, not counting a line put back. */
    protected int getLineCount() {
        return lineCount;
    }

    /** Returns the line number (1-based) of the last line read, for error messages. */
    protected int getPosition() {
        return lineCount;
    }

    /** Appends a line to the record text; a null buffer (skipping) takes nothing. */
    protected void appendLine(StringBuffer sb, String l) {
        if (sb != null) {
            sb.append(l).append('\n');
        }
    }

    /** Ends the record; no line map is kept, so it returns null. */
    protected int[] endRecord(boolean skip) {
        return null;
    }
}
