package beldetia.formats;

import java.io.BufferedReader;
import java.io.IOException;

/**
 * The input that MolImporter hands to its import modules, read line by line.
 */
public class MolInputStream {

    private final BufferedReader reader;

    public MolInputStream(BufferedReader reader) {
        this.reader = reader;
    }

    /** Returns the next line without its terminator, or null at the end. */
    public String readLine() throws IOException {
        return reader.readLine();
    }
}
