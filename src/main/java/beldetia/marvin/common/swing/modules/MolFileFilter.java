package beldetia.marvin.common.swing.modules;

import beldetia.formats.MFileFormat;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * A file chooser filter of a molecule file format: directories and files with its extension.
 */
public class MolFileFilter extends FileFilter {

    private final MFileFormat format;

    public MolFileFilter(MFileFormat format) {
        this.format = format;
    }

    public String getExtension() {
        return format.getExtension();
    }

    @Override
    public boolean accept(File f) {
        return f.isDirectory() || f.getName().toLowerCase().endsWith("." + format.getExtension());
    }

    @Override
    public String getDescription() {
        return format.getDescription() + " (*." + format.getExtension() + ")";
    }
}
