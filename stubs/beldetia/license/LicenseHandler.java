/*
 * STAND-IN for the licence server, which can't be had here. It always refuses:
 * isLicensed answers false and checkLicense throws LicenseException. No setting,
 * property, date or key makes it grant.
 */
package beldetia.license;

public final class LicenseHandler {

    private static final LicenseHandler INSTANCE = new LicenseHandler();

    private LicenseHandler() {
    }

    public static LicenseHandler getInstance() {
        return INSTANCE;
    }

    public boolean isLicensed(String product) {
        return false;
    }

    public boolean isLicensed(String product, String environment) {
        return false;
    }

    public void checkLicense(String product) {
        throw new LicenseException("No licence for " + product);
    }

    public void checkLicense(String product, String environment) {
        checkLicense(product);
    }
}
