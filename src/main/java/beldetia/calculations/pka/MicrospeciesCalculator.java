package beldetia.calculations.pka;

import beldetia.calculator.Calculator;
import beldetia.calculator.CalculatorBuilder;
import beldetia.calculator.CalculatorFormatter;
import beldetia.calculator.CalculatorInputValidator;
import beldetia.calculator.CalculatorInputValidator.CalculatorError;
import beldetia.calculator.CalculatorLogger;
import beldetia.calculator.Command;
import beldetia.calculator.Parameter;
import beldetia.formats.MolExporter;
import beldetia.license.Licensable;
import beldetia.license.LicenseException;
import beldetia.license.LicenseHandler;
import beldetia.marvin.calculations.TautomerizationPlugin;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * {@code MicrospeciesCalculator} is able to calculate microspecies, major microspecies or macrospecies charge as an integer.
 * <p>
 * If tautomerization is considered, the input is standardized to its dominant tautomer before the calculation.
 * When the molecule has too many ionizable atoms and the large model is allowed, macrospecies are calculated instead of microspecies.
 * </p>
 * <p>
 * A property, by default called <b>DISTR[pH=...]</b>, stores the distribution value of each calculated microspecies.
 * </p>
 */

public class MicrospeciesCalculator implements Calculator<Molecule, PHDistributions>, Licensable {

    private static final String PHSET_ERROR_MSG = "Macrospecies cannot be calculated without setting pH";

    @Parameter(description = "Microspecies Calculator")
    public static class Builder implements CalculatorBuilder<MicrospeciesCalculator> {

        /**
         * NaN means the pH is unset. Several paths check isNaN to choose between distributions and
         * a plain microspecies list.
         */
        @Parameter(name="pH", shortName="H", description="microspecies will be calculated at this pH")
        private double pH = Double.NaN;
        @Parameter(name="format", shortName="f", description="output format")
        private String format = null;
        /**
         * The "..." in this default tag is replaced by the formatted pH in getProperty().
         */
        @Parameter(name="tag", shortName="t", description="SDF/MRV tag to store the distribution value")
        private String property = "DISTR[pH=...]";
        @Parameter(name="considertautomerization", description="consider tautomerization and resonance")
        private boolean considerTautomerization = false;
        private CalculatorLogger logger = null;
        @Parameter(name="limit", shortName="l", description="maximum count of microspecies to be generated")
        private int limit = DEFAULT_MICROSPECIES_LIMIT;
        private int maxIonCountForDefaultModel = DEFAULT_MAX_IONCOUNT_FOR_DEFAULT_MODEL;
        @Parameter(name="useLargeModel", shortName="u")
        private boolean useLargeModel = true;
        /**
         * Compared against distribution values on the 0-100 scale.
         */
        @Parameter(name="percentlimit", shortName="p",description="microspecies with lower distribution than this limit won't be generated")
        private int percentLimit = 0;

        public static final int DEFAULT_MAX_IONCOUNT_FOR_DEFAULT_MODEL = 8;

        @Override
        public MicrospeciesCalculator build() {
            return new MicrospeciesCalculator(this);
        }

        @Override
        public MicrospeciesCalculator.Builder setLogger(CalculatorLogger logger) {
            this.logger = logger;
            return this;
        }

        public double getPH() {
            return pH;
        }

        public MicrospeciesCalculator.Builder setPH(double pH) {
            this.pH = pH;
            return this;
        }

        public String getFormat() {
            return format;
        }

        public MicrospeciesCalculator.Builder setFormat(String format) {
            this.format = format;
            return this;
        }

        public String getProperty() {
            return property;
        }

        public MicrospeciesCalculator.Builder setProperty(String tag) {
            this.property = tag;
            return this;
        }

        public boolean isConsiderTautomerization() {
            return considerTautomerization;
        }

        public MicrospeciesCalculator.Builder setConsiderTautomerization(boolean considerTautomerization) {
            this.considerTautomerization = considerTautomerization;
            return this;
        }

        public int getLimit() {
            return limit;
        }

        public MicrospeciesCalculator.Builder setLimit(int limit) {
            this.limit = limit;
            return this;
        }

        public int getMaxIonCountForDefaultModel() {
            return maxIonCountForDefaultModel;
        }

        public MicrospeciesCalculator.Builder setMaxIonCountForDefaultModel(int maxIonCountForMicroModel) {
            // Values below the default are ignored, so the ion limit is never under 8.
            if (maxIonCountForMicroModel >= DEFAULT_MAX_IONCOUNT_FOR_DEFAULT_MODEL) {
                this.maxIonCountForDefaultModel = maxIonCountForMicroModel;
            }
            return this;
        }

        public boolean isUseLargeModel() {
            return useLargeModel;
        }

        public MicrospeciesCalculator.Builder setUseLargeModel(boolean useLargeModel) {
            this.useLargeModel = useLargeModel;
            return this;
        }

        public int getPercentLimit() {
            return percentLimit;
        }
        public MicrospeciesCalculator.Builder setPercentLimit(int percentLimit) {
            this.percentLimit = percentLimit;
            return this;
        }
    }

    /**
     * Pairs a distribution with its charge so both stay together when sorted and cut.
     */
    static class macrospecies {

        /**
         * Distribution value between [0-100], where the 100 is all material,
         * and for example 25 means that the 25% of all material
         * is belongs to this macrospecies.
         */
        double distribution;

        /**
         * Charge of the macrospecies represented as an integer value.
         */
        int charge;

        public macrospecies(double distribution, int charge) {
            this.distribution = distribution;
            this.charge = charge;
        }
    }

    /**
     * Default limit for calculating microspecies
     */
    public static final int DEFAULT_MICROSPECIES_LIMIT = 256;
    private final double pH;
    private final String format;
    private final String property;
    private final boolean considerTautomerization;
    private final CalculatorLogger logger;
    private final int limit;
    private final int maxIonCountForMicroModel;
    private final boolean useLargeModel;
    private final int percentLimit;
    private String licenseEnvironment;

    /**
     * Copies the builder values, so later changes to the builder do not affect this calculator.
     */
    MicrospeciesCalculator(Builder builder) {
        this.pH = builder.pH;
        this.considerTautomerization = builder.considerTautomerization;
        this.format = builder.format;
        this.property = builder.property;
        this.logger = builder.logger;
        this.limit = builder.limit;
        this.maxIonCountForMicroModel = builder.maxIonCountForDefaultModel;
        this.useLargeModel = builder.useLargeModel;
        this.percentLimit = builder.percentLimit;
    }

    @Override
    public CalculatorFormatter getFormatter() {
        return new CalculatorFormatter() {
                @Override
                protected String convertSingle(final Object o) {
                    // Single molecules are written as SMILES when no format is set.
                    final String f = MicrospeciesCalculator.this.format == null ? "smiles" : MicrospeciesCalculator.this.format;
                    if (o instanceof Molecule) {
                        try {
                            return MolExporter.exportToFormat((Molecule) o, f);
                        } catch (final IOException e) {
                            if (MicrospeciesCalculator.this.logger != null) {
                                MicrospeciesCalculator.this.logger.log((Molecule) o, "", new String[]{"Result cannot converted to " + f + " format"});
                            }
                            return "";
                        }
                    } else {
                        return super.convertSingle(o);
                    }
                }

                @Override
                public FormattedResult convert(final Object o) {
                    if (o instanceof MicrospeciesDistribution) {
                        final MicrospeciesDistribution microDistribution = (MicrospeciesDistribution) o;
                        final Molecule[] mols = microDistribution.getMicrospecies();
                        if (mols.length == 0) {
                            // No microspecies reaches the percent limit: nothing to write.
                            return new FormattedResult("", null);
                        }
                        if (MicrospeciesCalculator.this.format == null) {
                            // With no format, all microspecies are fused into the first one. That
                            // molecule object itself is changed and is written as one structure.
                            final Molecule fused = mols[0];
                            for (int i = 1; i < mols.length; i++) {
                                fused.fuse(mols[i]);
                            }
                            return super.convert(fused);
                        } else {
                            return new FormattedResult(mols, MicrospeciesCalculator.this.format);
                        }
                    } else {
                        // Results that are not a MicrospeciesDistribution, such as macrospecies,
                        // are separated by newlines.
                        separator = "\n"; //no microspecies is calculated
                        return super.convert(o);
                    }
                }

                @Override
                public boolean needHeader() {
                    return MicrospeciesCalculator.this.format == null;
                }
            };
    }

    /**
     * Returns the {@code pH} value which was set by the {@code pH} parameter.
     *
     * @return the pH value
     */
    public double getPH() {
        return pH;
    }

    /**
     * Returns the output format which is set by the {@code format} parameter.
     *
     * @return the output format
     */
    public String getFormat() {
        return format;
    }

    /**
     * Returns the output property name. The default value is {@code DISTR[pH=...]}.
     *
     * @return the output property name
     */
    public String getProperty() {
        // The pH is substituted only into the default tag and only when a pH is set. For example,
        // pH 7.4 gives DISTR[pH=7.4] if the formatter renders it as "7.4". A custom tag is
        // returned unchanged.
        if ("DISTR[pH=...]".equals(property) && !Double.isNaN(getPH())) {
            return property.replace("...", getFormatter().format(getPH()));
        }
        return property;
    }

    /**
     * Returns {@code true} if tautomerization is considered.
     *
     * @return {@code true} if tautomerization is considered
     */
    public boolean isTautomerizationConsidered() {
        return considerTautomerization;
    }

    @Override
    public List<CalculatorError> check(Molecule molecule) {
        // Uses the default checks plus R-group and valence errors.
        List<CalculatorError> checkList = new ArrayList<CalculatorError>();
        checkList.addAll(CalculatorInputValidator.getDefaultCheckList());
        checkList.add(CalculatorInputValidator.CalculatorError.RGROUP);
        checkList.add(CalculatorInputValidator.CalculatorError.VALENCE);
        return CalculatorInputValidator.getErrorList(molecule, checkList);
    }

    /**
     * Calculates the microspecies of the input molecule, with their distributions if the pH is set.
     * <p>The input is standardized to its dominant tautomer if considerTautomerization is true.</p>
     *
     * <p>If the molecule has too many ionizable atoms and the large model is used, the macrospecies distributions are returned.</p>
     *
     * @param molecule the molecule for which the microspecies will be calculated
     * @return the microspecies or macrospecies distributions
     * @throws IllegalArgumentException when the molecule has errors.
     */
    @Override
    @Command(name = {"msdistr2", "majorms2"},
            group = Command.Group.PROTONATION,
            description = {
                    "Microspecies list with distributions at given pH.",
                    "Major microspecies at given pH."},
            example = "-H 3.5 -f mol test.mol",
            options = "u=false",
            defaults = {"f=sdf:-a",
                    "H=7.4 l=1"},
            exclude = {"", "p t l"})
    public PHDistributions calculate(final Molecule molecule) throws IllegalArgumentException {
        checkLicense();
        List<CalculatorError> checkResults = check(molecule);
        if (!checkResults.isEmpty()) {
            if (logger != null) {
                logger.log(molecule, "microspecies", new IllegalArgumentException(getErrorMessage(checkResults)));
            }
            // The same message is logged and thrown.
            throw new IllegalArgumentException(getErrorMessage(checkResults));
        }
        // Aromaticity is read from the input before standardization. Results are later
        // dearomatized unless the input already had an aromatic bond.
        boolean isAromatized = false;
        for (int i = 0; i < molecule.getBondCount() && !isAromatized; i++) {
            if (molecule.getBond(i).getType() == MolBond.AROMATIC) {
                isAromatized = true;
            }
        }
        // The calculation runs on the standardized copy, while the original is kept for the
        // result.
        final Molecule calcMolecule = getStandardMoleculeCalculator().calculate(molecule);
        final Ionizer ionizer = new Ionizer();
        ionizer.setMaxIons(maxIonCountForMicroModel);
        ionizer.setMolecule(calcMolecule);
        ionizer.calcMicroSpecies();
        // The large model is used only when it is allowed and the ion limit overflowed. Otherwise
        // the small model runs, which refuses an overflow.
        if (useLargeModel && ionizer.getIonOverflowStatus()) {
            return calculateWithLargeModel(molecule, calcMolecule, ionizer, isAromatized);
        } else {
            return calculateWithSmallModel(molecule, ionizer, isAromatized);
        }
    }

    /**
     * Calculates the major microspecies if the pH is set, otherwise all microspecies.
     *
     * @param molecule the input molecule
     * @return the major microspecies or all microspecies
     */
    @Command(name="majorms2",group = Command.Group.PROTONATION,
            description = "Major microspecies at given pH.",
            example="-H 3.5 -f mol test.mol",
            options="u=false t=DISTR", defaults="")
    public PHDistributions calculateMajorMsOrAllMs(Molecule molecule) {
        // With a pH set, a new calculator is built with limit 1 and the large model forced on.
        // percentLimit is not carried over, so it falls back to 0. Without a pH, this calculator's
        // own settings apply.
        if (!Double.isNaN(getPH())) {
            Builder builder = new Builder()
                    .setConsiderTautomerization(considerTautomerization)
                    .setFormat(format)
                    .setLogger(logger)
                    .setMaxIonCountForDefaultModel(maxIonCountForMicroModel)
                    .setPH(pH)
                    .setProperty(property)
                    .setUseLargeModel(true)
                    .setLimit(1);
            return builder.build().calculate(molecule);
        } else {
            return calculate(molecule);
        }
    }

    private MacrospeciesDistribution calculateWithLargeModel(final Molecule original,
                                                             final Molecule calcMolecule,
                                                             final Ionizer ionizer, final boolean isAromatized) {
        // The large model cannot run without a pH. The exception text adds the ion limit and the
        // ionizable atom count.
        if (Double.isNaN(this.getPH())) {
            if (logger != null) {
                logger.log(original, "microspecies", new IllegalArgumentException(PHSET_ERROR_MSG));
            }
            throw new IllegalArgumentException(PHSET_ERROR_MSG + " ionLimit: " + maxIonCountForMicroModel + " ioncount: "+ionizer.getIonizableAtomCount());
        }
        final PKaLargeModel model = new PKaLargeModel();
        model.setMolecule(calcMolecule);
        model.setpH(getPH());
        model.calcMacropKa();
        model.calcMacroSpeciesDistribution();
        // Only the first column of each row of the distribution matrix is used.
        double[] distributions = getDistributions(model);
        int[] msCharge = model.getMacroSpeciesCharge();
        macrospecies[] ms = cutByLimit(percentLimit, msCharge, distributions);

        distributions = new double[ms.length];
        msCharge = new int[ms.length];
        for (int i=0; i<ms.length; i++) {
            distributions[i] = ms[i].distribution;
            msCharge[i] = ms[i].charge;
        }
        // The major microspecies is recomputed from the standardized molecule, not taken from the
        // macrospecies list.
        return new MacrospeciesDistribution(original, getMajorMicrospecies(this.getPH(), calcMolecule, isAromatized), msCharge, distributions, this.pH, true);
    }

    /**
     * Keeps the species at or above the percent threshold, at most limit of them. For example,
     * distributions {60, 30, 10} with percentLimit 20 and limit 1 keep only 60.
     */
    private macrospecies[] cutByLimit(final int percentLimit, final int[] charges, final double[] distrs) {
        List<macrospecies> ms = new ArrayList<macrospecies>();
        for (int i=0; i<distrs.length; i++) {
            if (distrs[i] >= percentLimit) {
                ms.add(new macrospecies(distrs[i], charges[i]));
            }
        }
        // Sorts by descending distribution, so trimming from the tail drops the smallest.
        Collections.sort(ms, new Comparator<macrospecies>()  {
            @Override
            public int compare(final macrospecies o1, final macrospecies o2) {
                return Double.compare(o2.distribution, o1.distribution);
            }
        });
        while (ms.size() > limit) {
            ms.remove(ms.size()-1);
        }
        return ms.toArray(new macrospecies[ms.size()]);
    }

    private MicrospeciesDistribution calculateWithSmallModel(final Molecule original,
                                                             final Ionizer ionizer, final boolean isAromatized) {
        if (ionizer.getIonOverflowStatus()) {
            throw new IllegalArgumentException("Too many ionizable atoms: " + ionizer.getIonizableAtomCount()
                    + ", the limit is " + maxIonCountForMicroModel + "; the large model (-u true) handles it");
        }
        // Never returns more than limit microspecies.
        int resultCount = Math.min(ionizer.getMicroSpeciesCount(), limit);
        Molecule[] microspecies = new Molecule[resultCount];
        if (!Double.isNaN(this.getPH())) {
            double[] distributions = new double[microspecies.length];
            ionizer.calcMsDistribution(this.getPH());
            // It ends as the index of the first microspecies below percentLimit. For example,
            // distributions 70, 20, 5 with percentLimit 10 give 2.
            int keptCount = microspecies.length;
            for (int i = 0; i < microspecies.length; i++) {
                final Molecule ms =  ionizer.getSortedMicroSpecies(i);
                if (!isAromatized) {
                    ms.dearomatize();
                }
                microspecies[i] = ms;
                distributions[i] = ionizer.getSortedMsDistribution(i);
                microspecies[i].setProperty(getProperty(), getFormatter().format(distributions[i]));
                // Stopping at the first value below the threshold relies on the sorted order being
                // descending. The species that triggers the stop is still tagged before it is cut
                // off.
                if (distributions[i] < percentLimit) {
                    keptCount = i;
                    break;
                }
            }
            // Shrinks both arrays together so indexes keep matching.
            if (keptCount < microspecies.length) {
                Molecule[] m = microspecies;
                microspecies = new Molecule[keptCount];
                System.arraycopy(m, 0, microspecies, 0, microspecies.length);

                double[] d = distributions;
                distributions = new double[keptCount];
                System.arraycopy(d, 0, distributions, 0, distributions.length);
            }
            return new MicrospeciesDistribution(original, microspecies, distributions, this.getPH(), false);
        } else {
            // Without a pH, species come in the ionizer's unsorted order and no distributions are
            // passed.
            for (int i = 0; i < microspecies.length; i++) {
                final Molecule ms = ionizer.getMicroSpecies(i);
                if (!isAromatized) {
                    ms.dearomatize();
                }
                microspecies[i] = ms;
            }
            return new MicrospeciesDistribution(original, microspecies, null, this.getPH(), false);
        }
    }

    private double[] getDistributions(final PKaLargeModel model) {
        double[][] distMatrix = model.getMacroSpeciesDistribution();
        int resultCount = distMatrix.length;

        double[] distributions = new double[resultCount];
        for (int i = 0; i < distributions.length; i++) {
            distributions[i] = distMatrix[i][0];
        }
        return distributions;
    }

    /**
     * Hydrogens are made implicit and multi-fragment input is rejected. The plugin is null when
     * tautomerization is off.
     */
    protected StandardMoleculeCalculator getStandardMoleculeCalculator() {
        return StandardMoleculeCalculator.getBuilder()
                .setImplicitizeHs(true)
                .setMultiFragmentAllowed(false)
                .setStandardizationPlugin(getStandardizationPlugin())
                .build();
    }

    /**
     * A new Ionizer without setMaxIons is used here, so its own default ion limit decides the
     * overflow. Without a pH, the given molecule itself is returned.
     */
    private Molecule getMajorMicrospecies(final double pH, final Molecule mol, final boolean aromatic) {
        if (!Double.isNaN(pH)) {
            final Ionizer ionizer = new Ionizer();
            ionizer.setMolecule(mol);
            ionizer.calcMicroSpecies();
            ionizer.calcMsDistribution(pH);
            Molecule ms;
            if (ionizer.getIonOverflowStatus()) {
                final PKaLargeModel largeModel = new PKaLargeModel();
                ms = largeModel.getMajorMicroSpecies(pH, mol);
            } else {
                ms = ionizer.getSortedMicroSpecies(0);
            }
            if (!aromatic) ms.dearomatize();
            return ms;
        } else {
            return mol;
        }
    }

    /**
     * One message per line, each ending in a newline.
     */
    String getErrorMessage(List<CalculatorError> checkResults) {
        final StringBuilder builder = new StringBuilder();
        for (int i = 0; i < checkResults.size(); i++) {
            builder.append(checkResults.get(i).getMessage()).append('\n');
        }
        return builder.toString();
    }

    protected TautomerizationPlugin getStandardizationPlugin() {
        if (!this.considerTautomerization) {
            return null;
        }

        final TautomerizationPlugin tplugin = new TautomerizationPlugin();
        tplugin.setLicenseEnvironment("LicenseEnvironmentForPartitioningPluginGroup");
        // Makes the plugin standardize to the dominant tautomer.
        tplugin.setDominantTautomerDistributionCalculation(true);
        return tplugin;
    }

    /**
     * Calculates the major microspecies at a given pH.
     *
     * @param molecule the input molecule
     * @param pH the pH value
     * @return the major microspecies at the given pH
     */
    public static Molecule calcMajorMicospecies(final Molecule molecule, final double pH) {
        if (Double.isNaN(pH)) {
            throw new IllegalArgumentException(PHSET_ERROR_MSG);
        }
        Builder builder = new Builder();
        // With the large model off, calculate always returns a MicrospeciesDistribution, so the
        // cast holds.
        builder.setPH(pH).setLimit(1).setUseLargeModel(false);
        MicrospeciesDistribution microspecies = (MicrospeciesDistribution)builder.build().calculate(molecule);
        return microspecies.getMajorMicrospecies();
    }

    /**
     * Calculates all microspecies of the molecule with the small model, without distributions.
     * Use the calcDistributions method to get the distributions of the microspecies.
     *
     * @param molecule the input molecule
     * @return the microspecies of the molecule
     *
     * @see MicrospeciesCalculator#calcDistributions(Molecule, double)
     */
    public static Molecule[] calcMicrospecies(final Molecule molecule) {
        Builder builder = new Builder();
        builder.setUseLargeModel(false);
        MicrospeciesCalculator calc = builder.build();
        return ((MicrospeciesDistribution)calc.calculate(molecule)).getMicrospecies();
    }

    /**
     * Calculates the distribution values of each microspecies (or macrospecies) at a given pH.
     *
     * @param molecule the input molecule
     * @param pH the pH value
     * @return the distribution values at the given pH
     */
    public static double[] calcDistributions(final Molecule molecule, final double pH) {
        if (Double.isNaN(pH)) {
            throw new IllegalArgumentException(PHSET_ERROR_MSG);
        }
        Builder builder = new Builder();
        // The large model stays on by default, so these may be macrospecies distributions.
        builder.setPH(pH);
        MicrospeciesCalculator calc = builder.build();
        return calc.calculate(molecule).getDistributions();
    }

    /**
     * Calculates the distribution property value of each microspecies at a given pH and returns with the microspecies.
     *
     * @param molecule the input molecule
     * @param pH the pH value
     * @return the microspecies array whose distributions are set on the microspecies
     */
    public static Molecule[] calcMicrospeciesWithDistributions(final Molecule molecule, final double pH) {
        if (Double.isNaN(pH)) {
            throw new IllegalArgumentException(PHSET_ERROR_MSG);
        }
        Builder builder = new Builder();
        builder.setPH(pH).setUseLargeModel(false);
        MicrospeciesCalculator calc = builder.build();
        return ((MicrospeciesDistribution)calc.calculate(molecule)).getMicrospecies();
    }

    /**
     * Calculates the charge of the macrospecies at a given pH.
     *
     * @param molecule the input molecule
     * @param pH the pH value
     * @return the charge of macrospecies at the given pH, or an empty array if the large model was not used
     */
    public static int[] calcMacrospeciesCharge(final Molecule molecule, final double pH) {
        if (Double.isNaN(pH)) {
            throw new IllegalArgumentException(PHSET_ERROR_MSG);
        }
        Builder builder = new Builder();
        builder.setPH(pH).setUseLargeModel(true);
        MicrospeciesCalculator calc = builder.build();
        PHDistributions model = calc.calculate(molecule);
        if (model instanceof  MacrospeciesDistribution) {
            return ((MacrospeciesDistribution)model).getMacrospeciesCharge();
        }
        // The small model was used, so there is no macrospecies charge.
        return new int[0];
    }

    @Override
    public final boolean isLicensed() {
        return LicenseHandler.getInstance().isLicensed(getProductName(), licenseEnvironment);
    }

    @Override
    public void setLicenseEnvironment(String env) {
        this.licenseEnvironment = env;
    }

    public String getProductName() {
        return "Protonation Plugin Group";
    }

    private final void checkLicense() throws LicenseException {
        // Uses a null environment, so setLicenseEnvironment does not affect this check.
        LicenseHandler.getInstance().checkLicense("Protonation Plugin Group", null);
    }
}
