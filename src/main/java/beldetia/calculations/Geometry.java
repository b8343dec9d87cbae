package beldetia.calculations;

import beldetia.marvin.modelling.mm.Dreiding;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * Geometric quantities of a molecule with 3D coordinates.
 */
public class Geometry {

    private Molecule molecule;
    private double energy;

    public void setMolecule(Molecule molecule) {
        this.molecule = molecule;
    }

    /**
     * Computes the DREIDING energy of the molecule ({@link Dreiding}); 0 if it can not be set up.
     * Turning parts of the molecule about its bonds changes only its torsion and van der Waals terms.
     */
    public void calculateDreidingEnergy() {
        Dreiding d = new Dreiding();
        energy = d.init(molecule) ? d.getEnergy() : 0;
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
