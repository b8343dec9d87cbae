package beldetia.struc;

import beldetia.calculations.clean.Cleaner;
import beldetia.common.util.IntVector;
import beldetia.core.calculations.stereo.StereoUtil;
import beldetia.struc.prop.MStringProp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

/**
 * A molecule: a graph with a name and properties.
 */
public class Molecule extends MoleculeGraph implements Cloneable {

    private String name = "";
    private MPropertyContainer properties = new MPropertyContainer();
    private Map<String, Object> objects = new HashMap<>();
    private final List<Sgroup> sgroups = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name == null ? "" : name;
    }

    public MPropertyContainer properties() {
        return properties;
    }

    /** Returns a property as a string, or null if it is not set. */
    public String getProperty(String key) {
        MProp p = properties.get(key);
        return p == null ? null : p.toString();
    }

    /** Sets a string property; null removes it. */
    public void setProperty(String key, String value) {
        properties.set(key, value == null ? null : new MStringProp(value));
    }

    public Object getPropertyObject(String key) {
        return objects.get(key);
    }

    public void setPropertyObject(String key, Object value) {
        objects.put(key, value);
    }

    public void clearProperties() {
        properties.clear();
        objects.clear();
    }

    public void addSgroup(Sgroup sg) {
        sgroups.add(sg);
    }

    public int getSgroupCount() {
        return sgroups.size();
    }

    public Sgroup getSgroup(int i) {
        return sgroups.get(i);
    }

    public Sgroup[] getSgroupArray() {
        return sgroups.toArray(new Sgroup[0]);
    }

    /** Shows all groups expanded: their atoms stay in the molecule, the groups are dropped. */
    public void expandSgroups() {
        sgroups.clear();
    }

    /** Drops the groups, keeping their atoms. */
    public void ungroupSgroups() {
        sgroups.clear();
    }

    /**
     * Drops the groups, keeping their atoms.
     * @param opts unused
     */
    public void ungroupSgroups(int opts) {
        sgroups.clear();
    }

    /** Hybridization states are computed from the bonds when asked for, so there is nothing to store. */
    public void calcHybridization() {
    }

    /** Returns a deep copy of the molecule. */
    public Molecule cloneMolecule() {
        Molecule m = new Molecule();
        m.name = name;
        m.setDim(getDim());
        for (String k : properties.getKeys()) {
            m.properties.set(k, properties.get(k));
        }
        m.objects.putAll(objects);
        m.copyGraph(this);
        for (Sgroup sg : sgroups) {
            m.sgroups.add(sg.cloneSgroup(this, m));
        }
        return m;
    }

    @Override
    public Object clone() {
        return cloneMolecule();
    }

    @Override
    public String toString() {
        return name;
    }

    /** Gives the molecule new coordinates in the dimension asked for (see Cleaner.clean). */
    public void clean(int dim, String opts) {
        Cleaner.clean(this, dim, opts);
    }

    /**
     * Puts the hit atoms on the coordinates of the template atoms they match and places the other
     * atoms around them.
     * @param hit for each template atom the atom index in this molecule, negative if none
     */
    public void partialClean(Molecule template, int[] hit, String opts) {
        // the stereo is kept as parity and the wedges go: they would not fit the moved atoms; in 3D the stereo
        // comes from the coordinates, not the drawing, so only the stereo atoms keep it; the moved atoms leave
        // the molecule without a dimension, for the parity to answer, not the coordinates
        for (int i : getDim() == 3 ? StereoUtil.getPossibleAtomCenteredStereoAtoms(this)
                : IntStream.range(0, getAtomCount()).toArray()) {
            getAtom(i).setParity(getLocalParity(i));
        }
        for (int i = 0; i < getBondCount(); i++) {
            getBond(i).setFlags(0);
        }
        IntVector fixed = new IntVector();
        for (int i = 0; i < hit.length && i < template.getAtomCount(); i++) {
            if (hit[i] >= 0 && !fixed.contains(hit[i])) {
                MolAtom t = template.getAtom(i);
                getAtom(hit[i]).setXYZ(t.getX(), t.getY(), t.getZ());
                fixed.add(hit[i]);
            }
        }
        setDim(0);
        Cleaner.partialClean(this, template.getDim() == 3 ? 3 : 2, fixed.toArray(), opts);
    }

    /**
     * Empties the molecule (atoms, bonds, groups, name, properties) before a format is read into it.
     * @param format the format to be read
     */
    public void clearForImport(String format) {
        atoms.clear();
        bonds.clear();
        sgroups.clear();
        clearProperties();
        setName(null);
        setDim(0);
    }

    /** Returns a deep copy; a molecule belongs to no document here, so it is {@link #cloneMolecule()}. */
    public Molecule cloneMoleculeWithDocument() {
        return cloneMolecule();
    }

    /** Removes all atoms, bonds and groups. */
    public void clear() {
        for (MolAtom a : atoms) {
            a.parent = null;
            a.bonds.clear();
        }
        atoms.clear();
        bonds.clear();
        sgroups.clear();
    }

    /**
     * Returns the fragments (connected components) as new graphs of the given class, in the order
     * of their first atoms.
     * @param opts unused
     */
    public MoleculeGraph[] findFrags(Class<? extends MoleculeGraph> cls, int opts) {
        int[] ids = getFragIds();
        MoleculeGraph[] frags = new MoleculeGraph[getFragCount(opts)];
        for (int f = 0; f < frags.length; f++) {
            try {
                frags[f] = cls.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException(cls + " can not be built", e);
            }
            frags[f].copyGraph(this);
            ValenceCheckState state = frags[f].getValenceCheckState();
            frags[f].setValenceCheckState(ValenceCheckState.OFF);
            for (int i = ids.length - 1; i >= 0; i--) {
                if (ids[i] != f) {
                    frags[f].removeAtom(i);
                }
            }
            frags[f].setDim(getDim());
            frags[f].setValenceCheckState(state);
        }
        return frags;
    }

    /** Gives new coordinates to the atoms that are not fixed (see Cleaner.partialClean). */
    public void partialClean(int dim, int[] fixed, String opts) {
        Cleaner.partialClean(this, dim, fixed, opts);
    }

    /** Removes the extra labels of the atoms: the values attached to them as atom properties. */
    public void clearExtraLabels() {
        for (MolAtom a : getAtomArray()) {
            a.clearProperties();
        }
    }
}
