package beldetia.formats;

import java.util.ArrayList;
import java.util.List;

/**
 * The molecule file formats known, those that MolExporter writes.
 */
public final class MFileFormatUtil {

    private static final MFileFormat[] FORMATS = {
        new MFileFormat("mol", "MDL Molfile", "mol", MFileFormat.F_EXPORT),
        new MFileFormat("sdf", "MDL SDfile", "sdf", MFileFormat.F_EXPORT | MFileFormat.F_MULTIPLE | MFileFormat.F_PROPERTIES),
        new MFileFormat("mrv", "Molecule document", "mrv", MFileFormat.F_EXPORT | MFileFormat.F_PROPERTIES),
        new MFileFormat("smiles", "SMILES", "smiles", MFileFormat.F_EXPORT | MFileFormat.F_MULTIPLE),
    };

    private MFileFormatUtil() {
    }

    /**
     * Returns the formats of the name (any case) that have all the flags given and no flag outside
     * the mask.
     */
    public static MFileFormat[] findFormats(String name, long flags, long mask) {
        final List<MFileFormat> result = new ArrayList<>();
        for (MFileFormat format : FORMATS) {
            if (format.getName().equalsIgnoreCase(name) && (format.getFlags() & flags) == flags && (format.getFlags() & ~mask) == 0) {
                result.add(format);
            }
        }
        return result.toArray(new MFileFormat[0]);
    }
}
