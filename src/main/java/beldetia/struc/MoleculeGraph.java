package beldetia.struc;

import beldetia.core.calculations.valencecheck.MoleculeWithValence;
import beldetia.core.calculations.valencecheck.ValenceCheckFactory;
import beldetia.formats.CDKConverter;

import org.openscience.cdk.graph.Cycles;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A molecule graph: atoms, bonds and the valence state computed for them. The atom index is the
 * atom reference of the valence check.
 */
public class MoleculeGraph implements MoleculeWithValence<Integer> {

    /** How the valence check treats aromatic atoms with two possible electron counts. */
    public enum ValenceCheckState { OFF, AMBIGUOUS_AROMATIC_ATOMS_IGNORED, FULL }

    final List<MolAtom> atoms = new ArrayList<>();
    final List<MolBond> bonds = new ArrayList<>();
    private int dim;
    private ValenceCheckState valenceCheckState = ValenceCheckState.AMBIGUOUS_AROMATIC_ATOMS_IGNORED;

    public int getAtomCount() {
        return atoms.size();
    }

    /** @throws ArrayIndexOutOfBoundsException for an index outside the atoms */
    public MolAtom getAtom(int i) {
        if (i < 0 || i >= atoms.size()) {
            throw new ArrayIndexOutOfBoundsException(i);
        }
        return atoms.get(i);
    }

    public MolAtom[] getAtomArray() {
        return atoms.toArray(new MolAtom[0]);
    }

    public int indexOf(MolAtom a) {
        return atoms.indexOf(a);
    }

    public int getBondCount() {
        return bonds.size();
    }

    public MolBond getBond(int i) {
        return bonds.get(i);
    }

    public int indexOf(MolBond b) {
        return bonds.indexOf(b);
    }

    public boolean isEmpty() {
        return atoms.isEmpty();
    }

    /** Returns the dimension of the coordinates: 0, 2 or 3. */
    public int getDim() {
        return dim;
    }

    public void setDim(int dim) {
        this.dim = dim;
    }

    public void add(MolAtom a) {
        a.parent = this;
        atoms.add(a);
        valenceCheck();
    }

    public void add(MolBond b) {
        bonds.add(b);
        b.getAtom1().bonds.add(b);
        b.getAtom2().bonds.add(b);
        valenceCheck();
    }

    public void removeBond(MolBond b) {
        bonds.remove(b);
        b.getAtom1().bonds.remove(b);
        b.getAtom2().bonds.remove(b);
        valenceCheck();
    }

    public void removeAtom(MolAtom a) {
        for (MolBond b : a.bonds.toArray(new MolBond[0])) {
            bonds.remove(b);
            b.getOtherAtom(a).bonds.remove(b);
        }
        a.bonds.clear();
        atoms.remove(a);
        a.parent = null;
        valenceCheck();
    }

    public void removeAtom(int i) {
        removeAtom(getAtom(i));
    }

    public ValenceCheckState getValenceCheckState() {
        return valenceCheckState;
    }

    /** Sets the valence check state and checks the molecule again. */
    public void setValenceCheckState(ValenceCheckState state) {
        valenceCheckState = state;
        valenceCheck();
    }

    /** Sets the implicit hydrogen counts and valence error flags of the atoms. */
    public void valenceCheck() {
        ValenceCheckFactory.createValenceChecker().checkValence(this);
    }

    public MolBond[] getBondArray() {
        return bonds.toArray(new MolBond[0]);
    }

    /** Appends copies of the atoms and bonds of another graph. */
    public void fuse(MoleculeGraph g) {
        ValenceCheckState state = valenceCheckState;
        copyGraph(g);
        valenceCheckState = state;
    }

    /**
     * Returns the fragment (connected component) index of each atom.
     */
    public int[] getFragIds() {
        int[] frag = new int[atoms.size()];
        Arrays.fill(frag, -1);
        int count = 0;
        for (int i = 0; i < frag.length; i++) {
            if (frag[i] < 0) {
                List<MolAtom> queue = new ArrayList<>();
                queue.add(atoms.get(i));
                frag[i] = count;
                for (int k = 0; k < queue.size(); k++) {
                    for (MolAtom o : queue.get(k).getLigands()) {
                        if (frag[atoms.indexOf(o)] < 0) {
                            frag[atoms.indexOf(o)] = count;
                            queue.add(o);
                        }
                    }
                }
                count++;
            }
        }
        return frag;
    }

    /**
     * Returns the number of fragments (connected components).
     * @param opts unused
     */
    public int getFragCount(int opts) {
        return (int) Arrays.stream(getFragIds()).distinct().count();
    }

    /** Returns the smallest set of smallest rings, each as atom indices along the ring. */
    public int[][] getCSSR() {
        Cycles c = Cycles.sssr(CDKConverter.toCDK(this));
        int[][] paths = c.paths();
        int[][] rings = new int[paths.length][];
        for (int i = 0; i < paths.length; i++) {
            rings[i] = Arrays.copyOf(paths[i], paths[i].length - 1);
        }
        return rings;
    }

    /** Marks the bonds of aromatic rings (Hückel 4n+2 electrons) as aromatic bonds. */
    public void aromatize() {
        aromatize(1);
    }

    /**
     * Marks the bonds of aromatic rings as aromatic bonds.
     * @param method unused: one aromaticity model serves all
     */
    public void aromatize(int method) {
        CDKConverter.aromatize(this);
    }

    /** Gives aromatic rings alternating single and double bonds. */
    public void dearomatize() {
        CDKConverter.kekulize(this);
    }

    /** Appends copies of the atoms and bonds of another graph, with its valence check state. */
    void copyGraph(MoleculeGraph g) {
        valenceCheckState = g.valenceCheckState;
        for (MolAtom a : g.atoms) {
            MolAtom c = a.cloneAtom();
            c.parent = this;
            atoms.add(c);
        }
        int offset = atoms.size() - g.atoms.size();
        for (MolBond b : g.bonds) {
            MolBond c = new MolBond(atoms.get(offset + g.atoms.indexOf(b.getAtom1())),
                    atoms.get(offset + g.atoms.indexOf(b.getAtom2())), b.getType());
            c.setFlags(b.getFlags());
            bonds.add(c);
            c.getAtom1().bonds.add(c);
            c.getAtom2().bonds.add(c);
        }
    }

    /** Returns the neighbour indices of each atom, in the order of its bonds. */
    public int[][] getCtab() {
        int[][] ctab = new int[atoms.size()][];
        for (int i = 0; i < ctab.length; i++) {
            MolAtom a = atoms.get(i);
            ctab[i] = new int[a.bonds.size()];
            for (int b = 0; b < ctab[i].length; b++) {
                ctab[i][b] = atoms.indexOf(a.bonds.get(b).getOtherAtom(a));
            }
        }
        return ctab;
    }

    /**
     * Computes graph invariants: atoms get equal numbers if and only if they are not told apart
     * by element, charge, hydrogens, radical and the invariants of their neighbours.
     * @param out the array to fill, or null
     * @param options unused
     * @return the invariants
     */
    public int[] getGrinv(int[] out, int options) {
        int n = atoms.size();
        long[] key = new long[n];
        for (int i = 0; i < n; i++) {
            MolAtom a = atoms.get(i);
            key[i] = ((a.getAtno() * 32L + a.getCharge() + 16) * 8 + a.getImplicitHcount()) * 8 + a.getRadical();
        }
        int[] rank = ranks(key);
        int classes = -1;
        int[][] ctab = getCtab();
        while (classes != count(rank)) {
            classes = count(rank);
            String[] sig = new String[n];
            for (int i = 0; i < n; i++) {
                long[] nb = new long[ctab[i].length];
                for (int b = 0; b < nb.length; b++) {
                    nb[b] = rank[ctab[i][b]] * 8L + atoms.get(i).bonds.get(b).getType();
                }
                Arrays.sort(nb);
                sig[i] = rank[i] + ":" + Arrays.toString(nb);
            }
            String[] sorted = sig.clone();
            Arrays.sort(sorted);
            for (int i = 0; i < n; i++) {
                rank[i] = Arrays.binarySearch(sorted, sig[i]);
            }
            rank = ranks(Arrays.stream(rank).asLongStream().toArray());
        }
        if (out == null || out.length < n) {
            out = new int[n];
        }
        System.arraycopy(rank, 0, out, 0, n);
        return out;
    }

    private static int[] ranks(long[] key) {
        long[] sorted = Arrays.stream(key).distinct().sorted().toArray();
        int[] r = new int[key.length];
        for (int i = 0; i < key.length; i++) {
            r[i] = Arrays.binarySearch(sorted, key[i]);
        }
        return r;
    }

    private static int count(int[] rank) {
        return (int) Arrays.stream(rank).distinct().count();
    }

    /**
     * Returns the local parity of an atom from its 3D coordinates or from 2D coordinates with
     * wedge bonds: 1 odd, 2 even. Where the coordinates give none, the parity kept on the atom
     * (read without coordinates) answers, 0 if there is none. The ligands are taken in atom index
     * order, an implicit hydrogen last.
     */
    public int getLocalParity(int i) {
        MolAtom a = atoms.get(i);
        int[] nb = getCtab()[i];
        if (dim < 2 || nb.length + a.getImplicitHcount() != 4 || nb.length < 3) {
            return a.getParity();
        }
        Arrays.sort(nb);
        double[][] v = new double[4][];
        boolean wedge = dim == 3;
        for (int k = 0; k < nb.length; k++) {
            MolAtom l = atoms.get(nb[k]);
            double z = l.getZ() - a.getZ();
            if (dim == 2) {
                MolBond b = a.getBondTo(l);
                int f = b.getFlags();
                z = f == 0 ? 0 : (f == MolBond.UP ? 1 : -1) * (b.getAtom1() == a ? 1 : -1);
                wedge |= f != 0 && b.getAtom1() == a;
            }
            v[k] = new double[] {l.getX() - a.getX(), l.getY() - a.getY(), z};
        }
        if (!wedge) {
            return a.getParity();
        }
        if (nb.length == 3) { // the implicit H points away from the other three
            v[3] = new double[] {-(v[0][0] + v[1][0] + v[2][0]), -(v[0][1] + v[1][1] + v[2][1]),
                    -(v[0][2] + v[1][2] + v[2][2])};
        }
        double det = 0;
        for (int k = 0; k < 3; k++) {
            double[] p = v[(k + 1) % 3], q = v[(k + 2) % 3];
            det += (v[k][0] - v[3][0]) * ((p[1] - v[3][1]) * (q[2] - v[3][2]) - (p[2] - v[3][2]) * (q[1] - v[3][1]));
        }
        return Math.abs(det) < 1e-6 ? a.getParity() : det > 0 ? 1 : 2;
    }

    /** Returns true if the atom has a bond that is not a bridge. */
    public boolean isAtomInRing(int i) {
        MolAtom a = atoms.get(i);
        for (MolBond b : a.bonds) {
            if (isRingBond(b)) {
                return true;
            }
        }
        return false;
    }

    /** Returns true if the two ends of the bond are also joined without it. */
    public boolean isRingBond(MolBond bond) {
        List<MolAtom> queue = new ArrayList<>();
        queue.add(bond.getAtom1());
        for (int k = 0; k < queue.size(); k++) {
            for (MolBond b : queue.get(k).bonds) {
                MolAtom o = b.getOtherAtom(queue.get(k));
                if (b != bond && !queue.contains(o)) {
                    if (o == bond.getAtom2()) {
                        return true;
                    }
                    queue.add(o);
                }
            }
        }
        return false;
    }

    // MoleculeWithValence

    @Override
    public List<Integer> getAtomReferenceList() {
        List<Integer> l = new ArrayList<>();
        for (int i = 0; i < atoms.size(); i++) {
            l.add(i);
        }
        return l;
    }

    @Override
    public int getLigandCount(Integer a) {
        return atoms.get(a).bonds.size();
    }

    @Override
    public Integer[] getLigands(Integer a) {
        Integer[] l = new Integer[getLigandCount(a)];
        for (int i = 0; i < l.length; i++) {
            l[i] = getLigand(a, i);
        }
        return l;
    }

    @Override
    public BondType[] getLigandBondTypes(Integer a) {
        BondType[] t = new BondType[getLigandCount(a)];
        for (int i = 0; i < t.length; i++) {
            t[i] = getLigandBondType(a, i);
        }
        return t;
    }

    @Override
    public int[] getLigandAtnos(Integer a) {
        int[] t = new int[getLigandCount(a)];
        for (int i = 0; i < t.length; i++) {
            t[i] = getLigandAtno(a, i);
        }
        return t;
    }

    @Override
    public Integer getLigand(Integer a, int index) {
        MolAtom atom = atoms.get(a);
        return atoms.indexOf(atom.bonds.get(index).getOtherAtom(atom));
    }

    @Override
    public BondType getLigandBondType(Integer a, int index) {
        return BondType.of(atoms.get(a).bonds.get(index).getType());
    }

    @Override
    public int getLigandAtno(Integer a, int index) {
        return atoms.get(getLigand(a, index)).getAtno();
    }

    @Override
    public int getCharge(Integer a) {
        return atoms.get(a).getCharge();
    }

    @Override
    public int getAtomicNumber(Integer a) {
        return atoms.get(a).getAtno();
    }

    @Override
    public int getRadicalCount(Integer a) {
        return atoms.get(a).getRadical();
    }

    @Override
    public int getValenceProperty(Integer a) {
        return atoms.get(a).getValenceProp();
    }

    @Override
    public int getImplicitHCount(Integer a) {
        return atoms.get(a).getImplicitHcount();
    }

    @Override
    public int getFreeAttachmentPoints(Integer a) {
        return 0;
    }

    @Override
    public boolean hasQueryProp(Integer a) {
        return false;
    }

    @Override
    public boolean isAtomInRing(Integer a) {
        return isAtomInRing(a.intValue());
    }

    @Override
    public boolean isAcceptedSpecialLigand(Integer a) {
        int atno = atoms.get(a).getAtno();
        return atno == 0 || atno > PeriodicSystem.getElementCount();
    }
}
