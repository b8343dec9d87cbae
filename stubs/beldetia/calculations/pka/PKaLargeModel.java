/*
 * STAND-IN for the trained pKa model's macrospecies model for many ionizable atoms, which can't
 * be had here. The sites and pKa values come from the textbook table of PKaTable; as the sites are
 * taken as independent, the distribution of the charges is the convolution of the sites'
 * Henderson-Hasselbalch fractions, and the major microspecies has every site in its major state.
 */
package beldetia.calculations.pka;

import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;

public class PKaLargeModel {

    private Molecule molecule;
    private double pH = Double.NaN;
    private List<PKaTable.Site> sites = new ArrayList<>();
    private double[] distribution = new double[0];

    public void setMolecule(Molecule mol) {
        molecule = PKaTable.neutralize(mol);
    }

    public void setpH(double pH) {
        this.pH = pH;
    }

    /** Finds the ionizable sites and their pKa values. */
    public void calcMacropKa() {
        sites = PKaTable.findSites(molecule, Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY);
    }

    /** Computes the distribution of the macrospecies (one per charge) at the pH set. */
    public void calcMacroSpeciesDistribution() {
        distribution = PKaTable.chargeDistribution(sites, pH);
    }

    /** Returns one row per macrospecies, holding its distribution in percent at the pH set. */
    public double[][] getMacroSpeciesDistribution() {
        final double[][] d = new double[distribution.length][];
        for (int k = 0; k < d.length; k++) {
            d[k] = new double[] {distribution[k]};
        }
        return d;
    }

    /** Returns the charge of each macrospecies, parallel to the distribution rows. */
    public int[] getMacroSpeciesCharge() {
        final int[] c = new int[distribution.length];
        for (int k = 0; k < c.length; k++) {
            c[k] = PKaTable.lowestCharge(molecule, sites) + k;
        }
        return c;
    }

    /** Returns the microspecies of the molecule with every site in its major state at the pH. */
    public Molecule getMajorMicroSpecies(double pH, Molecule mol) {
        final Molecule m = PKaTable.neutralize(mol);
        final List<PKaTable.Site> s = PKaTable.findSites(m, Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY);
        return PKaTable.species(m, s, i -> s.get(i).fraction(pH, true) > 0.5);
    }
}
