package beldetia.marvin.modelling.mm.mmff94;

/**
 * A molecule cannot be handled by MMFF94: it is null or empty, or a parameter it needs is missing.
 */
public class MMFF94Exception extends Exception {

    public MMFF94Exception(String message) {
        super(message);
    }
}
