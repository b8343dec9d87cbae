package beldetia.core.calculations.valencecheck;

import java.util.Collection;

/**
 * Just an extra level over a normal hash_map. It is used for a safe implementation of ValenceCollection, e.g. don't extend
 * with put and other HashMap methods they are intentionally hidden.
 */
class HashMapValenceCollection<AtomReference> implements ValenceCollection<AtomReference> {
    private ValenceMap<AtomReference> map = null;

    HashMapValenceCollection(int initialCapacity, float loadFactor) {
        map = new ValenceMap<AtomReference>(initialCapacity);
    }

    /**
     * Adds a valence for an atom. Note that if there is a previously added valence then the new value is accepted.
     */
    void addValence(AtomReference atom, Valence value) {
        // A later value replaces an earlier one for the same atom.
        map.put(atom, value);
    }

    boolean contains(AtomReference atom) {
        return map.containsKey(atom);
    }

    @Override
    public Collection<AtomReference> getContainedAtoms() {
        return map.keySet();
    }

    @Override
    public Valence getValence(AtomReference atom) {
        return map.get(atom);
    }

    /**
     * Appends the element of another HashMapValenceCollection. Note that if there is a previously added valence then the new value is accepted.
     */
    public void addAll(HashMapValenceCollection<AtomReference> from) {
        // Entries of the other collection replace existing ones for the same atoms.
        map.putAll(from.map);
    }


}
