package beldetia.marvin.io;

import beldetia.struc.MPropertyContainer;

/**
 * One record of a multi-record file: it keeps only its text and its properties.
 */
public class MRecord {

    private final String text;
    private final MPropertyContainer props;

    /**
     * (The positions, line number, line map and flags that the reader passes are not kept.)
     * @param text the record text, null if skipped
     * @param props the record's properties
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
