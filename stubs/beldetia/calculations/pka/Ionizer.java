/*
 * STAND-IN for the trained pKa model's microspecies generator, which can't be had here. The
 * ionizable sites and their pKa values come from the textbook table of PKaTable; the
 * microspecies are all ionization states of the sites, their distribution at a pH the product
 * of the sites' Henderson-Hasselbalch fractions.
 */
package beldetia.calculations.pka;

import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class Ionizer {

    private int maxIons = 8;
    private Molecule molecule;
    private List<PKaTable.Site> sites = new ArrayList<>();
    private int count;
    private double[] distribution = new double[0];
    private Integer[] order = new Integer[0];

    /** Sets the largest number of ionizable atoms whose microspecies are made (8 by default). */
    public void setMaxIons(int maxIons) {
        this.maxIons = maxIons;
    }

    public void setMolecule(Molecule mol) {
        molecule = PKaTable.neutralize(mol);
        sites = PKaTable.findSites(molecule, Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY);
    }

    /** Makes the microspecies: every ionization state of the sites, none when there are more sites than the limit. */
    public void calcMicroSpecies() {
        count = getIonOverflowStatus() ? 0 : 1 << sites.size();
    }

    /** Returns true when the molecule has more ionizable atoms than the limit. */
    public boolean getIonOverflowStatus() {
        return sites.size() > maxIons;
    }

    public int getIonizableAtomCount() {
        return sites.size();
    }

    public int getMicroSpeciesCount() {
        return count;
    }

    /** Returns a new molecule of the microspecies; the first is the neutral form. */
    public Molecule getMicroSpecies(int i) {
        return PKaTable.species(molecule, sites, s -> (i >> s & 1) == 1);
    }

    /** Computes the distribution of the microspecies at the pH and sorts them by it, descending. */
    public void calcMsDistribution(double pH) {
        distribution = count == 0 ? new double[0] : PKaTable.microDistribution(sites, pH);
        order = new Integer[distribution.length];
        Arrays.setAll(order, i -> i);
        Arrays.sort(order, Comparator.comparingDouble(i -> -distribution[i]));
    }

    public Molecule getSortedMicroSpecies(int i) {
        return getMicroSpecies(order[i]);
    }

    /** Returns the distribution in percent of the i-th microspecies in the sorted order. */
    public double getSortedMsDistribution(int i) {
        return distribution[order[i]];
    }
}
