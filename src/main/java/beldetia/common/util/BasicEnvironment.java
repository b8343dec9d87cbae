package beldetia.common.util;

import java.io.InputStream;

/**
 * Access to the environment the program runs in.
 */
public final class BasicEnvironment {

    private BasicEnvironment() {
    }

    /** Returns a classpath resource (a path relative to the class's package unless it starts with '/'), or null. */
    public static InputStream getResourceAsStream(Class<?> c, String path) {
        return c.getResourceAsStream(path);
    }
}
