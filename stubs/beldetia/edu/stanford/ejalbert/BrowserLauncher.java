/*
 * STAND-IN for the browser launcher library, which opens an address in the user's web browser.
 * Here nothing is opened: the address is printed for the user to open.
 */
package beldetia.edu.stanford.ejalbert;

import java.io.IOException;

public final class BrowserLauncher {

    private BrowserLauncher() {
    }

    public static void openURL(String url) throws IOException {
        System.out.println("Help: " + url);
    }
}
