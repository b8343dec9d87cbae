package beldetia.marvin.plugin;

import beldetia.license.Licensable;
import beldetia.license.LicenseHandler;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

import java.util.Locale;

/**
 * The base of the calculator plugins. Use: optionally set the parameters, then
 * {@link #setMolecule(Molecule)}, {@link #run()} (which checks the licence first), then read the
 * results by type ({@link #getResultTypes()}, {@link #getResult(Object, int)}).
 */
public abstract class CalculatorPlugin implements Licensable {

    private static final int DEFAULT_PRECISION = 2;

    private int precision = DEFAULT_PRECISION;
    private String licenseEnvironment = null;

    /** Returns the product name that the licence check asks for. */
    public abstract String getProductName();

    /** Takes the checked and standardized input molecule. */
    protected abstract void setInputMolecule(Molecule mol) throws PluginException;

    /**
     * Computes the results. Checks the licence first.
     * @return false if the calculation failed
     */
    public abstract boolean run() throws PluginException;

    /**
     * Sets the input: checks it, standardizes it and hands the standardized molecule on to
     * {@link #setInputMolecule(Molecule)}.
     */
    public void setMolecule(Molecule mol) throws PluginException {
        checkMolecule(mol);
        Molecule m = createStandardizedMolecule(mol);
        setInputMolecule(m);
    }

    /** Checks the input molecule: the base takes any; subclasses add their own checks. */
    public void checkMolecule(Molecule mol) throws PluginException {
    }

    /** Returns the molecule that the calculation works on: by default a copy of the input. */
    protected Molecule createStandardizedMolecule(Molecule mol) throws PluginException {
        return mol.cloneMolecule();
    }

    /** Returns the result types; by default none. */
    public Object[] getResultTypes() {
        return new Object[0];
    }

    /** Returns a result of a type; by default every type is unknown. */
    public Object getResult(Object type, int index) throws PluginException {
        throw new PluginException("Unknown type: " + type);
    }

    /** Returns the molecule results; by default none. */
    public Molecule[] getResultMolecules() throws PluginException {
        return new Molecule[0];
    }

    /** Returns true if several runs of this plugin may go on at once. */
    public boolean isMultiThreadedRunEnabled() {
        return true;
    }

    /** Returns the warning of the last run, "" if none. */
    public String getWarningMessage() {
        return "";
    }

    /** Returns a document holding the molecule. */
    public static MDocument getDocument(Molecule mol) {
        return new MDocument(mol);
    }

    /**
     * Sets the number of decimals that {@link #format(double)} writes.
     * @param precision a number, or null for the default (2)
     */
    protected void setDoublePrecision(String precision) {
        this.precision = precision == null ? DEFAULT_PRECISION : Integer.parseInt(precision.trim());
    }

    /** Writes a number with the set number of decimals. */
    protected String format(double x) {
        return String.format(Locale.ROOT, "%." + precision + "f", x);
    }

    /** Throws PluginException unless the type is one of the range (ignoring case). */
    protected void checkType(String type, String[] range) throws PluginException {
        for (String r : range) {
            if (r.equalsIgnoreCase(type)) {
                return;
            }
        }
        throw new PluginException("Unknown type: " + type);
    }

    /** Returns true if the molecule has an R-group atom: an unlabelled or R-labelled pseudo atom. */
    protected boolean isRgrouped(Molecule mol) {
        for (int i = 0; i < mol.getAtomCount(); i++) {
            MolAtom a = mol.getAtom(i);
            String alias = a.getAliasstr();
            if ((a.getAtno() == 0 && alias == null) || (alias != null && alias.matches("R\\d*"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes pentavalent nitrogen double bonded to oxygen (nitro, N-oxide, nitrate) in the
     * charge-separated form N+-O-.
     */
    protected void standardizeIonicGroups(Molecule mol) {
        MoleculeGraph.ValenceCheckState state = mol.getValenceCheckState();
        mol.setValenceCheckState(MoleculeGraph.ValenceCheckState.OFF);
        for (int i = 0; i < mol.getAtomCount(); i++) {
            MolAtom n = mol.getAtom(i);
            int valence = n.getImplicitHcount();
            for (int b = 0; b < n.getBondCount(); b++) {
                valence += n.getBond(b).getType();
            }
            for (int b = 0; b < n.getBondCount() && n.getAtno() == 7 && n.getCharge() == 0 && valence == 5; b++) {
                MolBond bond = n.getBond(b);
                MolAtom o = bond.getOtherAtom(n);
                if (bond.getType() == 2 && o.getAtno() == 8 && o.getCharge() == 0) {
                    bond.setType(1);
                    n.setCharge(1);
                    o.setCharge(-1);
                    valence = 4;
                }
            }
        }
        mol.setValenceCheckState(state);
    }

    /** Throws LicenseException unless the licence handler grants the product. */
    protected void checkLicense() {
        LicenseHandler.getInstance().checkLicense(getProductName(), licenseEnvironment);
    }

    @Override
    public boolean isLicensed() {
        return LicenseHandler.getInstance().isLicensed(getProductName(), licenseEnvironment);
    }

    @Override
    public void setLicenseEnvironment(String env) {
        licenseEnvironment = env;
    }
}
