package beldetia.calculations;

import beldetia.calculations.hydrogenize.Hydrogenize;
import beldetia.common.util.MProgressMonitor;
import beldetia.core.calculations.stereo.StereoUtil;
import beldetia.formats.CDKConverter;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

import org.openscience.cdk.aromaticity.Kekulization;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.smiles.SmiFlavor;
import org.openscience.cdk.smiles.SmilesGenerator;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.IntStream;

/**
 * The tautomer engine. A tautomer step moves one hydrogen from a donor to an acceptor atom (C, N,
 * O or S, not both carbon) that are at most the path length (an even number of bonds) apart
 * through the conjugated atoms; the bonds are then laid out again (Kekulé) with each atom's
 * hydrogens as moved and an atom's two double bonds kept (allene, azide). With ring-chain
 * tautomerism a hydroxy group and a carbonyl five or six bonds apart also close to a cyclic
 * hemiacetal, and back. The tautomers are found breadth first from the input, which comes first.
 * <p>
 * Dominance score (ln of the weight): +16 for each aromatic ring, +4 for each Kekulé structure of
 * each aromatic ring system, +8 for each C=O, +6 for each C=S and +6 more if either is conjugated
 * with a C=C or C=N (not an aci-nitro C=N+, which bears an OH; a C=N only if its carbon bears no
 * single-bonded O, N or S with H), +6 for each N=O on an N+ (nitro), -6 on an uncharged N (nitroso) and
 * for each N=N without a single-bonded N (+1 for a triazene's), -1 for each C=N with H on the N,
 * -3 for each N on a C=C (an N on a C=O or C=S carbon: on a C=N whose carbon bears no single-bonded
 * N, +1 where it bears one with one H).
 * Dominant tautomers are those with at least 1 % of the weight.
 */
public class Tautomerization {

    private static final double DOMINANT_LIMIT = 1.0;
    private static final int PROTEIN_PEPTIDE_BONDS = 20;

    private boolean resonantCalc;
    private MProgressMonitor pmon;
    private boolean symmetryFiltering = true;
    private int maxCount = 1000;
    private double pH = Double.NaN;
    private int pathLength = 4;
    private boolean protectAromaticity = true;
    private boolean protectCharge = true;
    private boolean excludeAntiAroma = true;
    private boolean protectDoubleBondStereo;
    private boolean protectAllTetrahedral;
    private boolean protectLabeledTetrahedral;
    private boolean protectEsterGroups = true;
    private boolean ringChain;
    private boolean wigglyBonds;
    private boolean rational;
    private boolean takeDominants;
    private boolean parentConserved;
    private boolean partialNeutralization;

    private Molecule molecule;
    private Molecule rowInput;

    private List<Molecule> tautomers = new ArrayList<Molecule>();
    private double[] distribution;
    private int[] fixedAtoms;
    private boolean criticalError;

    // the input prepared for one enumeration
    private Molecule base;
    private Molecule start;
    private boolean[] flex, locked, ester, piFixed;
    private BitSet aromatic;
    private int[] pairO, pairC;

    public void setResonantCalc(boolean r) {
        resonantCalc = r;
    }

    public void setProgressMonitor(MProgressMonitor pmon) {
        this.pmon = pmon;
    }

    public void setSymmetryFiltering(boolean f) {
        symmetryFiltering = f;
    }

    public void setMaxSpeciesCount(int max) {
        maxCount = max;
    }

    public void setpH(double pH) {
        this.pH = pH;
    }

    public void setTautomerPathLengthCriteria(int length) {
        pathLength = length;
    }

    public void protectAromaticity(boolean p) {
        protectAromaticity = p;
    }

    public void protectCharge(boolean p) {
        protectCharge = p;
    }

    public void excludeAntiAroma(boolean e) {
        excludeAntiAroma = e;
    }

    public void setProtectDoubleBondStereo(boolean p) {
        protectDoubleBondStereo = p;
    }

    public void setProtectAllTetrahedralStereoCenters(boolean p) {
        protectAllTetrahedral = p;
    }

    public void setProtectLabeledTetrahedralStereoCenters(boolean p) {
        protectLabeledTetrahedral = p;
    }

    public void setProtectEsterGroups(boolean p) {
        protectEsterGroups = p;
    }

    public void setRingChainTautomerizationAllowed(boolean r) {
        ringChain = r;
    }

    public boolean isRingChainTauotmerizationAllowed() {
        return ringChain;
    }

    public void setWigglyBondVisibility(boolean v) {
        wigglyBonds = v;
    }

    public void setRationalTautomerGeneration(boolean r) {
        rational = r;
    }

    public void setTakeDominantTautomers(boolean d) {
        takeDominants = d;
    }

    /** With this on, the canonical and the standard form are written into the input molecule. */
    public void setParentOfCanonicalStructureConserved(boolean c) {
        parentConserved = c;
    }

    public void setPartialNeutralization(boolean p) {
        partialNeutralization = p;
    }

    /** Sets the (standardized) molecule to work on. */
    public void setMolecule(Molecule mol) {
        molecule = mol;
    }

    /** Sets the input as the user gave it. */
    public void setRowInputMolecule(Molecule mol) {
        rowInput = mol;
    }

    public boolean getCriticalErrorFlag() {
        return criticalError;
    }

    public int getTCount() {
        return tautomers.size();
    }

    /** Returns tautomer i, null if there is none (no tautomer after a critical error). */
    public Molecule getTMolecule(int i) {
        return i < tautomers.size() ? tautomers.get(i) : null;
    }

    /** Returns the share of tautomer i in percent, NaN if no distribution was calculated or i is past it. */
    public double getTauDistribution(int i) {
        return distribution == null || i >= distribution.length ? Double.NaN : distribution[i];
    }

    /** Returns the atoms whose hydrogens and bonds are the same in the input and all results. */
    public int[] getFixedAtomIndexesForPartialClean() {
        return fixedAtoms;
    }

    /** Returns true if the molecule has at least 20 peptide bonds N-C(=O) next to an alpha carbon. */
    public static boolean isProtein(Molecule mol) {
        int n = 0;
        for (int i = 0; i < mol.getAtomCount(); i++) {
            MolAtom c = mol.getAtom(i);
            boolean carbonyl = false, amide = false, alpha = false;
            for (int b = 0; b < c.getBondCount() && c.getAtno() == 6; b++) {
                MolAtom o = c.getBond(b).getOtherAtom(c);
                carbonyl |= o.getAtno() == 8 && c.getBond(b).getType() == 2;
                amide |= o.getAtno() == 7 && c.getBond(b).getType() == 1;
                for (MolAtom l : o.getAtno() == 6 ? o.getLigands() : new MolAtom[0]) {
                    alpha |= l.getAtno() == 7;
                }
            }
            n += carbonyl && amide && alpha ? 1 : 0;
        }
        return n >= PROTEIN_PEPTIDE_BONDS;
    }

    /** Finds all tautomers (or the dominant ones, if so set). */
    public void createDACouples() {
        List<Molecule> all = enumerate(protectAromaticity);
        if (takeDominants) {
            setDistribution(all);
        } else {
            setResults(all, null);
        }
    }

    /** Finds the dominant tautomers with their shares, the largest first. */
    public void calcDominantTautomerDistribution() {
        setDistribution(enumerate(protectAromaticity));
    }

    /**
     * Returns the canonical tautomer: of all tautomers (aromaticity not protected) those with the
     * most aromatic atoms, of these the ones with the highest score, of these the one with the
     * smallest unique SMILES. It is the same whichever tautomer is given.
     */
    public Molecule createCanonicTautomer() {
        List<Molecule> all = enumerate(false);
        Molecule best = null;
        for (Molecule t : all) {
            int c = best == null ? 1 : aromaticAtoms(t).cardinality() - aromaticAtoms(best).cardinality();
            c = c != 0 ? c : Double.compare(score(t), score(best));
            best = c > 0 || (c == 0 && smiles(t).compareTo(smiles(best)) < 0) ? t : best;
        }
        return conserve(best);
    }

    /** Returns the standard tautomer: the one with the highest dominance score. */
    public Molecule createStandardTautomer() {
        List<Molecule> all = enumerate(protectAromaticity);
        Molecule best = null;
        for (Molecule t : all) {
            best = best == null || score(t) > score(best) ? t : best;
        }
        return conserve(best);
    }

    /** Returns the generic tautomer: the canonical one stands for all the others. */
    public Molecule createGenericTautomer() {
        return createCanonicTautomer();
    }

    private void setDistribution(List<Molecule> all) {
        double[] w = new double[all.size()];
        double max = Double.NEGATIVE_INFINITY, sum = 0;
        for (int i = 0; i < w.length; i++) {
            w[i] = score(all.get(i));
            max = Math.max(max, w[i]);
        }
        for (int i = 0; i < w.length; i++) {
            w[i] = Math.exp(w[i] - max);
            sum += w[i];
        }
        Integer[] order = new Integer[w.length];
        for (int i = 0; i < w.length; i++) {
            order[i] = i;
        }
        Arrays.sort(order, (a, b) -> Double.compare(w[b], w[a]));
        List<Molecule> dominant = new ArrayList<Molecule>();
        double kept = 0;
        for (int i : order) {
            if (100 * w[i] / sum >= DOMINANT_LIMIT) {
                dominant.add(all.get(i));
                kept += w[i];
            }
        }
        double[] d = new double[dominant.size()];
        for (int k = 0; k < d.length; k++) {
            d[k] = 100 * w[order[k]] / kept;
        }
        setResults(dominant, d);
    }

    private void setResults(List<Molecule> list, double[] d) {
        tautomers = list;
        distribution = d;
        fixedAtoms = null;
        if (start == null) {
            return;
        }
        List<Integer> fixed = new ArrayList<Integer>();
        for (int i = 0; i < start.getAtomCount(); i++) {
            boolean same = true;
            for (Molecule t : list) {
                MolAtom a = start.getAtom(i), b = t.getAtom(i);
                same &= a.getImplicitHcount() == b.getImplicitHcount() && a.getBondCount() == b.getBondCount();
                for (int k = 0; same && k < a.getBondCount(); k++) {
                    MolBond other = b.getBondTo(t.getAtom(start.indexOf(a.getBond(k).getOtherAtom(a))));
                    same = other != null && other.getType() == a.getBond(k).getType();
                }
            }
            if (same) {
                fixed.add(i);
            }
        }
        fixedAtoms = fixed.stream().mapToInt(Integer::intValue).toArray();
    }

    /** Writes the form into the input molecule when the parent is conserved. */
    private Molecule conserve(Molecule t) {
        setResults(t == null ? new ArrayList<Molecule>() : new ArrayList<Molecule>(List.of(t)), null);
        if (!parentConserved || t == null) {
            return t;
        }
        Hydrogenize.removeHAtoms(molecule);
        MoleculeGraph.ValenceCheckState state = molecule.getValenceCheckState();
        molecule.setValenceCheckState(MoleculeGraph.ValenceCheckState.OFF);
        for (int i = 0; i < t.getAtomCount(); i++) {
            molecule.getAtom(i).setImplicitHcount(t.getAtom(i).getImplicitHcount());
        }
        for (int k = 0; k < t.getBondCount(); k++) {
            MolBond b = t.getBond(k);
            MolBond p = molecule.getAtom(t.indexOf(b.getAtom1())).getBondTo(molecule.getAtom(t.indexOf(b.getAtom2())));
            if (p != null) {
                p.setType(b.getType());
            }
        }
        molecule.setValenceCheckState(state);
        return molecule;
    }

    /** Returns the input and its tautomers, breadth first, up to the maximum count. */
    private List<Molecule> enumerate(boolean keepAromatic) {
        criticalError = false;
        List<Molecule> found = new ArrayList<Molecule>();
        int[] h0 = prepare();
        boolean[] closed0 = new boolean[h0 == null ? 0 : pairO.length];
        for (int p = 0; p < closed0.length; p++) {
            closed0[p] = base.getAtom(pairO[p]).getBondTo(base.getAtom(pairC[p])) != null;
        }
        start = h0 == null ? null : build(h0, closed0);
        if (start == null) {
            criticalError = true;
            return found;
        }
        aromatic = aromaticAtoms(start);
        Set<String> keys = new HashSet<String>();
        keys.add(key(start, h0, closed0));
        found.add(start);
        ArrayDeque<Object[]> queue = new ArrayDeque<Object[]>();
        queue.add(new Object[] {h0, closed0, start});
        while (!queue.isEmpty() && found.size() < maxCount && (pmon == null || !pmon.isCanceled())) {
            Object[] s = queue.poll();
            for (Object[] next : moves((int[]) s[0], (boolean[]) s[1], (Molecule) s[2])) {
                Molecule m = found.size() < maxCount ? build((int[]) next[0], (boolean[]) next[1]) : null;
                BitSet lost = (BitSet) aromatic.clone();
                lost.andNot(m == null ? lost : aromaticAtoms(m));
                if (m != null && (!keepAromatic || lost.isEmpty()) && !(excludeAntiAroma && isAntiAromatic(m))
                        && keys.add(key(m, (int[]) next[0], (boolean[]) next[1]))) {
                    found.add(m);
                    queue.add(new Object[] {next[0], next[1], m});
                }
            }
        }
        return found;
    }

    /**
     * Prepares the input: a Kekulé copy with implicit hydrogens, and which atoms may take part.
     * @return the hydrogen counts, or null if the input has no Kekulé structure
     */
    private int[] prepare() {
        base = molecule.cloneMolecule();
        Hydrogenize.removeHAtoms(base);
        base.dearomatize();
        base.setValenceCheckState(MoleculeGraph.ValenceCheckState.OFF);
        int n = base.getAtomCount();
        int[] h = new int[n];
        flex = new boolean[n];
        locked = new boolean[n];
        ester = new boolean[n];
        piFixed = new boolean[n];
        List<int[]> pairs = new ArrayList<int[]>();
        boolean kekule = true;
        for (int i = 0; i < n; i++) {
            MolAtom a = base.getAtom(i);
            h[i] = a.getImplicitHcount();
            int v = h[i], atno = a.getAtno(), q = a.getCharge(), doubles = 0;
            boolean carbonyl = false, single = false;
            for (int b = 0; b < a.getBondCount(); b++) {
                MolBond bond = a.getBond(b);
                v += bond.getType();
                doubles += bond.getType() == 2 ? 1 : 0;
                kekule &= bond.getType() != MolBond.AROMATIC;
                carbonyl |= bond.getOtherAtom(a).getAtno() == 8 && bond.getType() == 2;
                single |= bond.getOtherAtom(a).getAtno() == 8 && bond.getType() == 1;
            }
            // normal valence: C 4 (3 if charged), N 3, O and S 2, one more for each + charge; an atom
            // with two double bonds (allene, azide) keeps them
            int normal = atno == 6 ? (q == 0 ? 4 : 3) : atno == 7 ? 3 + q : atno == 8 || atno == 16 ? 2 + q : -1;
            flex[i] = v == normal && a.getRadical() == 0 && doubles < 2;
            locked[i] = !flex[i] || (protectCharge && q != 0);
            if (atno == 6 && carbonyl && single) {
                ester[i] = true;
                for (MolAtom o : a.getLigands()) {
                    ester[base.indexOf(o)] |= o.getAtno() == 8;
                }
            }
        }
        if (!kekule) {
            return null;
        }
        int[] stereo = protectAllTetrahedral || protectLabeledTetrahedral
                ? StereoUtil.getPossibleAtomCenteredStereoAtoms(base) : new int[0];
        int[] noParity = protectAllTetrahedral || !protectLabeledTetrahedral
                ? new int[0] : StereoUtil.getPossibleAtomCenteredStereoAtomsWithNoParity(base);
        for (int i : stereo) {
            locked[i] |= Arrays.stream(noParity).noneMatch(k -> k == i);
        }
        for (int k = 0; k < base.getBondCount(); k++) {
            MolBond b = base.getBond(k);
            int i1 = base.indexOf(b.getAtom1()), i2 = base.indexOf(b.getAtom2());
            // a double bond that can be E/Z: not in a ring, both ends with another neighbour
            if (protectDoubleBondStereo && b.getType() == 2 && !base.isRingBond(b)
                    && b.getAtom1().getBondCount() > 1 && b.getAtom2().getBondCount() > 1) {
                piFixed[i1] = piFixed[i2] = locked[i1] = locked[i2] = true;
            }
        }
        for (int o = 0; o < n && ringChain; o++) {
            MolAtom a = base.getAtom(o);
            for (int c = 0; c < n && a.getAtno() == 8 && flex[o]; c++) {
                MolAtom ca = base.getAtom(c);
                MolBond bond = a.getBondTo(ca);
                int oxygens = 0;
                boolean carbonyl = false;
                for (int b = 0; b < ca.getBondCount(); b++) {
                    oxygens += ca.getBond(b).getOtherAtom(ca).getAtno() == 8 ? 1 : 0;
                    carbonyl |= ca.getBond(b).getOtherAtom(ca).getAtno() == 8 && ca.getBond(b).getType() == 2;
                }
                // open: a hydroxy group and an aldehyde or ketone; closed: a cyclic hemiacetal
                boolean open = bond == null && h[o] > 0 && carbonyl && oxygens == 1 && a.getBondCount() == 1;
                boolean closed = bond != null && h[o] == 0 && !carbonyl && oxygens == 2 && a.getBondCount() == 2;
                int d = ca.getAtno() == 6 && flex[c] && (open || closed) ? distance(base, o, c, bond) : 0;
                if (d == 4 || d == 5) {
                    pairs.add(new int[] {o, c});
                }
            }
        }
        pairO = pairs.stream().mapToInt(p -> p[0]).toArray();
        pairC = pairs.stream().mapToInt(p -> p[1]).toArray();
        return h;
    }

    /** Returns the number of bonds between two atoms, not using one bond; -1 if not joined. */
    private static int distance(Molecule m, int from, int to, MolBond skip) {
        int[] d = new int[m.getAtomCount()];
        Arrays.fill(d, -1);
        d[from] = 0;
        ArrayDeque<MolAtom> queue = new ArrayDeque<MolAtom>(List.of(m.getAtom(from)));
        while (!queue.isEmpty()) {
            MolAtom u = queue.poll();
            for (int b = 0; b < u.getBondCount(); b++) {
                MolAtom v = u.getBond(b).getOtherAtom(u);
                if (u.getBond(b) != skip && d[m.indexOf(v)] < 0) {
                    d[m.indexOf(v)] = d[m.indexOf(u)] + 1;
                    queue.add(v);
                }
            }
        }
        return d[to];
    }

    /**
     * Returns the aromatized tautomer with these hydrogen counts and ring closures, or null if it
     * has no Kekulé structure that the valence check leaves with these hydrogen counts.
     */
    private Molecule build(int[] h, boolean[] closed) {
        Molecule m = base.cloneMolecule();
        for (int p = 0; p < pairO.length; p++) {
            MolAtom o = m.getAtom(pairO[p]), c = m.getAtom(pairC[p]);
            MolBond b = o.getBondTo(c);
            if (closed[p] && b == null) {
                m.add(new MolBond(o, c, 1));
            } else if (!closed[p] && b != null) {
                m.removeBond(b);
            }
        }
        for (int i = 0; i < h.length; i++) {
            m.getAtom(i).setImplicitHcount(h[i]);
        }
        IAtomContainer ac = CDKConverter.toCDK(m);
        for (int k = 0; k < m.getBondCount(); k++) {
            MolBond b = m.getBond(k);
            int i1 = m.indexOf(b.getAtom1()), i2 = m.indexOf(b.getAtom2());
            if (flex[i1] && flex[i2] && b.getType() <= 2 && !(piFixed[i1] && piFixed[i2] && b.getType() == 2)
                    && !isPair(i1, i2)) {
                IBond cb = ac.getBond(k);
                cb.setOrder(IBond.Order.UNSET);
                cb.setIsAromatic(true);
                cb.getBegin().setIsAromatic(true);
                cb.getEnd().setIsAromatic(true);
            }
        }
        try {
            Kekulization.kekulize(ac);
        } catch (CDKException e) {
            return null;
        }
        for (int k = 0; k < m.getBondCount(); k++) {
            m.getBond(k).setType(ac.getBond(k).getOrder().numeric());
        }
        m.aromatize();
        m.setValenceCheckState(molecule.getValenceCheckState());
        return IntStream.range(0, h.length).allMatch(i -> m.getAtom(i).getImplicitHcount() == h[i]) ? m : null;
    }

    private boolean isPair(int i1, int i2) {
        for (int p = 0; p < pairO.length; p++) {
            if ((pairO[p] == i1 && pairC[p] == i2) || (pairO[p] == i2 && pairC[p] == i1)) {
                return true;
            }
        }
        return false;
    }

    /** Returns the hydrogen moves (and ring closures or openings) from a tautomer. */
    private List<Object[]> moves(int[] h, boolean[] closed, Molecule m) {
        int n = h.length;
        boolean[] pi = new boolean[n];
        for (int k = 0; k < m.getBondCount(); k++) {
            MolBond b = m.getBond(k);
            if (b.getType() == 2 || b.getType() == MolBond.AROMATIC) {
                pi[m.indexOf(b.getAtom1())] = pi[m.indexOf(b.getAtom2())] = true;
            }
        }
        int[][] ctab = m.getCtab();
        List<Object[]> moves = new ArrayList<Object[]>();
        for (int d = 0; d < n; d++) {
            if (h[d] == 0 || locked[d]) {
                continue;
            }
            int[] all = distances(ctab, d, pi, false);
            int[] noEster = protectEsterGroups ? distances(ctab, d, pi, true) : all;
            for (int a = 0; a < n; a++) {
                boolean carbonEnd = m.getAtom(d).getAtno() == 6 || m.getAtom(a).getAtno() == 6;
                int dist = carbonEnd ? noEster[a] : all[a];
                if (!locked[a] && dist > 0
                        && !(m.getAtom(d).getAtno() == 6 && m.getAtom(a).getAtno() == 6)) {
                    int[] h2 = h.clone();
                    h2[d]--;
                    h2[a]++;
                    moves.add(new Object[] {h2, closed});
                }
            }
        }
        for (int p = 0; p < pairO.length; p++) {
            for (int y : ctab[pairC[p]]) {
                MolBond b = m.getAtom(pairC[p]).getBondTo(m.getAtom(y));
                // closing: the hydroxy H goes to the carbonyl O;
                // opening: the OH of the hemiacetal gives its H to the ring O
                int from = closed[p] ? y : pairO[p], to = closed[p] ? pairO[p] : y;
                if (y != pairO[p] && m.getAtom(y).getAtno() == 8 && b.getType() == (closed[p] ? 1 : 2)
                        && h[from] > 0 && !locked[y] && !locked[pairO[p]]) {
                    int[] h2 = h.clone();
                    h2[from]--;
                    h2[to]++;
                    boolean[] c2 = closed.clone();
                    c2[p] = !closed[p];
                    moves.add(new Object[] {h2, c2});
                }
            }
        }
        return moves;
    }

    /**
     * Returns the shortest even number of bonds from an atom through conjugated atoms to each
     * atom, up to the path length; -1 if there is none.
     */
    private int[] distances(int[][] ctab, int from, boolean[] pi, boolean avoidEster) {
        // walks (atom, parity) pairs, so that a ring gives both an odd and an even way round
        int[] d = new int[2 * ctab.length];
        Arrays.fill(d, -1);
        d[2 * from] = 0;
        ArrayDeque<Integer> queue = new ArrayDeque<Integer>(List.of(2 * from));
        while (!queue.isEmpty()) {
            int u = queue.poll();
            for (int v : d[u] < pathLength ? ctab[u / 2] : new int[0]) {
                int w = 2 * v + 1 - u % 2;
                if (d[w] < 0 && v != from && pi[v] && flex[v] && !(avoidEster && ester[v])) {
                    d[w] = d[u] + 1;
                    queue.add(w);
                }
            }
        }
        int[] even = new int[ctab.length];
        for (int i = 0; i < even.length; i++) {
            even[i] = d[2 * i];
        }
        return even;
    }

    private String key(Molecule m, int[] h, boolean[] closed) {
        return symmetryFiltering ? smiles(m) : Arrays.toString(h) + Arrays.toString(closed);
    }

    private static BitSet aromaticAtoms(Molecule m) {
        BitSet arom = new BitSet();
        for (int k = 0; k < m.getBondCount(); k++) {
            MolBond b = m.getBond(k);
            if (b.getType() == MolBond.AROMATIC) {
                arom.set(m.indexOf(b.getAtom1()));
                arom.set(m.indexOf(b.getAtom2()));
            }
        }
        return arom;
    }

    /**
     * Returns true if a ring is antiaromatic: conjugated all round (each atom with a double bond,
     * or N, O, S giving a lone pair) with 4n pi electrons.
     */
    private static boolean isAntiAromatic(Molecule m) {
        for (int[] ring : m.getCSSR()) {
            int electrons = 0;
            boolean conjugated = true;
            for (int k = 0; k < ring.length; k++) {
                MolAtom a = m.getAtom(ring[k]);
                MolAtom prev = m.getAtom(ring[(k + ring.length - 1) % ring.length]);
                MolAtom next = m.getAtom(ring[(k + 1) % ring.length]);
                boolean endo = false, exo = false;
                for (int b = 0; b < a.getBondCount(); b++) {
                    MolAtom o = a.getBond(b).getOtherAtom(a);
                    endo |= a.getBond(b).getType() == 2 && (o == prev || o == next);
                    exo |= a.getBond(b).getType() == 2 && o != prev && o != next;
                    conjugated &= a.getBond(b).getType() != MolBond.AROMATIC;
                }
                int atno = a.getAtno();
                electrons += endo ? 1 : exo ? 0 : 2;
                conjugated &= endo || exo || atno == 7 || atno == 8 || atno == 16;
            }
            if (conjugated && electrons % 4 == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * The dominance score: 16 for each aromatic ring, 4 for each Kekulé structure of each aromatic
     * ring system, 8 for each C=O, 6 for each C=S and 6 more if either is conjugated with a C=C or
     * C=N (not an aci-nitro C=N+, nor one on a carbon with a single-bonded O, N or S with H), 6 for each
     * N+=O, -6 for each N=O and N=N (+1 for a triazene's), -1 for each C=N-H, -3 for each N on a C=C
     * (an N on a C=O or C=S carbon: on a C=N whose carbon bears no single-bonded N, +1 if it bears
     * one with one H).
     */
    private static double score(Molecule m) {
        Molecule kekule = m.cloneMolecule();
        kekule.dearomatize();
        BitSet open = new BitSet();
        for (int k = m.getBondCount() - 1; k >= 0; k--) {
            if (m.getBond(k).getType() == MolBond.AROMATIC && kekule.getBond(k).getType() == 2) {
                open.set(m.indexOf(m.getBond(k).getAtom1()));
                open.set(m.indexOf(m.getBond(k).getAtom2()));
            } else if (m.getBond(k).getType() != MolBond.AROMATIC) {
                kekule.removeBond(kekule.getBond(k));
            }
        }
        // the aromatic ring systems are what the aromatic bonds join
        int[] system = kekule.getFragIds();
        double s = 0;
        for (int i = open.nextSetBit(0); i >= 0; i = open.nextSetBit(0)) {
            BitSet part = new BitSet();
            for (int j = i; j >= 0; j = open.nextSetBit(j + 1)) {
                part.set(j, system[j] == system[i]);
            }
            open.andNot(part);
            s += 4 * kekuleStructures(m, part);
        }
        for (int[] ring : m.getCSSR()) {
            boolean arom = true;
            for (int k = 0; k < ring.length; k++) {
                MolBond b = m.getAtom(ring[k]).getBondTo(m.getAtom(ring[(k + 1) % ring.length]));
                arom &= b.getType() == MolBond.AROMATIC;
            }
            s += arom ? 16 : 0;
        }
        for (int k = 0; k < m.getBondCount(); k++) {
            MolBond b = m.getBond(k);
            MolAtom c = b.getAtom1().getAtno() < b.getAtom2().getAtno() ? b.getAtom1() : b.getAtom2(), x = b.getOtherAtom(c);
            // a single-bonded N on c (amidine, guanidine) or on either N of an N=N (triazene); one
            // with one H leaves an acyl amidine's amino form no C=N-H to lose
            if (b.getType() == 2 && c.getAtno() == 6) {
                s += x.getAtno() == 8 || x.getAtno() == 16 ? (x.getAtno() == 8 ? 8 : 6) + (conjugated(c, 6, 7) ? 6 : 0)
                        : x.getAtno() == 7 ? (x.getImplicitHcount() > 0 ? -1 : 0)
                        + (conjugated(x, 8, 16) ? (bearsN(c, 1) ? 1 : bearsN(c, -1) ? 0 : -3) : 0) : 0;
            } else if (b.getType() == 2 && c.getAtno() == 7 && (x.getAtno() == 8 || x.getAtno() == 7)) {
                boolean triazene = x.getAtno() == 7 && (bearsN(c, -1) || bearsN(x, -1));
                s += c.getCharge() > 0 && x.getAtno() == 8 ? 6 : triazene ? 1 : -6;
            }
        }
        for (MolAtom a : m.getAtomArray()) {
            s += a.getAtno() == 7 && conjugated(a, 6) && !conjugated(a, 8, 16) ? -3 : 0;
        }
        return s;
    }

    /** Returns the number of ways to lay double bonds along the aromatic bonds onto the open atoms. */
    private static int kekuleStructures(Molecule m, BitSet open) {
        int i = open.nextSetBit(0), n = i < 0 ? 1 : 0;
        for (int b = 0; i >= 0 && b < m.getAtom(i).getBondCount(); b++) {
            MolBond bond = m.getAtom(i).getBond(b);
            int j = m.indexOf(bond.getOtherAtom(m.getAtom(i)));
            if (bond.getType() == MolBond.AROMATIC && open.get(j)) {
                BitSet rest = (BitSet) open.clone();
                rest.clear(i);
                rest.clear(j);
                n += kekuleStructures(m, rest);
            }
        }
        return n;
    }

    /** Returns true if the atom has a single-bonded N, with h hydrogens (any number if h is negative). */
    private static boolean bearsN(MolAtom a, int h) {
        return Arrays.stream(a.getLigands()).anyMatch(y -> y.getAtno() == 7 && a.getBondTo(y).getType() == 1
                && (h < 0 || y.getImplicitHcount() == h));
    }

    /**
     * Returns true if a carbon neighbour of the atom has a double bond to another atom of these
     * elements, not a charged one that bears an OH (aci-nitro), to an N only if that carbon bears no
     * single-bonded O, N or S with H (no lactim, amidine or thiolactim).
     */
    private static boolean conjugated(MolAtom c, int... atnos) {
        for (MolAtom y : c.getLigands()) {
            boolean imidic = Arrays.stream(y.getLigands()).anyMatch(w -> y.getBondTo(w).getType() == 1
                    && (w.getAtno() == 7 || w.getAtno() == 8 || w.getAtno() == 16) && w.getImplicitHcount() > 0);
            for (int k = 0; k < y.getBondCount(); k++) {
                MolAtom z = y.getBond(k).getOtherAtom(y);
                boolean aci = z.getCharge() != 0
                        && Arrays.stream(z.getLigands()).anyMatch(w -> w.getAtno() == 8 && w.getImplicitHcount() > 0);
                if (y.getAtno() == 6 && Arrays.stream(atnos).anyMatch(n -> n == z.getAtno()) && z != c && y.getBond(k).getType() == 2
                        && !aci && !(imidic && z.getAtno() == 7)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Returns the unique SMILES of a molecule. */
    private static String smiles(Molecule m) {
        try {
            return new SmilesGenerator(SmiFlavor.Unique | SmiFlavor.UseAromaticSymbols).create(CDKConverter.toCDK(m));
        } catch (CDKException e) {
            throw new IllegalStateException(e);
        }
    }
}
