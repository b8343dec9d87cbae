package beldetia.core.calculations.valencecheck;

import java.util.LinkedHashMap;

/**
 * Valences by atom, kept in insertion order.
 */
class ValenceMap<AtomReference> extends LinkedHashMap<AtomReference, Valence> {

    ValenceMap(int initialCapacity) {
        super(initialCapacity);
    }
}
