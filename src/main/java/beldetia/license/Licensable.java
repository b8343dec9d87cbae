package beldetia.license;

/**
 * A component that runs only where the licence handler grants its product.
 */
public interface Licensable {

    /** Returns true if the product of this component is licensed. */
    boolean isLicensed();

    /** Sets the licence environment that the licence check passes on. */
    void setLicenseEnvironment(String env);
}
