package beldetia.calculations.pka;

import beldetia.struc.Molecule;

import java.util.Locale;

/**
 * Holds the macrospecies (all microspecies of one charge together) with their charges and
 * distribution values, and the major microspecies.
 */
public class MacrospeciesDistribution extends PHDistributions {

    private final Molecule majorMicrospecies;
    private final int[] charges;

    MacrospeciesDistribution(Molecule original, Molecule majorMicrospecies, int[] charges, double[] distributions, double pH, boolean largeModelUsed) {
        super(original, distributions, pH, largeModelUsed);
        this.majorMicrospecies = majorMicrospecies;
        this.charges = charges;
    }

    @Override
    public Molecule getMajorMicrospecies() {
        return majorMicrospecies;
    }

    @Override
    public int getCount() {
        return charges.length;
    }

    /** Returns the charge of each macrospecies, parallel to the distributions. */
    public int[] getMacrospeciesCharge() {
        return charges;
    }

    /** One line per macrospecies: its charge and its distribution in percent, tab separated. */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < charges.length; i++) {
            sb.append(i > 0 ? "\n" : "").append(String.format(Locale.ROOT, "%d\t%.2f", charges[i], getDistributions()[i]));
        }
        return sb.toString();
    }
}
