package beldetia.core.calculations.valencecheck;

/**
 * Thrown when the valence of an atom can not be calculated.
 */
public class ValenceException extends Exception {

    public ValenceException(String message) {
        super(message);
    }

    public ValenceException(String message, Throwable cause) {
        super(message, cause);
    }
}
