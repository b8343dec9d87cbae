package beldetia.reaction;

import beldetia.struc.Molecule;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Brings molecules to a standard form by the tasks of its configuration, e.g. "aromatize". Tasks
 * can be switched off for a while ({@link #setInactiveTasks}). The tasks keep the atom order, so
 * the new-to-old atom index map is the identity.
 */
public class Standardizer {

    private final Set<String> tasks;
    private Set<String> inactiveTasks = new HashSet<>();
    private boolean atomIndexQuery;
    private int[] newToOld;

    /** @param config task names, separated by any non-letters */
    public Standardizer(String config) {
        tasks = new HashSet<>(Arrays.asList(config.toLowerCase().split("[^a-z]+")));
    }

    /**
     * Sets the group of molecules ("query" or "target") that the next molecules belong to. The
     * tasks are the same for every group.
     */
    public void setActiveGroup(String group) {
    }

    public void setInactiveTasks(String names) {
        inactiveTasks = new HashSet<>(Arrays.asList(names.toLowerCase().split("[^a-z]+")));
    }

    public void clearInactiveTasks() {
        inactiveTasks.clear();
    }

    /** Asks for the new-to-old atom index map of the next standardizations. */
    public void setAtomIndexQuery(boolean atomIndexQuery) {
        this.atomIndexQuery = atomIndexQuery;
    }

    /** Standardizes the molecule in place. */
    public void standardize(Molecule mol) {
        if (tasks.contains("aromatize") && !inactiveTasks.contains("aromatize")) {
            mol.aromatize();
        }
        newToOld = null;
        if (atomIndexQuery) {
            newToOld = new int[mol.getAtomCount()];
            for (int i = 0; i < newToOld.length; i++) {
                newToOld[i] = i;
            }
        }
    }

    /** Returns, for each atom index after the last standardization, the index before; null if not asked for. */
    public int[] getNewToOld() {
        return newToOld;
    }
}
