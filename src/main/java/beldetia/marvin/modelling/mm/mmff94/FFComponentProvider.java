package beldetia.marvin.modelling.mm.mmff94;

import beldetia.marvin.modelling.linalg.internals.InternalCoordinate;

/**
 * Parameters that build the force field term of an internal coordinate.
 */
public interface FFComponentProvider {

    MMFFComponent getComponent(InternalCoordinate ic, MMFFMolecule mol) throws MMFF94Exception;
}
