/*
 * Holds the result of a valence check: a type (exact, ambiguous, local error or global aromatic
 * error) plus a free electron count that has meaning only for EXACT. The private constructor
 * leaves creation to the package-private factory methods. These set the count only for EXACT, so
 * ambiguous and error results keep 0, and their equality and hashing come down to comparing types.
 */
package beldetia.core.calculations.valencecheck;

public class Valence {

    public enum ValenceType {
        EXACT, AMBIGUOUS, LOCAL_ERROR, GLOBAL_AROMATIC_ERROR;
    }

    /**
     * Stays 0 unless createExactValence sets it.
     */
    private int freeValenceElectronCount = 0;

    private ValenceType type;

    private Valence() {
    }

    static Valence createExactValence(int freeValenceElectronCount) {
        Valence valence = new Valence();
        valence.type = ValenceType.EXACT;
        valence.freeValenceElectronCount = freeValenceElectronCount;
        return valence;
    }

    static Valence createAmbiguousValence() {
        Valence valence = new Valence();
        valence.type = ValenceType.AMBIGUOUS;
        return valence;
    }

    /**
     * Produces the same LOCAL_ERROR value as createLocalValenceError, and results from the two
     * compare equal.
     */
    static Valence createValenceError() {
        Valence valence = new Valence();
        valence.type = ValenceType.LOCAL_ERROR;
        return valence;
    }

    static Valence createLocalValenceError() {
        Valence valence = new Valence();
        valence.type = ValenceType.LOCAL_ERROR;
        return valence;
    }

    static Valence createGlobalAromaticValenceError() {
        Valence valence = new Valence();
        valence.type = ValenceType.GLOBAL_AROMATIC_ERROR;
        return valence;
    }

    public boolean isExactValence() {
        return type == ValenceType.EXACT ? true : false;
    }

    public boolean isAmbiguousValence() {
        return type == ValenceType.AMBIGUOUS ? true : false;
    }

    /**
     * True for both error kinds; callers that must tell them apart use the specific checks below.
     */
    public boolean isValenceError() {
        return (type == ValenceType.LOCAL_ERROR || type == ValenceType.GLOBAL_AROMATIC_ERROR) ? true : false;
    }

    public boolean isLocalValenceError() {
        return type == ValenceType.LOCAL_ERROR ? true : false;
    }

    public boolean isGlobalAromaticValenceError() {
        return type == ValenceType.GLOBAL_AROMATIC_ERROR ? true : false;
    }

    public ValenceType getType() {
        return type;
    }

    /**
     * Throws ValenceTypeException for any non-EXACT type, so callers check isExactValence first.
     */
    public int getFreeValenceElectronCount() throws ValenceTypeException {
        if (!isExactValence()) {
            throw new ValenceTypeException("Free valence electron count is defined only for type EXACT.");
        }

        return freeValenceElectronCount;
    }

    @Override
    public String toString() {
        // Yields e.g. "EXACT: -1" for exact results, or just the type name such as "LOCAL_ERROR".
        String toReturn = type.name();
        if (isExactValence()) {
            toReturn += ": " + freeValenceElectronCount;
        }
        return toReturn;
    }

    /**
     * Two Valence objects are equal if the have the same ValenceType as well as the same free valence electron count.
     */
    @Override
    public boolean equals(Object valence) {
        return (valence instanceof Valence) && (this.type == ((Valence) valence).type) && (this.freeValenceElectronCount == ((Valence) valence).freeValenceElectronCount);
    }

    @Override
    public int hashCode() {
        // Agrees with equals, since equal objects share type and count; counts of opposite sign
        // such as 1 and -1 hash alike.
        return type.ordinal() + Math.abs(freeValenceElectronCount);
    }

}
