package beldetia.calculations.pka;

import beldetia.struc.Molecule;

/**
 * The result of a microspecies calculation: the species of a molecule with their distribution
 * values (percent, 0-100) at a pH.
 */
public abstract class PHDistributions {

    private final double[] distributions;
    protected final double pH;
    protected final boolean largeModelUsed;

    /**
     * @param molecule the input molecule
     * @param distributions the distribution value of each species, or null without a pH
     * @param pH the pH, NaN if unset
     * @param largeModelUsed true if the species are macrospecies of the large model
     */
    PHDistributions(Molecule molecule, double[] distributions, double pH, boolean largeModelUsed) {
        this.distributions = distributions;
        this.pH = pH;
        this.largeModelUsed = largeModelUsed;
    }

    /** Returns the major microspecies, or null if there is none. */
    public abstract Molecule getMajorMicrospecies();

    /** Returns the number of species. */
    public abstract int getCount();

    /** Returns the distribution value of each species in percent, or null when no pH was set. */
    public double[] getDistributions() {
        return distributions;
    }
}
