package beldetia.marvin.modelling.mm.mmff94;

import beldetia.marvin.modelling.linalg.internals.InternalCoordinate;

/**
 * One term of the MMFF94 energy, a function of some internal coordinates.
 */
public abstract class MMFFComponent {

    protected PotentialFunctions function = new PotentialFunctions();

    public abstract double getEnergy();

    /** The derivatives of the energy by the internal coordinates, in their order. */
    public abstract double[] getDerivative();

    public abstract InternalCoordinate[] getInternalCoordinates();

    /** One of the component constants of {@link MMFF94}. */
    public abstract int getType();

    /**
     * Adds the Cartesian gradient of the term to the 3N array, by the chain rule from
     * {@link #getDerivative()} as it stands after the last {@link #getEnergy()}.
     */
    public void addGradient(double[] cartGrad) {
        double[] d = getDerivative();
        InternalCoordinate[] ics = getInternalCoordinates();
        for (int n = 0; n < ics.length; n++) {
            int[] atoms = ics[n].getAtomIndeces();
            double[] b = ics[n].getDerivatives();
            for (int a = 0; a < atoms.length; a++) {
                for (int c = 0; c < 3; c++) {
                    cartGrad[3 * atoms[a] + c] += d[n] * b[3 * a + c];
                }
            }
        }
    }
}
