package beldetia.marvin.modelling.gui;

import beldetia.struc.Molecule;

/**
 * A source of structures, taken one by one.
 */
public interface StructureStream {

    /** Returns the next structure, or null when there is none. */
    Molecule next();
}
