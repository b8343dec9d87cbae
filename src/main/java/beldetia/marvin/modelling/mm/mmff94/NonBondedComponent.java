package beldetia.marvin.modelling.mm.mmff94;

import beldetia.marvin.modelling.linalg.internals.InternalCoordinate;

/**
 * A pair term over the whole molecule. {@link #calc()} sets the energy and the Cartesian gradient
 * for the coordinates in {@link #coord}.
 */
public abstract class NonBondedComponent extends MMFFComponent {

    protected MMFFMolecule mol;
    protected double[] coord;
    protected double r;
    protected double energy;
    protected double[] gradient;

    /** Keeps the molecule; nothing is computed before the first energy. */
    public void init(MMFFMolecule mol) {
        this.mol = mol;
    }

    public double getDist(int i, int j) {
        double s = 0;
        for (int c = 0; c < 3; c++) {
            double d = coord[3 * i + c] - coord[3 * j + c];
            s += d * d;
        }
        return Math.sqrt(s);
    }

    /** Adds dE/dr of the pair i, j to the Cartesian gradient. */
    public void addDerivative(double dEdr, int i, int j) {
        double d = getDist(i, j);
        for (int c = 0; c < 3; c++) {
            double g = dEdr * (coord[3 * i + c] - coord[3 * j + c]) / d;
            gradient[3 * i + c] += g;
            gradient[3 * j + c] -= g;
        }
    }

    protected abstract void calc();

    @Override
    public double getEnergy() {
        calc();
        return energy;
    }

    @Override
    public void addGradient(double[] cartGrad) {
        for (int i = 0; i < gradient.length; i++) {
            cartGrad[i] += gradient[i];
        }
    }

    @Override
    public InternalCoordinate[] getInternalCoordinates() {
        return new InternalCoordinate[0];
    }

    @Override
    public double[] getDerivative() {
        return new double[0];
    }
}
