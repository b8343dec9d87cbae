package beldetia.core.calculations.valencecheck;

/**
 * Thrown when a column rule is called for an atom of another periodic column.
 */
public class ValenceColumnException extends ValenceException {

    public ValenceColumnException(String message) {
        super(message);
    }
}
