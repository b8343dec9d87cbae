package beldetia.core.calculations.valencecheck;

import java.util.Collection;

/**
 * The computed valences of a set of atoms.
 */
public interface ValenceCollection<AtomReference> {

    Collection<AtomReference> getContainedAtoms();

    Valence getValence(AtomReference atom);
}
