package beldetia.marvin.uif.resource;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.Icon;

/**
 * Icons by name. A name is "prefix:rest"; the factory registered for the prefix makes the icon
 * from the whole name.
 */
public final class IconRepository {

    public interface Factory {
        Icon getIcon(String name);
    }

    private static final Map<String, Factory> FACTORIES = new ConcurrentHashMap<>();

    private IconRepository() {
    }

    public static void addRepository(String prefix, Factory factory) {
        FACTORIES.put(prefix, factory);
    }

    /** Returns the icon of the name, or null if no factory knows it. */
    public static Icon getIcon(String name) {
        int i = name.indexOf(':');
        Factory f = i < 0 ? null : FACTORIES.get(name.substring(0, i));
        return f == null ? null : f.getIcon(name);
    }
}
