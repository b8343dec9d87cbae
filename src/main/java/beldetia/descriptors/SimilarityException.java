package beldetia.descriptors;

/**
 * Thrown when a similarity value can not be computed.
 */
public class SimilarityException extends Exception {

    public SimilarityException(String message, Throwable cause) {
        super(message, cause);
    }
}
