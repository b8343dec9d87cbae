package beldetia.marvin.modelling.mm.mmff94;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * A table of MMFF94 parameters keyed by class and atom types (0 is the wildcard type).
 */
class ParameterTable<T> {

    private final Map<String, T> map = new HashMap<>();
    protected final AtomTypeProp prop;

    ParameterTable(AtomTypeProp prop) {
        this.prop = prop;
    }

    void put(T params, int... key) {
        map.put(Arrays.toString(key), params);
    }

    T get(int... key) {
        return map.get(Arrays.toString(key));
    }

    static int type(int atom, MMFFMolecule mol) {
        return Tools.getAtomType(atom, mol);
    }
}
