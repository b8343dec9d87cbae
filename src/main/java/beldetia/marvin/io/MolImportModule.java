package beldetia.marvin.io;

import beldetia.formats.MolInputStream;
import beldetia.struc.Molecule;

import java.io.IOException;

/**
 * An import module: reads the molecules of one format for MolImporter, which calls
 * setOptions, initMolImport, then createMol and readMol until readMol answers false.
 */
public abstract class MolImportModule {

    public abstract void initMolImport(MolInputStream is) throws IOException;

    /** Reads the next molecule into m; returns false at the end of the input. */
    public abstract boolean readMol(Molecule m) throws IOException;

    public Molecule createMol() {
        return new Molecule();
    }

    /** Sets the options of the module; a module without options ignores them. */
    public void setOptions(String opts) {
    }
}
