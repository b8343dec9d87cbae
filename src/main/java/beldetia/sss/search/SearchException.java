package beldetia.sss.search;

/**
 * Thrown when a structure search can not be carried out.
 */
public class SearchException extends Exception {

    public SearchException(String message) {
        super(message);
    }
}
