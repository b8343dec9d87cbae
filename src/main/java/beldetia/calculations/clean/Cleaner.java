package beldetia.calculations.clean;

import beldetia.calculations.hydrogenize.Hydrogenize;
import beldetia.common.util.MProgressMonitor;
import beldetia.formats.CDKConverter;
import beldetia.marvin.modelling.linalg.GradientOptimization;
import beldetia.marvin.modelling.mm.Dreiding;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.util.MolAligner;

import org.openscience.cdk.graph.ConnectivityChecker;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.layout.StructureDiagramGenerator;
import org.openscience.cdk.modeling.builder3d.ModelBuilder3D;
import org.openscience.cdk.silent.SilentChemObjectBuilder;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.stream.IntStream;

/**
 * Computes 2D or 3D coordinates of a molecule.
 */
public final class Cleaner {

    private Cleaner() {
    }

    /**
     * Gives the molecule new coordinates in the dimension asked for. In 3D, CDK's geometry is
     * built with all hydrogens as atoms and minimised with the DREIDING force field; the implicit
     * hydrogens stay implicit; the stereo centres keep their parity. In 2D, CDK's wedges come with
     * the coordinates.
     * @param dim 2 or 3
     * @param opts unused
     * @return true on success; the molecule is unchanged otherwise
     */
    public static boolean clean(Molecule m, int dim, String opts) {
        Molecule built = m.cloneMolecule();
        int[] parity = new int[m.getAtomCount()];
        for (int i = 0; i < parity.length; i++) {
            parity[i] = m.getLocalParity(i);
        }
        if (dim == 3) {
            Hydrogenize.addHAtoms(built);
        }
        IAtomContainer ac = CDKConverter.toCDK(built);
        try {
            if (dim == 3) {
                build3D(ac);
            } else {
                StructureDiagramGenerator sdg = new StructureDiagramGenerator();
                sdg.generateCoordinates(ac);
            }
        } catch (Exception e) {
            return false;
        }
        if (dim == 3) {
            for (int i = 0; i < built.getAtomCount(); i++) {
                Point3d p = ac.getAtom(i).getPoint3d();
                built.getAtom(i).setXYZ(p.x, p.y, p.z);
            }
            built.setDim(3);
            // a centre set right may come back wrong from the minimisation (fused rings): set again
            for (int round = 0; round < 3 && (setStereo(built, parity) || round == 0); round++) {
                Dreiding ff = new Dreiding();
                if (ff.init(built)) {
                    try {
                        new GradientOptimization(ff).run();
                    } catch (GradientOptimization.GradientOptimizationException e) {
                        // the last coordinates are kept
                    }
                    built = ff.getMoleculeWithLastUsedCoordinates();
                }
            }
        }
        for (int i = 0; i < m.getAtomCount(); i++) {
            IAtom a = ac.getAtom(i);
            MolAtom ma = m.getAtom(i);
            if (dim == 3) {
                ma.setXYZ(built.getAtom(i).getX(), built.getAtom(i).getY(), built.getAtom(i).getZ());
            } else {
                ma.setXYZ(a.getPoint2d().x, a.getPoint2d().y, 0);
            }
        }
        if (dim != 3) {
            setWedges(m, ac);
        }
        m.setDim(dim == 3 ? 3 : 2);
        return true;
    }

    /** Gives the bonds CDK's wedges, each drawn from its centre as CDK draws it. */
    private static void setWedges(Molecule m, IAtomContainer ac) {
        for (int i = 0; i < m.getBondCount(); i++) {
            IBond b = ac.getBond(i);
            MolBond mb = m.getBond(i);
            if (m.indexOf(mb.getAtom1()) != ac.indexOf(b.getBegin())) {
                mb.reverse();
            }
            mb.setFlags(b.getStereo() == IBond.Stereo.UP ? MolBond.UP
                    : b.getStereo() == IBond.Stereo.DOWN ? MolBond.DOWN : 0);
        }
    }

    /**
     * Sets right each atom with a parity whose 3D parity differs from the one asked for: a fragment
     * whose centres are all wrong, or with a wrong bridgehead or centre whose bonds are all ring bonds
     * and no right one, is mirrored (the next round sets its other centres right),
     * else a wrong centre of four ligands and its smallest ligand branch not in a ring through it
     * (its hydrogen, where it has one) are reflected through the plane of its other three ligands; a
     * centre whose bonds are all ring bonds takes instead its smallest ring that hangs on it alone (through
     * two of its ligands), and the first of two wrong atoms of a three-membered ring takes the ring's third
     * atom (in no other ring) with what hangs on it, each through the plane of the centre and its other two ligands.
     * @return true if an atom was wrong
     */
    private static boolean setStereo(Molecule m, int[] parity) {
        int[] frag = m.getFragIds();
        Set<Integer> right = new HashSet<>(), wrong = new HashSet<>(); // fragments with such centres
        List<Integer> fix = new ArrayList<>();
        for (int i = 0; i < parity.length; i++) {
            if (parity[i] != 0) {
                boolean ok = m.getLocalParity(i) == parity[i];
                (ok ? right : wrong).add(frag[i]);
                if (!ok) {
                    fix.add(i);
                }
            }
        }
        Set<Integer> mirror = new HashSet<>(wrong); // fragments set right by mirroring them
        mirror.removeAll(right);
        int[][] rings = fix.isEmpty() ? null : m.getCSSR();
        // fragments with a wrong and with a right bridgehead or centre whose bonds are all ring bonds
        Set<Integer> wrongBridge = new HashSet<>(), rightBridge = new HashSet<>();
        for (int i = 0; rings != null && i < parity.length; i++) {
            MolAtom c = m.getAtom(i);
            if (parity[i] != 0 && (allRingBonds(m, c) || isBridgehead(m, rings, i))) {
                (fix.contains(i) ? wrongBridge : rightBridge).add(frag[i]);
            }
        }
        wrongBridge.removeAll(rightBridge);
        mirror.addAll(wrongBridge);
        for (int k = 0; k < frag.length; k++) {
            MolAtom a = m.getAtom(k);
            if (mirror.contains(frag[k])) {
                a.setZ(-a.getZ());
            }
        }
        for (int i : fix) {
            if (mirror.contains(frag[i])) {
                continue;
            }
            MolAtom c = m.getAtom(i);
            boolean allRing = allRingBonds(m, c);
            List<MolAtom> branch = null; // the centre, then the branch's atoms
            for (MolAtom l : c.getLigands()) {
                if (m.isRingBond(c.getBondTo(l)) != allRing) {
                    continue;
                }
                List<MolAtom> b = grow(new ArrayList<>(List.of(c, l)), 1);
                if ((branch == null || b.size() < branch.size())
                        && Arrays.stream(c.getLigands()).filter(b::contains).count() < 3) {
                    branch = b;
                }
            }
            for (int[] r : rings) { // two wrong atoms of a three-membered ring: the first takes the third over too
                if (r.length != 3 || !has(r, i)) {
                    continue;
                }
                for (int j : r) {
                    int t = r[0] + r[1] + r[2] - i - j;
                    if (j != i && fix.contains(j) && branch != null
                            && Arrays.stream(rings).filter(q -> has(q, t)).count() == 1) {
                        List<MolAtom> s = grow(new ArrayList<>(List.of(c, m.getAtom(j), m.getAtom(t))), 2);
                        branch.addAll(s.subList(2, s.size())); // the third atom and what hangs on it
                        branch = j > i ? branch : null; // the second centre turns with the ring
                    }
                }
            }
            if (branch == null || c.getLigands().length < 4) {
                continue;
            }
            List<Point3d> p = new ArrayList<>();
            for (MolAtom l : c.getLigands()) {
                if (!branch.contains(l)) {
                    p.add(new Point3d(l.getX(), l.getY(), l.getZ()));
                }
            }
            if (p.size() == 2) {
                p.add(new Point3d(c.getX(), c.getY(), c.getZ()));
            }
            Vector3d u = new Vector3d(), v = new Vector3d(), n = new Vector3d();
            u.sub(p.get(1), p.get(0));
            v.sub(p.get(2), p.get(0));
            n.cross(u, v);
            n.normalize();
            for (MolAtom a : branch) {
                Vector3d d = new Vector3d(a.getX(), a.getY(), a.getZ());
                d.sub(p.get(0));
                double s = 2 * d.dot(n);
                a.setXYZ(a.getX() - s * n.x, a.getY() - s * n.y, a.getZ() - s * n.z);
            }
        }
        return !fix.isEmpty();
    }

    /**
     * Adds to the atoms what the atoms from the given index on reach through atoms not listed before
     * (a branch behind the first ones), and returns them.
     */
    private static List<MolAtom> grow(List<MolAtom> atoms, int from) {
        for (int k = from; k < atoms.size(); k++) {
            for (MolAtom o : atoms.get(k).getLigands()) {
                if (!atoms.contains(o)) {
                    atoms.add(o);
                }
            }
        }
        return atoms;
    }

    /** Returns true if all the atom's bonds are ring bonds. */
    private static boolean allRingBonds(Molecule m, MolAtom c) {
        return Arrays.stream(c.getLigands()).allMatch(l -> m.isRingBond(c.getBondTo(l)));
    }

    /**
     * Returns true if the atom is a bridgehead: an end of the path that two rings share where they
     * share more than one bond (three of its ligands lie in the two rings).
     */
    private static boolean isBridgehead(Molecule m, int[][] rings, int atom) {
        for (int[] r : rings) {
            for (int[] q : rings) {
                if (r != q && has(r, atom) && has(q, atom) && Arrays.stream(r).filter(j -> has(q, j)).count() > 2
                        && Arrays.stream(m.getCtab()[atom]).filter(j -> has(r, j) || has(q, j)).count() == 3) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean has(int[] ring, int atom) {
        return Arrays.stream(ring).anyMatch(j -> j == atom);
    }

    /**
     * Gives each fragment 3D coordinates, side by side along x. What CDK's builder prints on
     * standard output from this thread goes to standard error.
     */
    private static synchronized void build3D(IAtomContainer ac) throws Exception {
        PrintStream out = System.out;
        Thread cleaning = Thread.currentThread();
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                (Thread.currentThread() == cleaning ? System.err : out).write(b);
            }
        }, true));
        try {
            double x = 0;
            Random shake = new Random(1);
            for (IAtomContainer f : ConnectivityChecker.partitionIntoMolecules(ac).atomContainers()) {
                try {
                    ModelBuilder3D.getInstance(SilentChemObjectBuilder.getInstance()).generate3DCoordinates(f, false);
                } catch (Exception e) {
                    place(f, shake);
                }
                double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
                for (IAtom a : f.atoms()) {
                    min = Math.min(min, a.getPoint3d().x);
                    max = Math.max(max, a.getPoint3d().x);
                }
                // a little shake takes the geometry off saddle points (eclipsed bonds) that the
                // minimisation would keep
                for (IAtom a : f.atoms()) {
                    a.getPoint3d().add(new Point3d(x - min + 0.05 * shake.nextGaussian(), 0.05 * shake.nextGaussian(),
                            0.05 * shake.nextGaussian()));
                }
                x += max - min + 4;
            }
        } finally {
            System.setOut(out);
        }
    }

    /**
     * Places each atom of a fragment the builder refuses 1.2 Å from a placed neighbour in a random
     * direction, for the minimisation to shape.
     */
    private static void place(IAtomContainer f, Random r) {
        for (IAtom a : f.atoms()) {
            a.setPoint3d(null);
        }
        f.getAtom(0).setPoint3d(new Point3d());
        for (boolean more = true; more; ) {
            more = false;
            for (IBond b : f.bonds()) {
                if ((b.getBegin().getPoint3d() == null) != (b.getEnd().getPoint3d() == null)) {
                    IAtom from = b.getBegin().getPoint3d() == null ? b.getEnd() : b.getBegin();
                    Vector3d v = new Vector3d(r.nextGaussian(), r.nextGaussian(), r.nextGaussian());
                    v.scale(1.2 / v.length());
                    Point3d p = new Point3d(from.getPoint3d());
                    p.add(v);
                    b.getOther(from).setPoint3d(p);
                    more = true;
                }
            }
        }
    }

    /**
     * Gives the atoms not listed new coordinates in the dimension asked for, keeping those of the
     * fixed atoms. In 3D the molecule is cleaned whole, superposed on the fixed atoms and these put
     * back, but for one that would change a centre with a parity (it keeps the fitted position); in 2D
     * CDK's wedges come with the coordinates.
     * @param fixed indexes of the atoms that keep their coordinates
     * @param opts unused
     * @return true on success; the molecule is unchanged otherwise
     */
    public static boolean partialClean(Molecule m, int dim, int[] fixed, String opts) {
        Molecule old = m.cloneMolecule();
        old.setDim(dim);
        if (dim == 3) {
            if (!clean(m, 3, opts)) {
                return false;
            }
            int[] hit = new int[m.getAtomCount()];
            Arrays.fill(hit, -1);
            for (int i : fixed) {
                hit[i] = i;
            }
            MolAligner aligner = new MolAligner(old, m);
            aligner.calculate(hit);
            aligner.align();
        } else {
            IAtomContainer ac = CDKConverter.toCDK(old);
            Set<IAtom> afix = new HashSet<>();
            for (int i : fixed) {
                afix.add(ac.getAtom(i));
            }
            Set<IBond> bfix = new HashSet<>();
            for (IBond b : ac.bonds()) {
                if (afix.contains(b.getBegin()) && afix.contains(b.getEnd())) {
                    bfix.add(b);
                }
            }
            try {
                StructureDiagramGenerator sdg = new StructureDiagramGenerator();
                sdg.setMolecule(ac, false, afix, bfix);
                sdg.generateCoordinates();
            } catch (Exception e) {
                return false;
            }
            for (int i = 0; i < m.getAtomCount(); i++) {
                m.getAtom(i).setXYZ(ac.getAtom(i).getPoint2d().x, ac.getAtom(i).getPoint2d().y, 0);
            }
            setWedges(m, ac);
            m.setDim(2);
        }
        int[] fit = new int[m.getAtomCount()];
        Arrays.setAll(fit, m::getLocalParity);
        for (int i : fixed) {
            MolAtom a = old.getAtom(i), b = m.getAtom(i);
            double x = b.getX(), y = b.getY(), z = b.getZ();
            b.setXYZ(a.getX(), a.getY(), a.getZ());
            if (IntStream.concat(IntStream.of(i), Arrays.stream(m.getCtab()[i]))
                    .anyMatch(j -> m.getAtom(j).getParity() != 0 && m.getLocalParity(j) != fit[j])) {
                b.setXYZ(x, y, z);
            }
        }
        return true;
    }

    /**
     * Gives the molecule new coordinates, telling the monitor when it is done.
     * @return false if the monitor was cancelled before or the cleaning failed
     */
    public static boolean clean(Molecule m, int dim, String opts, MProgressMonitor pmon) {
        if (pmon.isCanceled() || !clean(m, dim, opts)) {
            return false;
        }
        pmon.setProgress(pmon.getMaximum());
        return true;
    }
}
