/*
 * STAND-IN for the trained pKa plugin, which can't be had here. run() checks the licence
 * first (the licence handler always refuses), then calculate() takes the ionizable sites of
 * the textbook table of PKaTable (acids above and bases below the limits dropped) and computes,
 * for each pH of the range, the distribution of the microspecies, or, with more sites than the
 * ion limit, of the macrospecies (one per charge), with the sites taken as independent.
 */
package beldetia.marvin.calculations;

import beldetia.calculations.hydrogenize.Hydrogenize;
import beldetia.calculations.pka.PKaTable;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;

public class pKaPlugin extends CalculatorPlugin {

    private int maxIons = 8;
    private double basicpKaLowerLimit = -10;
    private double acidicpKaUpperLimit = 20;
    private double pHLower = 0;
    private double pHUpper = 14;
    private double pHStep = 0.1;
    private boolean msCalc;
    private int model;

    private Molecule calcMolecule;
    private boolean aromatized;
    private boolean overflow;
    private double[] pHs = new double[0];
    private Molecule[] species = new Molecule[0];
    private double[][] distributions = new double[0][];
    private int[] charges = new int[0];

    @Override
    public String getProductName() {
        return "Protonation Plugin Group";
    }

    public void setMaxIons(int maxIons) {
        this.maxIons = maxIons;
    }

    public void setBasicpKaLowerLimit(double limit) {
        this.basicpKaLowerLimit = limit;
    }

    public void setAcidicpKaUpperLimit(double limit) {
        this.acidicpKaUpperLimit = limit;
    }

    public void setpHLower(double pH) {
        this.pHLower = pH;
    }

    public void setpHUpper(double pH) {
        this.pHUpper = pH;
    }

    public void setpHStep(double step) {
        this.pHStep = step;
    }

    /** Switches the calculation of the species distributions on or off. */
    public void setMsCalc(boolean msCalc) {
        this.msCalc = msCalc;
    }

    /** Sets the model of the trained plugin; the table of this stand-in has one model only. */
    public void setModel(int model) {
        this.model = model;
    }

    /** Takes no molecule with R-groups: the pKa of an undefined group is undefined. */
    @Override
    public void checkMolecule(Molecule mol) throws PluginException {
        super.checkMolecule(mol);
        if (isRgrouped(mol)) {
            throw new PluginException("Calculation is not defined for molecules with R-groups.");
        }
    }

    @Override
    protected void setInputMolecule(Molecule mol) throws PluginException {
        aromatized = false;
        for (int i = 0; i < mol.getBondCount(); i++) {
            aromatized |= mol.getBond(i).getType() == MolBond.AROMATIC;
        }
        Hydrogenize.removeHAtoms(mol);
        calcMolecule = PKaTable.neutralize(mol);
    }

    @Override
    public boolean run() throws PluginException {
        checkLicense();
        calculate();
        return true;
    }

    /** Computes the pH range and, if switched on, the species and their distribution at each pH. */
    void calculate() {
        pHs = new double[(int) Math.round((pHUpper - pHLower) / pHStep) + 1];
        for (int j = 0; j < pHs.length; j++) {
            pHs[j] = pHLower + j * pHStep;
        }
        final List<PKaTable.Site> sites = PKaTable.findSites(calcMolecule, acidicpKaUpperLimit, basicpKaLowerLimit);
        overflow = sites.size() > maxIons;
        final int n = !msCalc ? 0 : overflow ? sites.size() + 1 : 1 << sites.size();
        species = new Molecule[n];
        distributions = new double[n][pHs.length];
        charges = new int[n];
        for (int j = 0; j < pHs.length && n > 0; j++) {
            final double[] d = overflow ? PKaTable.chargeDistribution(sites, pHs[j]) : PKaTable.microDistribution(sites, pHs[j]);
            for (int k = 0; k < n; k++) {
                distributions[k][j] = d[k];
            }
        }
        for (int k = 0; k < n; k++) {
            final int mask = k;
            species[k] = overflow ? speciesOfCharge(sites, k)
                    : PKaTable.species(calcMolecule, sites, s -> (mask >> s & 1) == 1);
            for (MolAtom a : species[k].getAtomArray()) {
                charges[k] += a.getCharge();
            }
        }
    }

    /**
     * Returns the major microspecies among those of the k-th charge from the lowest. With
     * independent sites it is the same at any pH: the acids of lowest pKa lose and the bases of
     * highest pKa take the protons.
     */
    private Molecule speciesOfCharge(List<PKaTable.Site> sites, int k) {
        final List<Integer> acids = new ArrayList<>(), bases = new ArrayList<>();
        for (int s = 0; s < sites.size(); s++) {
            (sites.get(s).acid ? acids : bases).add(s);
        }
        acids.sort((x, y) -> Double.compare(sites.get(x).pKa, sites.get(y).pKa));
        bases.sort((x, y) -> Double.compare(sites.get(y).pKa, sites.get(x).pKa));
        final int net = k - acids.size(); // protonated bases minus deprotonated acids
        int best = -1;
        double bestScore = Double.NEGATIVE_INFINITY;
        for (int a = Math.max(0, -net); a <= acids.size() && a + net <= bases.size(); a++) {
            double score = 0;
            for (int i = 0; i < a; i++) {
                score -= sites.get(acids.get(i)).pKa;
            }
            for (int i = 0; i < a + net; i++) {
                score += sites.get(bases.get(i)).pKa;
            }
            if (score > bestScore) {
                best = a;
                bestScore = score;
            }
        }
        final int a = best;
        return PKaTable.species(calcMolecule, sites, s -> acids.indexOf(s) >= 0 && acids.indexOf(s) < a
                || bases.indexOf(s) >= 0 && bases.indexOf(s) < a + net);
    }

    /** Returns the pH values of the range. */
    public double[] getpHs() {
        return pHs;
    }

    public int getMsCount() {
        return species.length;
    }

    /** Returns the i-th microspecies, or with an overflow the major microspecies of the i-th macrospecies. */
    public Molecule getMsMolecule(int i) {
        return species[i];
    }

    /** Returns the distribution in percent of each species (rows) at each pH (columns). */
    public double[][] getMsDistributions() {
        return distributions;
    }

    /** Returns true if the input had aromatic bonds. */
    public boolean isInputMoleculeAromatized() {
        return aromatized;
    }

    /** Returns true if the species are macrospecies, because there were more ionizable atoms than the ion limit. */
    public boolean isOverflowCalculation() {
        return overflow;
    }

    /** Returns the charge of the i-th species. */
    public int getMacroSpeciesCharge(int i) {
        return charges[i];
    }

    /** Returns the molecule calculated: the input with implicit hydrogens and its ionized groups neutralized. */
    public Molecule getCalcMolecule() {
        return calcMolecule;
    }
}
