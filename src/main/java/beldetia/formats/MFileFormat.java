package beldetia.formats;

/**
 * A molecule file format: its name (as MolExporter knows it), description, file extension and
 * flags.
 */
public class MFileFormat {

    /** The format can be written. */
    public static final long F_EXPORT = 1L;
    /** A file holds several molecules. */
    public static final long F_MULTIPLE = 128L;
    /** The molecule's properties are kept. */
    public static final long F_PROPERTIES = 256L;

    private final String name;
    private final String description;
    private final String extension;
    private final long flags;

    public MFileFormat(String name, String description, String extension, long flags) {
        this.name = name;
        this.description = description;
        this.extension = extension;
        this.flags = flags;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getExtension() {
        return extension;
    }

    public long getFlags() {
        return flags;
    }
}
