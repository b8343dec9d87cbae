package beldetia.marvin.io;

import beldetia.struc.MPropertyContainer;

/**
 * One record of a multi-record file: its text and its properties (the positions, line map and flags
 * that the reader passes are not kept).
 */
public class MRecord {

    private final String text;
    private final MPropertyContainer props;

    /**
     * @param lineNumber line index (0-based) of the first line of the record
     * @param text the record text, null if skipped
     * @param lineMap the input line index of each line of the text, null if skipped
     * @param descFlags bit 1: the record started with a registry number line
     */
    public MRecord(long startPosition, long endPosition, int lineNumber, String text, MPropertyContainer props,
            int[] lineMap, int descFlags) {
        this.text = text;
        this.props = props;
    }

    public String getString() {
        return text;
    }

    public MPropertyContainer getPropertyContainer() {
        return props;
    }
}
