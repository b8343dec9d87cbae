package beldetia.core.calculations.valencecheck;

/**
 * Thrown when a value is asked for that the type of the valence does not have.
 */
public class ValenceTypeException extends ValenceException {

    public ValenceTypeException(String message) {
        super(message);
    }
}
