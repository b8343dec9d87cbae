package beldetia.marvin.modelling.struc;

import beldetia.marvin.modelling.gui.StructureStream;
import beldetia.marvin.modelling.linalg.GradientOptimization;
import beldetia.marvin.modelling.mm.ForceField;
import beldetia.marvin.modelling.util.Canceller;
import beldetia.marvin.modelling.util.U;
import beldetia.struc.Molecule;

import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.SingularValueDecomposition;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Selects conformations from a structure stream. Each structure gets its force field energy
 * (after a geometry optimization in opt mode); it is kept if its energy is inside the energy
 * window above the lowest kept one and its heavy atoms differ from those of every kept structure
 * by an RMS above the match limit after superposition. In raw mode there is no energy window and
 * a structure is compared with the last kept one only. The energy (kcal/mol) is written into the
 * molecule property {@link #ENERGY}.
 */
public class ConformationMatch {

    /** The molecule property holding the energy. */
    public static final String ENERGY = "ENERGY";

    private final StructureStream stream;
    private ForceField ff;
    private boolean hasConformations, opt, automatic, raw;
    private double energyWindow = Double.POSITIVE_INFINITY;
    private double matchLimit = 0.4;
    private Canceller canceller;
    private int maxN = Integer.MAX_VALUE;
    private long countLimit = 100;
    private int speedLevel = 0;
    private final List<Molecule> kept = new ArrayList<>();
    private final List<Molecule> remaining = new ArrayList<>();
    private double lowest = Double.POSITIVE_INFINITY;
    /** The atom count of the molecule that the force field was initialized with. */
    private int initAtoms = -1;
    private volatile boolean finished;

    /** @param mol the molecule the structures belong to (may be null) */
    public ConformationMatch(StructureStream stream, Molecule mol) {
        this.stream = stream;
    }

    /**
     * Takes structures until the count limit (in automatic mode it moves on by the limit with each
     * new conformation; with a stream of conformations the whole stream is read), the maximum
     * number of conformations or the canceller stops it.
     */
    public void run() {
        ff.setCanceller(canceller);
        long limit = countLimit;
        for (long n = 0; hasConformations || n < limit; n++) {
            if ((canceller != null && canceller.isCancelled()) || kept.size() >= maxN) {
                break;
            }
            Molecule s = stream.next();
            if (s == null) {
                break;
            }
            if (add(evaluate(s)) && automatic) {
                limit = Math.max(limit, n + 1 + countLimit);
            }
        }
        finished = true;
    }

    /** Returns the structure with the force field's (optimized) coordinates and its energy, or null. */
    private Molecule evaluate(Molecule s) {
        double[] crd = new double[3 * s.getAtomCount()];
        for (int i = 0; i < s.getAtomCount(); i++) {
            crd[3 * i] = s.getAtom(i).getX();
            crd[3 * i + 1] = s.getAtom(i).getY();
            crd[3 * i + 2] = s.getAtom(i).getZ();
        }
        if (initAtoms != s.getAtomCount()) {
            if (!ff.init(s)) {
                return null;
            }
            initAtoms = s.getAtomCount();
        }
        ff.setVariables(crd);
        try {
            if (opt) {
                GradientOptimization g = new GradientOptimization(ff);
                g.setGradientRMSLimit(1e-4 * Math.pow(10, speedLevel));
                g.run();
            }
        } catch (GradientOptimization.GradientOptimizationException e) {
            return null;
        }
        double e = ff.getEnergy();
        if (!U.isDoubleOK(e)) {
            return null;
        }
        Molecule c = ff.getMoleculeWithLastUsedCoordinates().cloneMolecule();
        c.setProperty(ENERGY, String.format(Locale.ROOT, "%.4f", e));
        return c;
    }

    private static double energy(Molecule m) {
        return Double.parseDouble(m.getProperty(ENERGY));
    }

    /** Keeps the structure if it is a new conformation; returns true if kept. */
    private synchronized boolean add(Molecule c) {
        if (c == null) {
            return false;
        }
        double e = energy(c);
        if (!raw && e > lowest + energyWindow) {
            return false;
        }
        for (int i = raw ? Math.max(0, kept.size() - 1) : 0; i < kept.size(); i++) {
            if (rms(c, kept.get(i)) <= matchLimit) {
                return false;
            }
        }
        kept.add(c);
        remaining.add(c);
        if (!raw && e < lowest) {
            lowest = e;
            kept.removeIf(k -> energy(k) > lowest + energyWindow);
            remaining.removeIf(k -> energy(k) > lowest + energyWindow);
        }
        return true;
    }

    /** The RMS distance of the heavy atoms after the best superposition (Kabsch). */
    static double rms(Molecule a, Molecule b) {
        List<double[]> p = new ArrayList<>(), q = new ArrayList<>();
        for (int i = 0; i < a.getAtomCount(); i++) {
            if (a.getAtom(i).getAtno() != 1) {
                p.add(new double[] {a.getAtom(i).getX(), a.getAtom(i).getY(), a.getAtom(i).getZ()});
                q.add(new double[] {b.getAtom(i).getX(), b.getAtom(i).getY(), b.getAtom(i).getZ()});
            }
        }
        int n = p.size();
        double[] cp = new double[3], cq = new double[3];
        for (int i = 0; i < n; i++) {
            for (int c = 0; c < 3; c++) {
                cp[c] += p.get(i)[c] / n;
                cq[c] += q.get(i)[c] / n;
            }
        }
        double[][] r = new double[3][3];
        double sum = 0;
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < 3; j++) {
                sum += Math.pow(p.get(i)[j] - cp[j], 2) + Math.pow(q.get(i)[j] - cq[j], 2);
                for (int k = 0; k < 3; k++) {
                    r[j][k] += (p.get(i)[j] - cp[j]) * (q.get(i)[k] - cq[k]);
                }
            }
        }
        double det = r[0][0] * (r[1][1] * r[2][2] - r[1][2] * r[2][1]) - r[0][1] * (r[1][0] * r[2][2] - r[1][2] * r[2][0])
                + r[0][2] * (r[1][0] * r[2][1] - r[1][1] * r[2][0]);
        double[] s = new SingularValueDecomposition(new Array2DRowRealMatrix(r)).getSingularValues();
        return n == 0 ? 0 : Math.sqrt(Math.max(0, sum - 2 * (s[0] + s[1] + Math.signum(det) * s[2])) / n);
    }

    /** Returns the conformations kept so far. */
    public synchronized Molecule[] getConformations() {
        return kept.toArray(new Molecule[0]);
    }

    /**
     * Returns the conformations kept since the last call; with an energy window (not raw) only once
     * the run has ended, as a lower minimum found later can still drop them.
     */
    public synchronized Molecule[] getRemainingConformations() {
        if (!finished && !raw && energyWindow < Double.POSITIVE_INFINITY) {
            return new Molecule[0];
        }
        Molecule[] r = remaining.toArray(new Molecule[0]);
        remaining.clear();
        return r;
    }

    public void setFf(ForceField ff) {
        this.ff = ff;
    }

    /** With a stream of conformations (a file) the whole stream is read, whatever the count limit. */
    public void setHasConformations(boolean hasConformations) {
        this.hasConformations = hasConformations;
    }

    /** @param energyWindow in kcal/mol above the lowest energy */
    public void setEnergyWindow(double energyWindow) {
        this.energyWindow = energyWindow;
    }

    public void setOpt(boolean opt) {
        this.opt = opt;
    }

    public void setAutomatic(boolean automatic) {
        this.automatic = automatic;
    }

    /** No energy window, and only the last kept structure is compared with. */
    public void setRaw(boolean raw) {
        this.raw = raw;
    }

    public void setCanceller(Canceller canceller) {
        this.canceller = canceller;
    }

    public synchronized void setMaxNumberOfConformations(int maxN) {
        this.maxN = maxN;
    }

    public void setCountLimit(long countLimit) {
        this.countLimit = countLimit;
    }

    /** @param matchLimit the RMS (Angstrom) that a new conformation must exceed */
    public void setMatchLimit(double matchLimit) {
        this.matchLimit = matchLimit;
    }

    /** Each level up makes the optimization's gradient limit ten times looser. */
    public void setSpeedLevel(int speedLevel) {
        this.speedLevel = speedLevel;
    }
}
