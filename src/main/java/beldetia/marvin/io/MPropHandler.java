package beldetia.marvin.io;

import beldetia.struc.MProp;
import beldetia.struc.MPropertyContainer;

/**
 * Converts molecule property values.
 */
public final class MPropHandler {

    private MPropHandler() {
    }

    /** Returns the property as a string, or null if it is not set. */
    public static String convertToString(MPropertyContainer props, String key) {
        final MProp p = props.get(key);
        return p == null ? null : p.toString();
    }
}
