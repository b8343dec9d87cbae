package beldetia.marvin.io;

/**
 * Thrown when a record of a multi-record file can not be parsed.
 */
public class MRecordParseException extends Exception {

    /** @param line line number of the input where the error was found */
    public MRecordParseException(int line, String message) {
        super("line " + line + ": " + message);
    }
}
