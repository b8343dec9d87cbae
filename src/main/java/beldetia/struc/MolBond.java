package beldetia.struc;

/**
 * A bond between two atoms.
 */
public class MolBond {

    /** Bond type of an aromatic bond (1, 2 and 3 are the bond orders). */
    public static final int AROMATIC = 4;
    /** Stereo flags: wedge (up) and hash (down) from the first atom. */
    public static final int UP = 1, DOWN = 2;

    private MolAtom atom1;
    private MolAtom atom2;
    private int type;
    private int flags;

    public MolBond(MolAtom a1, MolAtom a2, int type) {
        atom1 = a1;
        atom2 = a2;
        this.type = type;
    }

    public MolBond(MolAtom a1, MolAtom a2) {
        this(a1, a2, 1);
    }

    public MolAtom getAtom1() {
        return atom1;
    }

    public MolAtom getAtom2() {
        return atom2;
    }

    /** Swaps the two atoms, for a wedge drawn from the second. */
    public void reverse() {
        MolAtom a = atom1;
        atom1 = atom2;
        atom2 = a;
    }

    public MolAtom getOtherAtom(MolAtom a) {
        return a == atom1 ? atom2 : a == atom2 ? atom1 : null;
    }

    /** Returns the type: 1, 2, 3 or {@link #AROMATIC}. */
    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
        if (atom1.parent != null) {
            atom1.parent.valenceCheck();
        }
    }

    /** Returns the stereo flags ({@link #UP}, {@link #DOWN}). */
    public int getFlags() {
        return flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    private int setSeq;

    /** Returns the number of the display set that the bond is in (0 by default). */
    public int getSetSeq() {
        return setSeq;
    }

    public void setSetSeq(int setSeq) {
        this.setSeq = setSeq;
    }
}
