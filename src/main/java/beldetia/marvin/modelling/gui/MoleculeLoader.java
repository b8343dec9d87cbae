package beldetia.marvin.modelling.gui;

import beldetia.calculations.hydrogenize.Hydrogenize;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the molecules of files one after the other (any format MolImporter reads) and makes their
 * implicit hydrogens explicit. A file that can not be read is named on standard error and skipped.
 */
public class MoleculeLoader {

    private final String[] files;
    private int file = 0;
    private MolImporter importer;
    private Molecule next;

    public MoleculeLoader(String file) {
        this(new String[] {file});
    }

    public MoleculeLoader(String[] files) {
        this.files = files;
    }

    public boolean hasNext() {
        while (next == null) {
            try {
                if (importer == null) {
                    if (file >= files.length) {
                        return false;
                    }
                    importer = new MolImporter(new FileInputStream(files[file++]));
                }
                next = importer.read();
                if (next == null) {
                    importer.close();
                    importer = null;
                }
            } catch (IOException e) {
                System.err.println("Cannot read " + files[file - 1] + ": " + e.getMessage());
                if (!(e instanceof MolFormatException)) {
                    importer = null;
                }
            }
        }
        return true;
    }

    /** Returns the next molecule with explicit hydrogens, or null if there is none. */
    public Molecule next() {
        if (!hasNext()) {
            return null;
        }
        Molecule m = next;
        next = null;
        Hydrogenize.addHAtoms(m);
        return m;
    }
}
