package beldetia.struc;

import beldetia.core.calculations.valencecheck.Valence;
import beldetia.core.calculations.valencecheck.ValenceTypeException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * An atom of a molecule graph.
 */
public class MolAtom {

    /** Radical constants: the number of unpaired electrons. */
    public static final int RAD1 = 1, RAD2 = 2, RAD3 = 3;
    /** Atomic number of an alias (pseudo) atom. */
    public static final int PSEUDO = 136;

    private int atno;
    private int charge;
    private int radical;
    private int implicitH;
    private boolean implicitHGiven;
    private int parity;
    private int valenceProp = -1;
    private boolean valenceError;
    private double x, y, z;
    private String aliasstr;
    private String leftName;
    private final Map<String, Object> props = new HashMap<>();
    MoleculeGraph parent;
    final List<MolBond> bonds = new ArrayList<>();

    public MolAtom(int atno) {
        this.atno = atno;
    }

    public MolAtom(int atno, double x, double y, double z) {
        this(atno);
        setXYZ(x, y, z);
    }

    /** Returns the molecule holding this atom, or null. */
    public MoleculeGraph getParent() {
        return parent;
    }

    public int getAtno() {
        return atno;
    }

    public String getSymbol() {
        return PeriodicSystem.getSymbol(atno);
    }

    public int getCharge() {
        return charge;
    }

    public void setCharge(int charge) {
        this.charge = charge;
        changed();
    }

    /** Returns the radical state: 0, {@link #RAD1}, {@link #RAD2} or {@link #RAD3}. */
    public int getRadical() {
        return radical;
    }

    public void setRadical(int radical) {
        this.radical = radical;
        changed();
    }

    public int getImplicitHcount() {
        return implicitH;
    }

    public void setImplicitHcount(int h) {
        implicitH = h;
    }

    /** Marks the implicit H count as given (a SMILES bracket atom): the valence check keeps it. */
    public void setImplicitHcountGiven(boolean given) {
        implicitHGiven = given;
    }

    /** Returns the parity kept from a molecule read without coordinates: 1 odd, 2 even, 0 none. */
    public int getParity() {
        return parity;
    }

    public void setParity(int parity) {
        this.parity = parity;
    }

    /** Returns the valence property, negative if it is not set. */
    public int getValenceProp() {
        return valenceProp;
    }

    public void setValenceProp(int v) {
        valenceProp = v;
        changed();
    }

    /** Returns true if the last valence check found an error on this atom. */
    public boolean hasValenceError() {
        return valenceError;
    }

    /**
     * Sets the implicit hydrogen count from a valence check result. An exact valence is the number
     * of hydrogens to add to the current implicit ones; a negative total is a valence error.
     * An ambiguous valence leaves the count unchanged. A given count is kept; more H than the
     * valence allows is then a valence error.
     */
    public void setImplicitHBasedOnValence(Valence v) {
        if (v.isExactValence()) {
            try {
                int h = implicitH + v.getFreeValenceElectronCount();
                valenceError = h < 0 || implicitHGiven && h < implicitH;
                implicitH = implicitHGiven ? implicitH : Math.max(h, 0);
            } catch (ValenceTypeException e) {
                valenceError = true;
            }
        } else {
            valenceError = v.isValenceError();
        }
    }

    public int getBondCount() {
        return bonds.size();
    }

    public MolBond getBond(int i) {
        return bonds.get(i);
    }

    /** Returns the bond between this atom and the other one, or null. */
    public MolBond getBondTo(MolAtom other) {
        for (MolBond b : bonds) {
            if (b.getOtherAtom(this) == other) {
                return b;
            }
        }
        return null;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public void setX(double x) {
        this.x = x;
    }

    public void setY(double y) {
        this.y = y;
    }

    public void setZ(double z) {
        this.z = z;
    }

    public void setXYZ(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** Returns the number of hydrogen atoms bonded to this atom. */
    public int getExplicitHcount() {
        int n = 0;
        for (MolBond b : bonds) {
            n += b.getOtherAtom(this).getAtno() == 1 ? 1 : 0;
        }
        return n;
    }

    public boolean hasAromaticBond() {
        for (MolBond b : bonds) {
            if (b.getType() == MolBond.AROMATIC) {
                return true;
            }
        }
        return false;
    }

    /** Returns the bonded atoms, in the order of the bonds. */
    public MolAtom[] getLigands() {
        MolAtom[] l = new MolAtom[bonds.size()];
        for (int i = 0; i < l.length; i++) {
            l[i] = bonds.get(i).getOtherAtom(this);
        }
        return l;
    }

    /** Returns the hybridization: 2 sp, 3 sp2, 4 sp3, 0 for an atom without bonds or H. */
    public int getHybridizationState() {
        if (bonds.isEmpty() && implicitH == 0) {
            return 0;
        }
        int multiple = 0;
        for (MolBond b : bonds) {
            multiple += b.getType() == MolBond.AROMATIC ? 0 : b.getType() - 1;
        }
        return hasAromaticBond() ? 3 : Math.max(2, 4 - multiple);
    }

    public String getAliasstr() {
        return aliasstr;
    }

    public void setAliasstr(String s) {
        aliasstr = s;
    }

    public String getLeftName() {
        return leftName;
    }

    public void setLeftName(String s) {
        leftName = s;
    }

    public Object getProperty(String key) {
        return props.get(key);
    }

    public void putProperty(String key, Object value) {
        props.put(key, value);
    }

    public void clearProperties() {
        props.clear();
    }

    public Set<String> getPropertyKeys() {
        return props.keySet();
    }

    /** Returns a copy of this atom without bonds and parent. */
    public MolAtom cloneAtom() {
        MolAtom a = new MolAtom(atno, x, y, z);
        a.charge = charge;
        a.radical = radical;
        a.implicitH = implicitH;
        a.implicitHGiven = implicitHGiven;
        a.parity = parity;
        a.valenceProp = valenceProp;
        a.valenceError = valenceError;
        a.aliasstr = aliasstr;
        a.leftName = leftName;
        a.props.putAll(props);
        a.qprops = qprops == null ? null : new HashMap<>(qprops);
        a.electronProp = electronProp;
        return a;
    }

    private void changed() {
        if (parent != null) {
            parent.valenceCheck();
        }
    }

    @Override
    public String toString() {
        return aliasstr != null ? aliasstr : getSymbol();
    }

    private Map<String, Object> qprops;
    private int electronProp;

    /** Returns the names of the query properties set, or null if none is set. */
    public Set<String> getQPropNameSet() {
        return qprops == null ? null : qprops.keySet();
    }

    public Object getQProp(String name) {
        return qprops == null ? null : qprops.get(name);
    }

    public void setQProp(String name, int value) {
        if (qprops == null) {
            qprops = new HashMap<>();
        }
        qprops.put(name, value);
    }

    /** Sets the query aromaticity, kept as the query property "a". */
    public void setQueryAromaticity(int a) {
        setQProp("a", a);
    }

    public void setElectronProp(int p) {
        electronProp = p;
    }

    private int setSeq;

    /** Returns the number of the display set that the atom is in (0 by default). */
    public int getSetSeq() {
        return setSeq;
    }

    public void setSetSeq(int setSeq) {
        this.setSeq = setSeq;
    }
}
