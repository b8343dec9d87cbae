/*
 * Wraps a tautomer engine as a calculator plugin: setParameters turns a Properties map into mode
 * flags held here and settings forwarded to the engine. createStandardizedMolecule prepares the
 * input, keeping only the largest fragment in single mode, ungrouping Sgroups, standardizing ionic
 * groups and aromatizing. setInputMolecule hands both the prepared and the raw molecule to the
 * engine. run picks one calculation by a fixed priority of the flags, and getStructureCount,
 * getStructure and the result iterator read the results back, optionally cleaning coordinates. The
 * fields inputMol, inputIsProtein, criticalError and the cached result molecules are written per
 * molecule, so createStandardizedMolecule must come before run and run before any result getter.
 */
package beldetia.marvin.calculations;

import beldetia.calculations.Tautomerization;
import beldetia.calculations.clean.Cleaner;
import beldetia.common.util.MProgressMonitor;
import beldetia.formats.MolExporter;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.marvin.plugin.PluginMDocSource;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.Sgroup;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Class <code>TautomerizationPlugin</code> lists all the tautomer
 * structures of a molecule.
 * Besides the canonical tautomer and the standard tautomer forms can
 *  be obtained.
 *
 */
public class TautomerizationPlugin extends CalculatorPlugin {
    /**
     * Walks indexes from 0 up to getStructureCount() - 1, yielding the document of each result
     * structure; past the end next() returns null instead of throwing.
     */
    private class ResultIterator implements Iterator<Object> {

        private int currentCount = 0;

        public boolean hasNext() {
            return currentCount < getStructureCount();
        }

        public Object next() {
            if (hasNext()) {
                Molecule structure = getStructure(currentCount);
                MDocument doc = CalculatorPlugin.getDocument(structure);
                // In single-result modes getStructure returns the same cached molecule object each
                // time, so the property set here stays on that object.
                if (dominantTautomerDistributionCalculation) {
                    structure.setProperty(
                            dominantTautomerDistributionTag,
                            format(getDominantTautomerDistribution(currentCount)));
                }
                // Advancing only after a structure is produced keeps hasNext() and the
                // distribution index in step with the structure index.
                currentCount++;

                return doc;
            } else {
                return null;
            }
        }

        public void remove() throws UnsupportedOperationException {
            throw new UnsupportedOperationException(
                    "Element removal is not supported.");
        }
    }

    private class ResultSource extends PluginMDocSource {

        public ResultSource(Iterator<?> iterator, int maxCount) {
            super(iterator, maxCount);
        }

        /**
         * k is zero-based while labels are one-based: k = 0 yields "1", or "Tautomer: 1
         * Distribution: <formatted value> %" when the distribution is calculated.
         */
        public String getDocLabel(int k, MDocument doc) {
            if (!dominantTautomerDistributionCalculation) {
                return String.valueOf(k+1);
            } else {
                return "Tautomer: " + String.valueOf(k+1) + "  Distribution: " + format(getDominantTautomerDistribution(k)) + " %";
            }
        }

    }

    /**
     * Engine doing all tautomer work; most setters below only forward their value to it, so
     * settings apply to the next run.
     */
    private Tautomerization tautomerization = null;
    /**
     * Raw molecule before standardization; it is the fallback result on protein input or critical
     * error and is also passed to the engine as its row input.
     */
    private Molecule inputMol = null;
    /**
     * Cached results of the single-result modes; run fills at most one of these per call, chosen
     * by the same priority getStructure uses.
     */
    private Molecule canonicTautomer = null;
    private Molecule standardTautomer = null;
    private boolean canonicTautomerCalculation = false;
    private boolean standardTautomerCalculation = false;
    private Molecule genericTautomer = null;
    private boolean genericTautomerCalculation = false;
    private Molecule majorTautomer = null;
    private boolean majorTautomerCalculation = false;
    private boolean dominantTautomerDistributionCalculation = false;
    private boolean modifyInputStructure = false;

    private static final String WARNING = "No multiple structures.";

    /**
     * Allowed values of the "type" parameter, checked token by token in setParameters.
     */
    private static String[] TYPE_RANGE = {"structure", "structures", "count"};
    private Object[] types = { "structure" };

    /**
     * When true, handlesMultiFragmentMolecules() reports false and only the largest fragment is
     * kept.
     */
    private boolean single = false;

    /**
     * Copied from the engine after each run; it switches getStructure to a copy of the input and
     * changes the title and error message.
     */
    private boolean criticalError = false;

    private String dominantTautomerDistributionTag = "TAUTOMER_DISTRIBUTION";


    /**
     * Defaults to false, so neither standardize nor getStructure touches coordinates unless
     * setCleanResultStructures(true) is called.
     */
    private boolean cleanResultStructures;
    private boolean partialNeutralization = false;
    private boolean inputIsProtein = false;

    public TautomerizationPlugin() {
        this.tautomerization = new Tautomerization();
        // Resonance calculation is switched off for every instance; no parameter here turns it
        // back on.
        this.tautomerization.setResonantCalc(false);
    }

    public String getProductName() {
        return "Isomers Plugin Group";
    }

        /**
         * Returning false in single mode makes createStandardizedMolecule reduce multi-fragment
         * input to one fragment.
         */
        public boolean handlesMultiFragmentMolecules() {
        return !single;
    }

    public void setProgressMonitor(MProgressMonitor pmon) {
        tautomerization.setProgressMonitor(pmon);
    }

    public void setParameters(Properties params) throws PluginException {
        // Only the exact text "true", ignoring case, enables single mode; a missing key leaves it
        // off.
        single = "true".equalsIgnoreCase(params.getProperty("single"));

        String chtypes = params.getProperty("type");
        if (chtypes != null) {
            // Comma-separated list; e.g. "structure,count" yields two result types. Each token
            // must appear in TYPE_RANGE or checkType rejects it, and empty tokens are skipped by
            // StringTokenizer.
            StringTokenizer st = new StringTokenizer(chtypes, ",");
            types = new Object[st.countTokens()];
            int i = 0;
            while (st.hasMoreTokens()) {
                String token = st.nextToken();
                checkType(token, TYPE_RANGE);
                types[i++] = token;
            }
        }
        setDoublePrecision(params.getProperty("precision"));

        // Symmetry filtering stays on unless the value is "false"; any other text keeps it
        // enabled.
        boolean symfilter = !"false".equalsIgnoreCase(params.getProperty("symfilter", "true"));
        setSymmetryFiltering(symfilter);

        double pH = Double.NaN;
        // pH is considered unless either spelling of the key is "false". The value is read from
        // "pH", falling back to "ph" when empty, and stays NaN when neither is set; malformed text
        // throws NumberFormatException.
        boolean considerpH = !"false".equalsIgnoreCase(params.getProperty("considerpH")) &&
                             !"false".equalsIgnoreCase(params.getProperty("considerph"));
        if (considerpH) {
            String pHstr = params.getProperty("pH");
            if (pHstr == null || pHstr.length() == 0) {
                pHstr = params.getProperty("ph");
            }
            if (pHstr != null && pHstr.length() > 0) {
                pH = Double.valueOf(pHstr).doubleValue();
            }
        }
        setpH(pH);

        // Defaults to 1000 species; non-numeric text throws NumberFormatException out of this
        // method.
        int max = Integer.parseInt(params.getProperty("max", "1000"));
        setMaxStructureCount(max);

        // Each mode can be enabled by its own boolean key or by naming it in calctype; e.g.
        // calctype=canonical sets canonical even with canonical=false. Several modes can end up
        // true together, and run decides which wins.
        String calctype = params.getProperty("calctype", "alltautomers");

        boolean canonical = "true".equalsIgnoreCase(params.getProperty("canonical")) ||
                            calctype.equalsIgnoreCase("canonical");
        setTakeCanonicalForm(canonical);

        boolean generic = "true".equalsIgnoreCase(params.getProperty("generic")) ||
                             calctype.equalsIgnoreCase("generic");
        setTakeGenericTautomer(generic);

        boolean moststable = "true".equalsIgnoreCase(params.getProperty("moststable")) ||
                             calctype.equalsIgnoreCase("moststable");
        boolean major = "true".equalsIgnoreCase(params.getProperty("major")) ||
                        calctype.equalsIgnoreCase("major");

        // "moststable" and "major" select the same mode.
        setTakeMajorTautomer(major || moststable);

        boolean takeDominantTautomers = "true".equalsIgnoreCase(params.getProperty("dominants")) ||
                                        calctype.equalsIgnoreCase("dominants");
        setTakeDominantTautomers(takeDominantTautomers);


        boolean takeStandardTautomers = "true".equalsIgnoreCase(params.getProperty("standard")) ||
                                        calctype.equalsIgnoreCase("standard");
        setTakeStandardForm(takeStandardTautomers);

        boolean claculateDominantTautomerDistribution = "true".equalsIgnoreCase(params.getProperty("distribution")) ||
                                                        calctype.equalsIgnoreCase("distribution");
        setDominantTautomerDistributionCalculation(claculateDominantTautomerDistribution);
        // Property name under which ResultIterator stores the formatted distribution on each
        // structure.
        dominantTautomerDistributionTag = params.getProperty("tag", "TAUTOMER_DISTRIBUTION");


        // Defaults to 4; parsed with parseInt, so non-integer text throws.
        int pathlength = Integer.parseInt(params.getProperty("pathlength", "4"));
        setMaximumTautomerizationPathLength(pathlength);

        // Each protection key compares against "true" with its own default; a key whose default is
        // "true" is switched off by any other value, such as "yes".
        setProtectAromaticity("true".equalsIgnoreCase(params.getProperty(
                "protectaromaticity", "true")));
        setProtectCharge("true".equalsIgnoreCase(params.getProperty(
                "protectcharge", "true")));
        setExcludeAntiAromaticCompounds("true".equalsIgnoreCase(params.getProperty(
                "excludeantiaroma", "true")));
        setProtectDoubleBondStereo("true".equalsIgnoreCase(params.getProperty(
                "protectdoublebondstereo", "false")));
        setProtectAllTetrahedralStereoCenters("true".equalsIgnoreCase(params.getProperty(
                "protectalltetrahedralcenters", "false")));
        setProtectLabeledTetrahedralStereoCenters("true".equalsIgnoreCase(params.getProperty(
                "protectlabeledtetrahedralcenters", "false")));
        setProtectEsterGroups("true".equalsIgnoreCase(params.getProperty(
                "protectestergroups", "true")));

        // Ring-chain tautomerization also decides in getStructure whether results get a full clean
        // or a partial clean.
        String ringProp = params.getProperty("ring", "false");
        setRingChainTautomerizationAllowed("true".equalsIgnoreCase(ringProp));
        setRationalTautomerGenerationMode("true".equalsIgnoreCase(params.getProperty("rational")));
    }

    public void setCleanResultStructures(boolean clean) {
        this.cleanResultStructures = clean;
    }

    public void setSymmetryFiltering(boolean filtering) {
        tautomerization.setSymmetryFiltering(filtering);
    }

    public void setMaxStructureCount(int max) {
        tautomerization.setMaxSpeciesCount(max);
    }

    public void setpH(double pH) {
        tautomerization.setpH(pH);
    }

    public void setMaximumTautomerizationPathLength(int length) {
        tautomerization.setTautomerPathLengthCriteria(length);
    }

    public void setProtectAromaticity(boolean pa) {
        tautomerization.protectAromaticity(pa);
    }

    public void setProtectCharge(boolean pc) {
        tautomerization.protectCharge(pc);
    }

    public void setExcludeAntiAromaticCompounds(boolean aa) {
        tautomerization.excludeAntiAroma(aa);
    }

    public void setProtectDoubleBondStereo(boolean protect) {
        tautomerization.setProtectDoubleBondStereo(protect);
    }

    public void setProtectAllTetrahedralStereoCenters(boolean protect) {
        tautomerization.setProtectAllTetrahedralStereoCenters(protect);
    }

    public void setProtectLabeledTetrahedralStereoCenters(boolean protect) {
        tautomerization.setProtectLabeledTetrahedralStereoCenters(protect);
    }

    public void setProtectEsterGroups(boolean protect) {
        tautomerization.setProtectEsterGroups(protect);
    }

    public void setRingChainTautomerizationAllowed(boolean allowed){
        tautomerization.setRingChainTautomerizationAllowed(allowed);
    }

    /**
     * @param inputMoleculeModified
     *            <code>true</code>
     *            the calculation modifies the original molecule and represent
     *            the result collect in the original molecule, e.g. the
     *            canonical tautomer.
     *            <code>false</code>
     *            the calculation does not modify the original molecule,
     *            each tautomer structure stored in an individual molecule.
     */
    @Deprecated
    public void setInputMoleculeModified(boolean inputMoleculeModified) {
        this.modifyInputStructure = inputMoleculeModified;
    }

    /**
     * @return
     * <code>true</code>
     *            the calculation should modify the original molecule and
     *            represent
     *            the result collect in the original molecule, e.g. the
     *            canonical tautomer.
     *            <code>false</code>
     *            the calculation does not modify the original molecule,
     *            each tautomer structure stored in an individual molecule.
     */
    @Deprecated
    private boolean isInputMoleculeModified() {
        return modifyInputStructure;
    }

    /**
     * Protein input skips the base checks and the R-group rejection, because it is later returned
     * unchanged.
     */
    public void checkMolecule(Molecule mol) throws PluginException {
        if (Tautomerization.isProtein(mol)) {
            return;
        }
        
        super.checkMolecule(mol);

        if (isRgrouped(mol)) {
            throw new PluginException("Calculation is not defined for molecules with R-groups.");
        }
    }

    @Deprecated
    protected Molecule createStandardizedMolecule(Molecule mol, boolean om)
            throws PluginException {
        return createStandardizedMolecule(mol);
    }

    /**
     * The returned molecule is what the plugin calculates on; inputMol keeps the raw one for
     * fallbacks.
     */
    protected Molecule createStandardizedMolecule(Molecule mol)
            throws PluginException {
        this.inputMol = mol;

        // Proteins are returned unchanged and are not standardized. The flag makes run() skip the
        // calculation and makes getStructure() return a copy of the input; each new molecule sets
        // it anew.
        this.inputIsProtein = false;
        if (Tautomerization.isProtein(mol)) {
            this.inputIsProtein = true;
            return mol;
        }

        boolean modify = isInputMoleculeModified();
        // By default the caller's molecule is cloned, so standardization and fragment removal
        // leave it unchanged.
        Molecule molForUse = modify ? mol : mol.cloneMoleculeWithDocument();

        // Keeps the fragment with the most atoms; the strict comparison means ties go to the
        // earliest, e.g. sizes 12, 3, 12 keep the first.
        if (!this.handlesMultiFragmentMolecules() && molForUse.getFragCount(1) > 1) {
            MoleculeGraph[] frags = molForUse.findFrags(molForUse.getClass(), 1);

            MoleculeGraph frag = frags[0];
            int m = frag.getAtomCount();

            for (int i = 1; i < frags.length; i++) {
                if (frags[i].getAtomCount() > m) {
                    frag = frags[i];
                    m = frag.getAtomCount();
                }
            }

            // In modify mode the original object is emptied and refilled with the chosen fragment
            // so that the caller's reference holds the result; otherwise the fragment itself
            // becomes the working molecule.
            if (modify) {
                molForUse.clear();
                molForUse.fuse(frag);
            } else {
                molForUse = (Molecule) frag;
            }
        }
        
        standardize(molForUse);

        return molForUse;
    }

    /**
     * Must follow createStandardizedMolecule, which sets inputMol used here as the engine's row
     * input.
     */
    protected void setInputMolecule(Molecule mol) throws PluginException {
        this.tautomerization.setMolecule(mol);
        this.tautomerization.setRowInputMolecule(inputMol);
    }

    /**
     * Only read by run in the canonical and standard branches.
     */
    void setTakePartialNeutralization(boolean pn) {
        partialNeutralization = pn;
    }

    public void setWigglyBondVisibility(boolean vis) {
        this.tautomerization.setWigglyBondVisibility(vis);
    }

    public void setTakeCanonicalForm(boolean canonical) {
        this.canonicTautomerCalculation = canonical;
    }

    public void setTakeStandardForm(boolean s) {
        this.standardTautomerCalculation = s;
    }

    public void setRationalTautomerGenerationMode(boolean rational){
        this.tautomerization.setRationalTautomerGeneration(rational);
    }

    public void setTakeGenericTautomer(boolean generic) {
        this.genericTautomerCalculation = generic;
    }

    @Deprecated
    public void setTakeMostStableTautomer(boolean mostStable) {
        setTakeMajorTautomer(mostStable);
    }

    public void setTakeMajorTautomer(boolean major) {
        this.majorTautomerCalculation = major;
    }

    /**
     * Unlike the other mode setters this flag goes straight to the engine, not into a field
     * checked by run.
     */
    public void setTakeDominantTautomers(boolean dominants) {
        this.tautomerization.setTakeDominantTautomers(dominants);
    }

    public void setDominantTautomerDistributionCalculation(boolean distrib) {
        this.dominantTautomerDistributionCalculation = distrib;
    }

    /**
     * Modes are tried in the order canonical, standard, generic, all tautomers, then
     * major/distribution; only the first true flag is used. Returns false when the engine reports
     * a critical error.
     */
    public boolean run() throws PluginException {
        checkLicense();

        if (inputIsProtein) {
            return true;
        }
        
        if (this.canonicTautomerCalculation) {
            // Conserving the parent is enabled only for this call and reset to false right after,
            // so it does not leak into later runs.
            this.tautomerization.setParentOfCanonicalStructureConserved(isInputMoleculeModified());
            this.tautomerization.setPartialNeutralization(this.partialNeutralization);
            this.canonicTautomer = this.tautomerization.createCanonicTautomer();
            this.tautomerization.setParentOfCanonicalStructureConserved(false);
            this.criticalError = this.tautomerization.getCriticalErrorFlag();
        } else if (this.standardTautomerCalculation) {
            this.tautomerization.setParentOfCanonicalStructureConserved(isInputMoleculeModified());
            this.tautomerization.setPartialNeutralization(this.partialNeutralization);
            this.standardTautomer = this.tautomerization.createStandardTautomer();
            this.tautomerization.setParentOfCanonicalStructureConserved(false);
            this.criticalError = this.tautomerization.getCriticalErrorFlag();
        } else if (this.genericTautomerCalculation) {
            this.genericTautomer = this.tautomerization.createGenericTautomer();
            this.criticalError = this.tautomerization.getCriticalErrorFlag();
        } else if (!this.majorTautomerCalculation && !this.dominantTautomerDistributionCalculation) {
            this.tautomerization.createDACouples();
            this.criticalError = this.tautomerization.getCriticalErrorFlag();
        } else {
            // Major and distribution share one calculation, and the major tautomer is taken as the
            // engine's first molecule.
            this.tautomerization.calcDominantTautomerDistribution();
            this.majorTautomer = this.tautomerization.getTMolecule(0);
            this.criticalError = this.tautomerization.getCriticalErrorFlag();
        }

        return !this.criticalError;
    }



    public double getDominantTautomerDistribution(int index) {
        return this.tautomerization.getTauDistribution(index);
    }

    public PluginMDocSource getResultSource() throws PluginException {
        return new ResultSource(new ResultIterator(), getStructureCount());
    }

    /**
     * Protein input and the single-result modes yield 1; the all-tautomer and distribution-only
     * modes yield the engine's count, which may be 0.
     */
    public int getStructureCount() {

        return (inputIsProtein
                   || this.canonicTautomerCalculation
                   || this.standardTautomerCalculation
                   || this.genericTautomerCalculation
                   || this.majorTautomerCalculation)
                   ? 1 
                   :this.tautomerization.getTCount();

    }

    /**
     * The index matters only in the all-tautomer and distribution modes; otherwise the cached
     * molecule is returned for any index.
     */
    public Molecule getStructure(int index) {

        Molecule struc = null;

        // A new copy of the raw input is made on every call here, so callers get separate objects.
        if (criticalError || inputIsProtein) {
            struc = inputMol.cloneMoleculeWithDocument();
        } else {
            if (this.canonicTautomerCalculation) {
                struc = this.canonicTautomer;
            } else if (this.standardTautomerCalculation) {
                struc = this.standardTautomer;
            } else if (this.genericTautomerCalculation) {
                struc = this.genericTautomer;
            } else if (this.majorTautomerCalculation) {
                struc = this.majorTautomer;
            } else {
                struc = this.tautomerization.getTMolecule(index);
            }
        }
        if (cleanResultStructures) {
            // Molecules without coordinates always get a full 2D clean.
            if (struc.getDim() == 0) {
                Cleaner.clean(struc, 2, null);
            } else {
                // With ring-chain tautomerization allowed, results get a full clean in their own
                // dimension, 3D staying 3D and any other value going 2D.
                if (this.tautomerization.isRingChainTauotmerizationAllowed()) {
                    if (struc.getDim() == 3) {
                        Cleaner.clean(struc, 3, null);
                    } else {
                        Cleaner.clean(struc, 2, null);
                    }
                } else {
                    // Otherwise only a partial clean is done, holding the engine's fixed atoms,
                    // and nothing is cleaned when the engine gives no such list.
                    if (this.tautomerization.getFixedAtomIndexesForPartialClean() != null) {
                        if (struc.getDim() == 3) {
                            struc.partialClean(3, this.tautomerization.getFixedAtomIndexesForPartialClean(),
                                         null);
                        } else {
                            struc.partialClean(2, this.tautomerization.getFixedAtomIndexesForPartialClean(),
                                         null);
                        }
                    }
                }
            }
        }

        return struc;
    }

    @Deprecated
    public Molecule[] getStructures() {

        // Builds the array through getStructure, so each element gets the same fallback and
        // cleaning rules.
        Molecule[] mols = new Molecule[this.getStructureCount()];
        for (int i = 0; i < mols.length; i++) {
            mols[i] = this.getStructure(i);
        }

        return mols;
    }

    public Object[] getResultTypes() {
        return types;
    }

    public int getResultDomain(Object type) {
        return 4;
    }

    /**
     * "structure" has one result per tautomer; every other type is a single result.
     */
    public int getResultCount(Object type) {
        String typestr = type.toString();
        return typestr.equalsIgnoreCase("structure") ? getStructureCount() : 1;
    }

    /**
     * "structures" returns the whole array and "count" returns the count autoboxed as an Integer,
     * matching the branches of getResultAsString.
     */
    public Object getResult(Object type, int index) throws PluginException {
        String typestr = type.toString();
        if (typestr.equalsIgnoreCase("structure")) {
            return getStructure(index);
        } else if (typestr.equalsIgnoreCase("structures")) {
            return getStructures();
        } else if (typestr.equalsIgnoreCase("count")) {
            return getStructureCount();
        } else {
            throw new PluginException("Unknown type: " + type);
        }
    }

    public String getResultAsString(Object type, int index, Object result)
            throws PluginException {

        // Single molecules are written as SMILES; an export failure is wrapped in PluginException.
        if (result instanceof Molecule) {
        	try {
        		return MolExporter.exportToFormat((Molecule)result, "smiles");
            } catch (IOException e) {
                throw new PluginException(e);
            }            
        } 
        // SMILES strings of an array are appended one after another with no separator between
        // them.
        if (result instanceof Molecule[]) {
        	Molecule[] mols = (Molecule[]) result;
            StringBuffer buffer = new StringBuffer();
            try {
	        	for (int i = 0; i < mols.length; i++) {
	        		String smiles = MolExporter.exportToFormat(mols[i], "smiles");
	        		buffer.append(smiles);
	        	}
            } catch (IOException e) {
                throw new PluginException(e);
            } 
            return new String(buffer);
        } 
        if (result instanceof Integer) {
        	return result.toString();
        } 
        throw new PluginException("Result should be a molecule or integer object\ninstead of: "
                + result);
    }

    /**
     * The warning is given only when no structure was produced; otherwise there is no remark.
     */
    public String getRemark() {
        return this.getStructureCount() == 0 ? WARNING : null;
    }

    public String getErrorMessage() {
        return criticalError ? "Inconsistent molecular structure." : "";
    }

    /**
     * Follows run's priority of modes, but a critical error overrides every mode; protein input is
     * not distinguished here.
     */
    protected String getTitle() {
        if (criticalError) {
            return "Input molecule";
        } else if (this.canonicTautomerCalculation) {
            return "Canonical tautomer";
        } else if (this.standardTautomerCalculation) {
            return "Standard tautomer";
        } else if (this.genericTautomerCalculation) {
            return "Generic tautomer";
        } else if (this.majorTautomerCalculation) {
            return "Major tautomer";
        } else {
            return "Tautomers";
        }
    }
    
    /**
     * Ungroups Sgroups, standardizes ionic groups and aromatizes in place. When cleaning is on,
     * coordinates exist and Sgroups are present, atoms outside every Sgroup are remembered first
     * so that only the rest are moved by a partial clean afterwards.
     */
    public void standardize(Molecule mol) {
        boolean partialCleanNeeded = false;
        List<MolAtom> simpleAtoms = new ArrayList<MolAtom>();
        
        if ((mol.getDim() > 0) && this.cleanResultStructures && (mol.getSgroupCount() > 0)) { 
            // Starts from all atoms and removes each Sgroup member; e.g. 20 atoms with a 5-atom
            // Sgroup leave 15 atoms to hold fixed.
            for (int i = 0; i < mol.getAtomCount(); i++) {
                simpleAtoms.add(mol.getAtom(i));
            }
            for (int i = 0; i < mol.getSgroupCount(); i++) {
                Sgroup sgroup = mol.getSgroup(i);
                for (int j = 0; j < sgroup.getAtomCount(); j++) {
                    simpleAtoms.remove(sgroup.getAtom(j));
                }
            }
            partialCleanNeeded = true;
        }
        
        // Ungrouping and the later steps may change the atom list, so fixed atoms are held as
        // objects and turned into indexes only after these steps.
        mol.ungroupSgroups(0);
        standardizeIonicGroups(mol);
        mol.aromatize(2);
        
        // The partial clean runs only when some atoms are not held fixed, e.g. 15 fixed out of 20
        // or more.
        if (partialCleanNeeded && (simpleAtoms.size() < mol.getAtomCount())) {
            int[] indexes = new int[simpleAtoms.size()];
            for (int i = 0; i < simpleAtoms.size(); i++) {
                indexes[i] = mol.indexOf(simpleAtoms.get(i));
            }
            Cleaner.partialClean(mol, mol.getDim(), indexes, null);
        }
    }

    /**
     * Per-molecule state lives in fields and one shared engine, so this plugin does not run
     * molecules in parallel.
     */
    @Override
    public boolean isMultiThreadedRunEnabled() {
        return false;
    }

    @Override
    public String getWarningMessage() {
        // The warning text depends only on the protein flag set in createStandardizedMolecule.
        return inputIsProtein ? "PDB format is not supported for tautomerization" : "";
    }
}
