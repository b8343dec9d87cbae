/*
 * STAND-IN for the options of the name to structure engine, which can't be had here
 * (see N2S). It holds the choices NameImport sets; N2S uses systematic, common,
 * userDictPath, useRGroupAttachments and the ambiguity level, the other flags have
 * no effect on the engine used here.
 */
package beldetia.naming.n2s;

public class Options {

    public String userDictPath;
    public boolean systematic, common, convertElements, convertIons, useRGroupAttachments, ocrCorrection,
            dataMining, nextGen, vieuxCon;
    /** 0 refuses ambiguous names, higher levels accept them. */
    int ambiguous;

    /**
     * Arguments in this order: userDictPath, ocrCorrection, convertElements, convertIons,
     * useRGroupAttachments, ambiguous (0..10), systematic, common, dataMining.
     */
    public Options(String userDictPath, boolean ocrCorrection, boolean convertElements, boolean convertIons,
            boolean useRGroupAttachments, int ambiguous, boolean systematic, boolean common, boolean dataMining) {
        this.userDictPath = userDictPath;
        this.ocrCorrection = ocrCorrection;
        this.convertElements = convertElements;
        this.convertIons = convertIons;
        this.useRGroupAttachments = useRGroupAttachments;
        this.ambiguous = ambiguous;
        this.systematic = systematic;
        this.common = common;
        this.dataMining = dataMining;
    }

    public void setAmbiguous(int level) {
        ambiguous = level;
    }
}
