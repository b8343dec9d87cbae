/*
 * Stores a molecule's named property values in the order each key was first set; setting an
 * existing key again keeps its place.
 */
package beldetia.struc;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Named properties of a molecule, in the order they were set.
 */
public class MPropertyContainer {

    private final Map<String, MProp> props = new LinkedHashMap<>();

    public void set(String key, MProp value) {
        // Null is never stored but removes the key, so get returns null only for unset keys.
        if (value == null) {
            props.remove(key);
        } else {
            props.put(key, value);
        }
    }

    public MProp get(String key) {
        return props.get(key);
    }

    public String[] getKeys() {
        return props.keySet().toArray(new String[0]);
    }

    public void clear() {
        props.clear();
    }
}
