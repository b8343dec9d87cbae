package beldetia.util;

import java.io.File;

/**
 * Files in the user's settings directory.
 */
public final class DotfileUtil {

    private DotfileUtil() {
    }

    /** Returns the file of that name in ~/.beldetia, whether it exists or not. */
    public static File getDotFile(String name) {
        return new File(new File(System.getProperty("user.home"), ".beldetia"), name);
    }
}
