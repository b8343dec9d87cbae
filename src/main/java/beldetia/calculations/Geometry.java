package beldetia.calculations;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/**
 * Geometric quantities of a molecule with 3D coordinates.
 */
public class Geometry {

    /** DREIDING van der Waals distance R0 (Angstrom) and well depth D0 (kcal/mol) by atomic number. */
    private static final double[][] VDW = new double[54][];

    static {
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

    private Molecule molecule;
    private double energy;

    public void setMolecule(Molecule molecule) {
        this.molecule = molecule;
    }

    /**
     * Computes the conformational part of the DREIDING energy: the torsion terms of the bonds and
     * the 12-6 van der Waals terms of atoms more than two bonds apart. Bond stretching and angle
     * bending are left out, since turning parts of the molecule about its bonds does not change them.
     */
    public void calculateDreidingEnergy() {
        double e = 0;
        for (MolBond bond : molecule.getBondArray()) {
            final MolAtom j = bond.getAtom1();
            final MolAtom k = bond.getAtom2();
            final int hj = j.getHybridizationState();
            final int hk = k.getHybridizationState();
            final double[] torsion; // barrier (kcal/mol), periodicity, phase (degrees)
            if (hj == 2 || hk == 2 || j.getBondCount() < 2 || k.getBondCount() < 2) {
                continue;
            } else if (bond.getType() == 2) {
                torsion = new double[] {45, 2, 180};
            } else if (bond.getType() == MolBond.AROMATIC) {
                torsion = new double[] {25, 2, 180};
            } else if (hj == 4 && hk == 4) {
                torsion = new double[] {2, 3, 180};
            } else if (hj == 4 || hk == 4) {
                torsion = new double[] {1, 6, 0};
            } else {
                torsion = new double[] {5, 2, 180};
            }
            final int combinations = (j.getBondCount() - 1) * (k.getBondCount() - 1);
            for (MolAtom i : j.getLigands()) {
                for (MolAtom l : k.getLigands()) {
                    if (i != k && l != j) {
                        final double phi = dihedral(molecule.indexOf(i), molecule.indexOf(j), molecule.indexOf(k), molecule.indexOf(l));
                        e += torsion[0] / 2 * (1 - Math.cos(Math.toRadians(torsion[1] * (phi - torsion[2])))) / combinations;
                    }
                }
            }
        }
        final MolAtom[] atoms = molecule.getAtomArray();
        for (int a = 0; a < atoms.length; a++) {
            for (int b = a + 1; b < atoms.length; b++) {
                if (atoms[a].getBondTo(atoms[b]) == null && !sharesLigand(atoms[a], atoms[b])) {
                    final double[] pa = vdw(atoms[a]);
                    final double[] pb = vdw(atoms[b]);
                    final double r0 = Math.sqrt(pa[0] * pb[0]);
                    final double d0 = Math.sqrt(pa[1] * pb[1]);
                    final double s6 = Math.pow(r0 / distance(atoms[a], atoms[b]), 6);
                    e += d0 * (s6 * s6 - 2 * s6);
                }
            }
        }
        energy = e;
    }

    /** Returns the energy of the last {@link #calculateDreidingEnergy()} in kcal/mol. */
    public double dreidingEnergy() {
        return energy;
    }

    /** Returns the dihedral angle a-b-c-d in degrees, from -180 to 180, clockwise positive. */
    public double dihedral(int a, int b, int c, int d) {
        final double[] b1 = diff(molecule.getAtom(a), molecule.getAtom(b));
        final double[] b2 = diff(molecule.getAtom(b), molecule.getAtom(c));
        final double[] b3 = diff(molecule.getAtom(c), molecule.getAtom(d));
        final double[] n1 = cross(b1, b2);
        final double[] n2 = cross(b2, b3);
        final double y = Math.sqrt(dot(b2, b2)) * dot(b1, n2);
        return Math.toDegrees(Math.atan2(y, dot(n1, n2)));
    }

    private static double[] vdw(MolAtom a) {
        final int atno = a.getAtno();
        return atno < VDW.length && VDW[atno] != null ? VDW[atno] : VDW[6];
    }

    private static boolean sharesLigand(MolAtom a, MolAtom b) {
        for (MolAtom l : a.getLigands()) {
            if (l.getBondTo(b) != null) {
                return true;
            }
        }
        return false;
    }

    private static double distance(MolAtom a, MolAtom b) {
        final double[] d = diff(a, b);
        return Math.sqrt(dot(d, d));
    }

    /** Returns the vector from a to b. */
    private static double[] diff(MolAtom a, MolAtom b) {
        return new double[] {b.getX() - a.getX(), b.getY() - a.getY(), b.getZ() - a.getZ()};
    }

    private static double[] cross(double[] u, double[] v) {
        return new double[] {u[1] * v[2] - u[2] * v[1], u[2] * v[0] - u[0] * v[2], u[0] * v[1] - u[1] * v[0]};
    }

    private static double dot(double[] u, double[] v) {
        return u[0] * v[0] + u[1] * v[1] + u[2] * v[2];
    }
}
