package beldetia.license;

/**
 * Thrown when a product is not licensed.
 */
public class LicenseException extends RuntimeException {

    public LicenseException(String message) {
        super(message);
    }
}
