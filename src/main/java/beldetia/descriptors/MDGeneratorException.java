package beldetia.descriptors;

/**
 * Thrown when a molecular descriptor (such as a fingerprint) can not be generated.
 */
public class MDGeneratorException extends Exception {

    public MDGeneratorException(String message, Throwable cause) {
        super(message, cause);
    }
}
