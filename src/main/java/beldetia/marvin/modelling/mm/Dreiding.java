/*
 * Computes a charge-free DREIDING energy and gradient for a copy of the molecule. init clones the
 * molecule, builds its internal coordinates and keeps, in step, each coordinate that gets
 * parameters together with its parameter array. setVariables copies new Cartesian coordinates into
 * the coordinate system's live array and marks the cache stale. getEnergy and
 * getForceFieldGradient then run calc, which rebuilds both only when needed: it sums the bonded
 * terms by component and adds van der Waals terms for every pair more than two bonds apart. The
 * function methods give the same values multiplied by a fixed optimizer scale.
 */
package beldetia.marvin.modelling.mm;

import beldetia.marvin.modelling.linalg.JLinAlg;
import beldetia.marvin.modelling.linalg.internals.InternalCoordinate;
import beldetia.marvin.modelling.linalg.internals.InternalCoordinateSystem;
import beldetia.marvin.modelling.util.SimpleCanceller;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;

/**
 * The DREIDING force field (Mayo, Olafson, Goddard, J. Phys. Chem. 94 (1990) 8897) without
 * charges: harmonic bonds, harmonic cosine angles, torsions by hybridization, inversions of planar
 * centres and 12-6 van der Waals terms between atoms more than two bonds apart. The atom type is
 * the element with its hybridization (sp, sp2, resonant, sp3). Energies in kcal/mol, lengths in
 * Angstrom; init works on a copy of the molecule, whose hydrogens its callers give as atoms.
 */
public class Dreiding implements ForceField {

    /** Energy components, numbered as the internal coordinates they act on. */
    public static final int BOND = 1, ANGLE = 2, TORSION = 3, INVERSION = 4, VAN_DER_WAALS = 5;

    /** Van der Waals distance R0 (Angstrom) and well depth D0 (kcal/mol) by atomic number. */
    private static final double[][] VDW = new double[54][];

    static {
        // Only these elements have rows; vdw gives any other element, including atomic numbers of
        // 54 and above, the carbon row.
        VDW[1] = new double[] {3.195, 0.0152};
        VDW[6] = new double[] {3.8983, 0.0951};
        VDW[7] = new double[] {3.6621, 0.0774};
        VDW[8] = new double[] {3.4046, 0.0957};
        VDW[9] = new double[] {3.4720, 0.0725};
        VDW[15] = new double[] {4.15, 0.32};
        VDW[16] = new double[] {4.03, 0.344};
        VDW[17] = new double[] {3.9503, 0.2833};
        VDW[35] = new double[] {3.95, 0.37};
        VDW[53] = new double[] {4.15, 0.51};
    }

    private Molecule mol;
    private InternalCoordinateSystem ics;
    private final List<InternalCoordinate> terms = new ArrayList<>();
    private final List<double[]> params = new ArrayList<>();
    /**
     * Fixed factor that getFunctionValue and getFunctionGradient apply; setScaleForOptimizer
     * cannot change it because it throws.
     */
    private final double scale = 1.5936001019904065E-3;
    private SimpleCanceller canceller;
    private boolean init;
    /**
     * True means energy and grad are stale; init and setVariables set it, and calc clears it.
     */
    private boolean changed = true;
    private double energy;
    private double[] grad;
    /**
     * Indexed by component number 1 to 5; index 0 is never written and stays zero in the total.
     */
    private final double[] parts = new double[6];

    @Override
    public boolean init(Molecule m) {
        if (m == null || m.isEmpty()) {
            return false;
        }
        // getMoleculeWithLastUsedCoordinates writes positions into this clone, not into the
        // caller's molecule.
        mol = m.cloneMolecule();
        ics = new InternalCoordinateSystem();
        ics.setM(mol);
        // Angle values never exceed pi, so this limit keeps every angle at type 2; a type 6 angle
        // would get no term in the switch below.
        ics.setLinearBondAngleLimit(Math.PI);
        int[][] ctab = mol.getCtab();
        terms.clear();
        params.clear();
        for (InternalCoordinate ic : ics.getInternalCoordinates()) {
            int[] a = ic.getAtomIndeces();
            double[] p = null;
            switch (ic.getType()) {
                case BOND:
                    MolBond b = mol.getAtom(a[0]).getBondTo(mol.getAtom(a[1]));
                    // Force constant is 700 times the bond order, with aromatic counted as 1.5,
                    // giving 1050; a double bond gets 1400.
                    p = new double[] {700 * (b.getType() == MolBond.AROMATIC ? 1.5 : b.getType()),
                            getEqulibriumBondLength(a[0], a[1])};
                    break;
                case ANGLE:
                    p = new double[] {100, theta0(mol.getAtom(a[1]))};
                    break;
                case TORSION:
                    p = torsion(mol.getAtom(a[1]), mol.getAtom(a[2]));
                    if (p != null) {
                        // The barrier is shared among all torsions about the same bond. For ethane
                        // C-C, each carbon has 4 neighbours, giving 3 * 3 = 9 torsions, so each
                        // gets 2/9 kcal/mol. torsion returns a new array on each call, so this
                        // division never touches another term.
                        p[0] /= (ctab[a[1]].length - 1) * (ctab[a[2]].length - 1);
                    }
                    break;
                case INVERSION:
                    // Only centres whose theta0 is exactly 120 degrees get inversions; each of the
                    // three inversions at such a centre carries a third of 40.
                    p = theta0(mol.getAtom(a[1])) == Math.toRadians(120) ? new double[] {40.0 / 3} : null;
                    break;
                default:
            }
            if (p != null) {
                terms.add(ic);
                params.add(p);
            }
        }
        // Sized here so the array has the right length before the first calc replaces it.
        grad = new double[3 * mol.getAtomCount()];
        changed = true;
        init = true;
        return true;
    }

    /** DREIDING bond radius of the atom type. */
    private static double radius(MolAtom a) {
        boolean r = a.hasAromaticBond();
        int h = a.getHybridizationState();
        switch (a.getAtno()) {
            case 1: return 0.33;
            case 5: return 0.88;
            // An aromatic bond outranks hybridization. Otherwise 4 gives the sp3 radius, 3 the sp2
            // radius, and any other state the sp radius.
            case 6: return r ? 0.70 : h == 4 ? 0.77 : h == 3 ? 0.67 : 0.602;
            case 7: return r ? 0.65 : h == 4 ? 0.702 : h == 3 ? 0.615 : 0.556;
            case 8: return r ? 0.66 : h == 4 ? 0.66 : h == 3 ? 0.56 : 0.528;
            case 9: return 0.611;
            case 14: return 0.937;
            case 15: return 0.89;
            case 16: return 1.04;
            case 17: return 0.997;
            case 35: return 1.167;
            case 53: return 1.36;
            default: return 0.77;
        }
    }

    /** DREIDING equilibrium bond angle (radians) at the centre atom; P and S with over three ligands tetrahedral. */
    private static double theta0(MolAtom a) {
        int h = a.getHybridizationState();
        boolean pOrS = a.getAtno() == 15 || a.getAtno() == 16;
        // Checks run in order: P or S with more than three bonds is tetrahedral, other P or S take
        // their own angles, then sp gives 180 and sp2 gives 120. Among the rest, N and O take
        // their own values and anything else is tetrahedral. Water's sp3 oxygen gets 104.51.
        double deg = pOrS && a.getBondCount() > 3 ? 109.471 : a.getAtno() == 15 ? 93.3 : a.getAtno() == 16 ? 92.1
                : h == 2 ? 180 : h == 3 ? 120
                : a.getAtno() == 7 ? 106.7 : a.getAtno() == 8 ? 104.51 : 109.471;
        return Math.toRadians(deg);
    }

    /** DREIDING torsion about the bond j-k: barrier (kcal/mol), periodicity, phase (radians); null if none. */
    private static double[] torsion(MolAtom j, MolAtom k) {
        int hj = j.getHybridizationState(), hk = k.getHybridizationState();
        int type = j.getBondTo(k).getType();
        // Any sp end gives no torsion at all. Bond type is tested before the hybridization pairs,
        // so an sp3-sp3 double bond still gets 45.
        if (hj == 2 || hk == 2) {
            return null;
        } else if (type == 2) {
            return new double[] {45, 2, Math.PI};
        } else if (type == MolBond.AROMATIC) {
            return new double[] {25, 2, Math.PI};
        } else if (hj == 4 && hk == 4) {
            boolean chalcogens = (j.getAtno() == 8 || j.getAtno() == 16) && (k.getAtno() == 8 || k.getAtno() == 16);
            return chalcogens ? new double[] {2, 2, Math.PI / 2} : new double[] {2, 3, Math.PI};
        } else if (hj == 4 || hk == 4) {
            // Reached when one end is sp3 and the other is not.
            return new double[] {1, 6, 0};
        }
        return new double[] {5, 2, Math.PI};
    }

    private static double[] vdw(MolAtom a) {
        int atno = a.getAtno();
        // Returns the shared table row; callers must only read it.
        return atno < VDW.length && VDW[atno] != null ? VDW[atno] : VDW[6];
    }

    private void calc() {
        if (!changed) {
            return;
        }
        double[] crd = ics.getCartesianCoordinates();
        // A fresh array, so a gradient returned earlier is not overwritten by later calls.
        double[] g = new double[crd.length];
        Arrays.fill(parts, 0);
        for (int t = 0; t < terms.size(); t++) {
            InternalCoordinate ic = terms.get(t);
            double[] p = params.get(t);
            int type = ic.getType();
            double q = ic.getValue(), e, de;
            if (type == BOND) {
                e = p[0] / 2 * (q - p[1]) * (q - p[1]);
                de = p[0] * (q - p[1]);
            } else if (type == ANGLE && p[1] > Math.PI - 1e-6) {
                e = p[0] * (1 + Math.cos(q));
                de = -p[0] * Math.sin(q);
            } else if (type == ANGLE) {
                // Harmonic in cosine with C = K / sin²(theta0). For theta0 = 109.471 degrees, sin²
                // is about 0.889, so C is about 112.5.
                double c = p[0] / Math.pow(Math.sin(p[1]), 2), d = Math.cos(q) - Math.cos(p[1]);
                e = c / 2 * d * d;
                de = -c * d * Math.sin(q);
            } else if (type == TORSION) {
                // E = V/2 (1 - cos(n(q - phase))); de is its derivative with respect to q.
                e = p[0] / 2 * (1 - Math.cos(p[1] * (q - p[2])));
                de = p[0] / 2 * p[1] * Math.sin(p[1] * (q - p[2]));
            } else {
                // Remaining terms are inversions: E = K(1 - cos q), zero at q = 0.
                e = p[0] * (1 - Math.cos(q));
                de = p[0] * Math.sin(q);
            }
            addGradient(g, ic, de);
            parts[type] += e;
        }
        int[][] ctab = mol.getCtab();
        BitSet[] close = ics.getCloseAtoms();
        for (int i = 0; i < ctab.length; i++) {
            // close holds the atom itself and its 1-2 and 1-3 neighbours, so this visits each pair
            // j > i once, including 1-4 pairs.
            for (int j = close[i].nextClearBit(i + 1); j < ctab.length; j = close[i].nextClearBit(j + 1)) {
                double[] pi = vdw(mol.getAtom(i)), pj = vdw(mol.getAtom(j));
                // Pair parameters are geometric means of the two atoms' values.
                double r0 = Math.sqrt(pi[0] * pj[0]), d0 = Math.sqrt(pi[1] * pj[1]);
                double dx = crd[3 * i] - crd[3 * j], dy = crd[3 * i + 1] - crd[3 * j + 1], dz = crd[3 * i + 2] - crd[3 * j + 2];
                double r = Math.sqrt(dx * dx + dy * dy + dz * dz), s6 = Math.pow(r0 / r, 6);
                // E = D0((R0/r)^12 - 2(R0/r)^6), with its minimum of -D0 at r = R0.
                parts[VAN_DER_WAALS] += d0 * (s6 * s6 - 2 * s6);
                // dE/dr is 12 D0 (s6 - s6²)/r; the extra division by r turns it into the factor on
                // dx, dy and dz.
                double de = 12 * d0 / r * (s6 - s6 * s6) / r;
                g[3 * i] += de * dx;
                g[3 * i + 1] += de * dy;
                g[3 * i + 2] += de * dz;
                g[3 * j] -= de * dx;
                g[3 * j + 1] -= de * dy;
                g[3 * j + 2] -= de * dz;
            }
        }
        energy = 0;
        for (double p : parts) {
            energy += p;
        }
        grad = g;
        changed = false;
    }

    /** Adds dE/dq times the coordinate's Cartesian derivatives. */
    private static void addGradient(double[] g, InternalCoordinate ic, double de) {
        int[] a = ic.getAtomIndeces();
        double[] b = ic.getDerivatives();
        for (int n = 0; n < a.length; n++) {
            for (int c = 0; c < 3; c++) {
                // b holds x, y, z derivatives for each atom of the coordinate, in the same order
                // as a.
                g[3 * a[n] + c] += de * b[3 * n + c];
            }
        }
    }

    /** Not supported. */
    @Override
    public void disableEnergyComponent(BitSet whatToCalc) {
        throw new UnsupportedOperationException("Not supported!");
    }

    @Override
    public double getEnergy() {
        calc();
        return energy;
    }

    @Override
    public double[] getForceFieldGradient() {
        calc();
        return grad;
    }

    @Override
    public Molecule getMoleculeWithLastUsedCoordinates() {
        // Copies the live coordinates into the cloned molecule and returns that same instance.
        double[] crd = ics.getCartesianCoordinates();
        for (int i = 0; i < mol.getAtomCount(); i++) {
            mol.getAtom(i).setXYZ(crd[3 * i], crd[3 * i + 1], crd[3 * i + 2]);
        }
        mol.setDim(3);
        return mol;
    }

    /** Not supported: null. */
    @Override
    public double[] getNumericDerivates() {
        return null;
    }

    @Override
    public double getScaleForOptimizer() {
        return scale;
    }

    @Override
    public boolean isInit() {
        return init;
    }

    /** Not supported. */
    @Override
    public void setAngleScaleAtDihedralsLimit(double angleScaleAtDihedralsLimit) {
        throw new UnsupportedOperationException("Not supported!");
    }

    /** Not supported. */
    @Override
    public void setAngleScaleAtInversionLimit(double angleScaleAtInversionLimit) {
        throw new UnsupportedOperationException("Not supported!");
    }

    @Override
    public double getEqulibriumBondLength(int atom1, int atom2) {
        // Sum of the two DREIDING radii less 0.01 Å; two sp3 carbons give 0.77 + 0.77 - 0.01 =
        // 1.53.
        return radius(mol.getAtom(atom1)) + radius(mol.getAtom(atom2)) - 0.01;
    }

    /** Not supported. */
    @Override
    public boolean isForceFieldCorrupted() {
        throw new UnsupportedOperationException("Not supported!");
    }

    /** Not supported. */
    @Override
    public void clearForceFieldCorrupted() {
        throw new UnsupportedOperationException("Not supported!");
    }

    @Override
    public void setCanceller(SimpleCanceller canceller) {
        this.canceller = canceller;
    }

    @Override
    public boolean isCancelled() {
        // Without a canceller this is always false.
        return canceller != null && canceller.isCancelled();
    }

    @Override
    public void setCrd(double[] crd) {
        // Same as setVariables.
        setVariables(crd);
    }

    /** Not supported. */
    @Override
    public void setScaleForOptimizer(double scale) {
        throw new UnsupportedOperationException("Not supported!");
    }

    @Override
    public double[] getFunctionGradient() {
        // The raw gradient multiplied by the fixed scale.
        return JLinAlg.VectScale(getForceFieldGradient(), scale);
    }

    @Override
    public double getFunctionValue() {
        return getEnergy() * scale;
    }

    @Override
    public double[] getVariables() {
        // Returns the live array; writing into it directly leaves changed unset, so calc would
        // keep returning the old energy.
        return ics.getCartesianCoordinates();
    }

    /** Not supported. */
    @Override
    public void print() {
        throw new UnsupportedOperationException("Not supported!");
    }

    /** Not supported. */
    @Override
    public void print(String comment) {
        throw new UnsupportedOperationException("Not supported!");
    }

    @Override
    public boolean setVariables(double[] var) {
        // Copies as many values as there are coordinates, 3 per atom, so var must be at least that
        // long.
        ics.setCartesianCoordinates(var);
        changed = true;
        return true;
    }
}
