package beldetia.calculations.pka;

import beldetia.struc.Molecule;

/**
 * Holds the microspecies fragments and distribution values.
 */
public class MicrospeciesDistribution extends PHDistributions {

    // array storing microspecies
    private final Molecule[] microspecies;

    MicrospeciesDistribution(Molecule molecule, Molecule[] microspecies, final double[] distributions, final double pH, final boolean largeModelUsed) {
        super(molecule, distributions, pH, largeModelUsed);
        // A null array becomes empty, so getCount() gives 0.
        this.microspecies = microspecies == null ? new Molecule[0] : microspecies;
    }

    @Override
    public Molecule getMajorMicrospecies() {
        // The first element is the major microspecies only when a pH was set. Otherwise, or when
        // empty, this is null.
        return microspecies.length > 0 && !Double.isNaN(pH) ? microspecies[0] : null;
    }

    @Override
    public int getCount() {
        return microspecies.length;
    }

    /**
     * Returns the microspecies from highest distribution value to lowest.
     * Microspecies can only be returned if large model is not used.
     * @return microspecies
     */
    public Molecule[] getMicrospecies() {
        // With the large model, an empty array is returned whatever was stored.
        return largeModelUsed ? new Molecule[0] : microspecies;
    }
    /**
     * Returns the microspecies with the given index, or {@code null} when the specified microspecies is not calculated
     *
     * @param index the index of the microspecies
     * @return the microspecies with the given index, or {@code null} when the specified microspecies is not calculated
     */
    public Molecule getMicrospecies(int index) {
        // Out-of-range indexes and large-model results both give null.
        if (!largeModelUsed && index > -1 && index < microspecies.length) {
            return microspecies[index];
        }
        return null;
    }
}
