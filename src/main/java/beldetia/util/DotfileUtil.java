package beldetia.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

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

    /** Reads the settings file of that name; null if there is none or it can't be read (printed). */
    public static Properties loadProperties(String name) {
        final File file = getDotFile(name);
        if (!file.isFile()) {
            return null;
        }
        final Properties properties = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            properties.load(in);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return properties;
    }

    /** Writes the settings file of that name; a failure is only printed. */
    public static void storeProperties(String name, Properties properties, String comment) {
        final File file = getDotFile(name);
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            properties.store(out, comment);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
