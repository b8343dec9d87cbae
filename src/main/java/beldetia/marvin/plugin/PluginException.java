package beldetia.marvin.plugin;

/**
 * Thrown when a calculator plugin can not take its input or compute its result.
 */
public class PluginException extends Exception {

    public PluginException(String message) {
        super(message);
    }

    public PluginException(Throwable cause) {
        super(cause);
    }
}
