package beldetia.marvin.io;

import beldetia.struc.MPropertyContainer;

/**
 * One record of a multi-record file: its text, its properties and where it was found.
 */
public class MRecord {

    private final int descFlags;
    private final String text;
    private final MPropertyContainer props;
    private final int[] lineMap;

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
        this.lineMap = lineMap;
        this.descFlags = descFlags;
    }

    public String getString() {
        return text;
    }

    public MPropertyContainer getPropertyContainer() {
        return props;
    }

    public int[] getLineMap() {
        return lineMap;
    }

    public int getDescFlags() {
        return descFlags;
    }
}
