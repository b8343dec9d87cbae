package beldetia.calculations;

import beldetia.marvin.modelling.linalg.internals.InternalCoordinate;
import beldetia.marvin.modelling.linalg.internals.InternalCoordinateSystem;
import beldetia.marvin.modelling.mm.Dreiding;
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
        InternalCoordinateSystem ics = new InternalCoordinateSystem();
        ics.setM(molecule);
        return Math.toDegrees(new InternalCoordinate(3, new int[] {a, b, c, d}, ics).getValue());
    }
}
