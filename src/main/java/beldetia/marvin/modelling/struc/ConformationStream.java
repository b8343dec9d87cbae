/*
 * Adapts a MoleculeLoader to the StructureStream interface: each next() call is passed straight to
 * the held loader, so the stream yields the loader's molecules in its order.
 */
package beldetia.marvin.modelling.struc;

import beldetia.marvin.modelling.gui.MoleculeLoader;
import beldetia.marvin.modelling.gui.StructureStream;
import beldetia.struc.Molecule;

/**
 * The structures of conformation files, as a structure stream.
 */
public class ConformationStream implements StructureStream {

    private final MoleculeLoader loader;

    public ConformationStream(MoleculeLoader loader) {
        this.loader = loader;
    }

    @Override
    public Molecule next() {
        return loader.next();
    }
}
