package beldetia.formats;

import java.io.IOException;

/**
 * Thrown when a molecule can not be read or written in a format.
 */
public class MolFormatException extends IOException {

    public MolFormatException(String message) {
        super(message);
    }

    public MolFormatException(String message, Throwable cause) {
        super(message, cause);
    }
}
