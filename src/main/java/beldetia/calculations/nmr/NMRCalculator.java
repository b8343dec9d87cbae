/*
 * Predicts a 1H or 13C NMR spectrum for a molecule and formats it for output. calculate works on
 * an aromatized copy: it validates it and, for 1H, rebuilds explicit hydrogens. It then predicts
 * one chemical shift per atom of the chosen element, lets atom properties override those shifts,
 * and for 1H estimates three-bond H–H couplings from a cleaned 3D copy with the Karplus relation.
 * Shifts and couplings are grouped into multiplets of equal-shift atoms, which are sorted and set
 * the plotted range. The Builder fixes every setting up front, and once startCalculation runs,
 * finishCalculation follows on every exit.
 */
package beldetia.calculations.nmr;

import beldetia.calculations.Geometry;
import beldetia.calculations.Ring;
import beldetia.calculations.clean.Cleaner;
import beldetia.calculations.hydrogenize.Hydrogenize;
import beldetia.calculations.nmr.NMRShiftPredictorFactory.DescriptorType;
import beldetia.calculations.nmr.NMRSpectrum.Nucleus;
import beldetia.calculations.nmr.NMRSpectrum.Unit;
import beldetia.calculations.nmr.clustering.ClusteringPredictor;
import beldetia.calculations.nmr.clustering.TreeNode;
import beldetia.calculations.nmr.io.NMRExporter;
import beldetia.calculator.CalculatorBuilder;
import beldetia.calculator.CalculatorFormatter;
import beldetia.calculator.CalculatorInputValidator;
import beldetia.calculator.CalculatorInputValidator.CalculatorError;
import beldetia.calculator.CalculatorLogger;
import beldetia.calculator.Command;
import beldetia.calculator.Parameter;
import beldetia.calculator.ProgressableCalculator;
import beldetia.formats.MolExporter;
import beldetia.license.Licensable;
import beldetia.license.LicenseException;
import beldetia.license.LicenseHandler;
import beldetia.marvin.alignment.DihedralRotator;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import static java.lang.Math.abs;
import static java.lang.Math.cos;
import static java.lang.Math.exp;
import static java.lang.Math.toRadians;

/**
 * Describes this calculator to the command-line layer; calculate is exposed below under three
 * command names, and the 13C and 1H variants preset the nucleus and coupling options.
 */
@Parameter(description = "NMR Calculator")
public class NMRCalculator extends ProgressableCalculator<Molecule, NMRSpectrum> implements Licensable {

    /** static data members */
    private static final int C_ATOM_NO                   = 6;
    /**
     * Atomic numbers matched against getAtno to choose the examined element and to tell a
     * hydrogen's carbon neighbour from a heteroatom.
     */
    private static final int H_ATOM_NO                   = 1;

    /** Boundaries to set, when a dihedral value is close to 0 or 180 deg */
    private static final double DIHEDRAL_THRESHOLD1      = 1.0; //deg
    /**
     * Used only in the non-rotatable branch of estimateVicinalJs: a dihedral of 0.6 becomes 0.0,
     * and one of -179.4 becomes -180.0.
     */
    private static final double DIHEDRAL_THRESHOLD2      = 179.0; //deg

    /**
     * Atom property keys read in calculate; a property holding a number string such as "128,5" or
     * "128.5" replaces the predicted shift of that atom.
     */
    public static final String C_SHIFT_PROP_NAME = "13C";
    public static final String H_SHIFT_PROP_NAME = "1H";
    
    /**
     * Final copies of the builder settings. frequency is in MHz and converts half widths, shifts,
     * coupling constants and the plot range between Hz and ppm.
     */
    private final Nucleus nucleus;
    private final Unit unit;
    private final String format;
    private final boolean coupled;
    private final double frequency;
    private final double[] trainingResult;

    /** margin in ppm added around the range of shifts */
    private final static double C_DOMAIN_PARAMETER       = 10.0;
    /**
     * Margins are multiplied by the frequency when the unit is Hz, so at 500 MHz the 13C margin
     * becomes 5000 Hz.
     */
    private final static double H_DOMAIN_PARAMETER       = 0.5;

    /** half width parameters in Hz; divided by the frequency when unit is ppm */
    private static final double DEFAULT_C13_HW           = 2.0;
    /**
     * Example of the ppm case: 2.0 Hz at 500 MHz gives a 13C half width of 0.004 ppm.
     */
    private static final double DEFAULT_H1_HW            = 1.0;

    /**
     * May be null; calculate logs validation failures only when a logger is set, and throws either
     * way.
     */
    private final CalculatorLogger logger;
    

    /**
     * Builder of {@link NMRCalculator}.
     */
    public static class Builder implements CalculatorBuilder<NMRCalculator> {

        /**
         * Defaults give a coupled 13C spectrum in ppm at 500 MHz, exported as JCAMP-DX. Each
         * annotated field can be set from the command line by its long or short name.
         */
        @Parameter(name = "nucleus", shortName = "n", description = "nucleus type")
        private Nucleus nucleus = Nucleus.C13;

        @Parameter(name = "unit", shortName = "u", description = "measurement unit")
        private Unit unit = Unit.ppm;

        @Parameter(name = "format", shortName = "f", description = "output format. 'jcamp' for JCampDX, or any molecule format (eg. sdf)")
        private String format = "jcamp";

        /**
         * Passed to the spectrum and to every multiplet. Coupling constants are only estimated for
         * 1H, so for 13C they stay zero whatever this flag says.
         */
        @Parameter(name = "coupled", shortName = "c", description = "consider J-coupling during 1H NMR spectrum prediction")
        private boolean coupled = true;

        @Parameter(name = "frequency", shortName = "r", description = "measurement frequency in MHz")
        private double frequency = 500.0;
        
        private double[] trainingResult;
        
        private CalculatorLogger logger;

        public Nucleus getNucleus() {
            return nucleus;
        }

        public Builder setNucleus(Nucleus nucleus) {
            this.nucleus = nucleus;
            return this;
        }

        public Unit getUnit() {
            return unit;
        }

        public Builder setUnit(Unit unit) {
            this.unit = unit;
            return this;
        }

        public String getFormat() {
            return format;
        }

        public Builder setFormat(String format) {
            this.format = format;
            return this;
        }

        public boolean isCoupled() {
            return coupled;
        }

        public Builder setCoupled(boolean coupled) {
            this.coupled = coupled;
            return this;
        }

        public double getFrequency() {
            return frequency;
        }

        public Builder setFrequency(double frequency) {
            this.frequency = frequency;
            return this;
        }

        public CalculatorLogger getLogger() {
            return logger;
        }

        @Override
        public NMRCalculator build() {
            // Each call builds a new calculator from the current values, so setter calls made
            // afterwards do not affect calculators already built.
            return new NMRCalculator(this);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Builder setLogger(CalculatorLogger logger) {
            // No default is set, so a builder that never calls this yields a calculator with a
            // null logger.
            this.logger = logger;
            return this;
        }

        public Builder setTrainingResult(double[] trainingResult) {
            this.trainingResult = trainingResult;
            return this;
        }
    }

    /**
     * Copies every builder setting into final fields; the training-result array is stored by
     * reference, not copied.
     */
    NMRCalculator(Builder builder) {
        nucleus = builder.nucleus;
        unit = builder.unit;
        format = builder.format;
        coupled = builder.coupled;
        frequency = builder.frequency;
        trainingResult = builder.trainingResult;
        logger = builder.logger;
    }


    /** Returns the nucleus type. */
    public Nucleus getNucleus() {
        return nucleus;
    }

    /** Returns the measurement unit. */
    public Unit getUnit() {
        return unit;
    }

    /** Returns the format of the spectrum. */
    private String getFormat() {
        return format;
    }

    /** Returns if the spectrum is coupled or not. */
    public boolean isCoupled() {
        return coupled;
    }

    /** Returns the measurement frequency. */
    public double getFrequency() {
        return frequency;
    }

    /**
     * Calculates the NMR spectrum of the given molecule.
     * @param data - input molecule. Automatically searches hydrogens and carbons depending on the <b>nucleus</b> parameter.
     * @return the predicted spectrum, or null if the calculation was cancelled
     */
    @Override
    @Command(
        name = {"nmr", "cnmr", "hnmr"},
        description = {
            "Calculates NMR spectrum for the given molecule.",
            "Calculates 13C NMR spectrum for the given molecule.",
            "Calculates 1H NMR spectrum for the given molecule."
        },
        options = {"", "n=13C c=false", "n=1H"},
        example = "--unit Hz test.mol",
        group = Command.Group.NMR
    )
    public NMRSpectrum calculate(Molecule data) throws LicenseException {
        // The finally block runs finishCalculation on every exit, including the null returns on
        // cancellation and exceptions from the license or input checks.
        try {
            startCalculation();
            checkLicense();
                    
            // Every later step edits this clone rather than data.
            final Molecule molecule = data.cloneMolecule();

            // Aromatize the given molecule. Kekule representation is not needed here.
            molecule.aromatize();
            // Hybridization must be computed before the carbon branch below reads
            // getHybridizationState.
            molecule.calcHybridization();

            // Validation runs on the aromatized clone. Any error aborts with all messages joined
            // into one IllegalArgumentException, which is logged first when a logger exists.
            final List<CalculatorError> checkResults = check(molecule);
            if (!checkResults.isEmpty()) {
                if (logger != null) {
                    logger.log(
                            molecule, "nmr", new IllegalArgumentException(getErrorMessage(checkResults)));
                }

                throw new IllegalArgumentException(getErrorMessage(checkResults));
            }

            /** expand sgroups in the molecule */           
            molecule.expandSgroups();

            // For 1H, rebuild the explicit hydrogen atoms
            if (nucleus == Nucleus.H1) {
                // After all hydrogens are removed, addHydrogens makes explicit hydrogens only on
                // atoms of selected double and ring bonds, and then the call on the whole molecule
                // follows. The shift loop and estimateVicinalJs work with hydrogens as atoms that
                // have their own indices.
                Hydrogenize.removeHAtoms(molecule);
                addHydrogens(molecule);
                Hydrogenize.addHAtoms(molecule);
            }

            // Unit and frequency are set on the spectrum here, and the half width is set in the
            // switch below; the multiplet step later reads the half width back from the spectrum.
            final NMRSpectrum spectrum = new NMRSpectrum(molecule, nucleus);
            spectrum.setUnit(unit);
            spectrum.setCouplingNeeded(coupled);
            spectrum.setFrequency(frequency);

            // Three predictors are created per call. Two descriptor-based predictors have their
            // coefficients reset for each atom and supply error estimates. A tree-based predictor
            // built for the chosen nucleus supplies the shift values themselves.
            final NMRShiftPredictor sumShiftPredictor = NMRShiftPredictorFactory.createNMRShiftPredictor();
            final NMRShiftPredictor detailedShiftPredictor = NMRShiftPredictorFactory.createNMRShiftPredictor(DescriptorType.DETAILED);
            
            final ClusteringPredictor<MoleculeWithFocusAtom, TreeNode<MoleculeWithFocusAtom, double[]>> shiftPredictorM5P
                = NMRShiftPredictorFactory.createM5PNMRShiftPredictor(nucleus);  
            
            NMRShiftPredictor shiftPredictor;

            // Picks the examined element, the property key and the half width. The default branch
            // repeats the 13C settings for any other nucleus, and in ppm the half width is the Hz
            // value divided by the frequency.
            int atNo = 0;
            String shiftPropName = null;
            switch (nucleus) {
                case C13:
                    atNo = C_ATOM_NO;
                    if (unit == Unit.ppm) {
                        spectrum.setHalfWidth(DEFAULT_C13_HW / frequency);
                    } else {
                        spectrum.setHalfWidth(DEFAULT_C13_HW);
                    }
                    shiftPropName = C_SHIFT_PROP_NAME;
                    break;

                case H1:
                    atNo = H_ATOM_NO;
                    if (unit == Unit.ppm) {
                        spectrum.setHalfWidth(DEFAULT_H1_HW / frequency);
                    } else {
                        spectrum.setHalfWidth(DEFAULT_H1_HW);
                    }
                    shiftPropName = H_SHIFT_PROP_NAME;
                    break;

                default:
                    atNo = C_ATOM_NO;
                    if (unit == Unit.ppm) {
                        spectrum.setHalfWidth(DEFAULT_C13_HW / frequency);
                    } else {
                        spectrum.setHalfWidth(DEFAULT_C13_HW);
                    }
                    shiftPropName = C_SHIFT_PROP_NAME;
                    break;
            }

            final MolAtom[] atoms = molecule.getAtomArray();
            final int atomCount = atoms.length;

            /** Initialize number of NMR-active nuclei */
            int numberOfNMRActiveNuclei = 0;
            // This count sizes shifts and atomsExamined, and the main loop fills exactly this many
            // shift slots.
            for (int i = 0; i < atoms.length; i++) {
                if (atoms[i].getAtno() == atNo) {
                    numberOfNMRActiveNuclei++;
                }
            }
            spectrum.setNumberOfNMRActiveNuclei(numberOfNMRActiveNuclei);
            final Shift[] shifts = new Shift[numberOfNMRActiveNuclei];

            // lower triangular matrix of coupling constants
            double[][] couplingConstants = null;
            // Row r holds the couplings of atom r+1 with atoms 0..r, so the pair (a, b) with a > b
            // is stored at [a-1][b]. With 4 atoms the rows have lengths 1, 2 and 3, and pair (3,
            // 1) sits at [2][1]. An atom has no slot with itself, and any entry that is never
            // written stays 0.
            if (atomCount > 0) {
                couplingConstants = new double[atomCount - 1][];
                for (int i = 0; i < couplingConstants.length; i++) {
                    couplingConstants[i] = new double[i + 1];
                }
            } else {
                couplingConstants = new double[0][];
            }
            
            
            /* Number of atoms of the examined element, used for progress reporting */
            int specifiedAtomCount = 0;
            for (int i = 0; i < atomCount; i++) {
                if (molecule.getAtom(i).getAtno() == atNo) {
                    specifiedAtomCount++;
                }
            }

            int count = 0;

            // shiftPredictor always refers to one of two shared instances. Each branch below
            // rewrites its training results, error coefficients and error classification before
            // use, and an atom that matches no branch reuses whatever the previous atom set.
            shiftPredictor = sumShiftPredictor;
            for (int i = 0; i < atomCount; i++) {
                // Cancellation is checked once per atom, before any work on that atom, and makes
                // calculate return null.
                if (isCancelled()) {
                    cancelCalculation();
                    return null;
                }
                final MolAtom atom = molecule.getAtom(i);

                if (atom.getAtno() == atNo) {
                    if (atNo == C_ATOM_NO) {
                        // Counts both implicit and explicit hydrogens, so the 13C table choice
                        // does not depend on whether hydrogens are drawn.
                        final int countH = atom.getExplicitHcount() + atom.getImplicitHcount();

                        //aromatic
                        if (atom.hasAromaticBond()) {
                            //no hydrogen
                            if (countH == 0) {
                                shiftPredictor = sumShiftPredictor;
                                shiftPredictor.setTrainingResults(NMRCoefficient.C13_AROMATIC_C);
                                shiftPredictor.setErrorCoefficients(
                                    ErrorCoefficientLow.AROM_C_LOW,
                                    ErrorCoefficientUp.AROM_C_UP);
                                shiftPredictor.setErrorClassification(
                                    NMRCoefficient.C13_AROMATIC_C_ERROR_CLASS);
                            } else {
                                shiftPredictor = sumShiftPredictor;
                                shiftPredictor.setTrainingResults(NMRCoefficient.C13_AROMATIC_CH);
                                shiftPredictor.setErrorCoefficients(
                                    ErrorCoefficientLow.AROM_CH_LOW,
                                    ErrorCoefficientUp.AROM_CH_UP);
                                shiftPredictor.setErrorClassification(
                                    NMRCoefficient.C13_AROMATIC_CH_ERROR_CLASS);
                            }
                        //aliphatic
                        } else {
                            // Hybridization 2, 3 and 4 select the sp, sp2 and sp3 tables.
                            // Quaternary sp2, quaternary sp3 and sp3 CH carbons use the
                            // detailed-descriptor predictor, and the other cases use the summed
                            // one. Any other state falls back to the CH3 table.
                            switch (atom.getHybridizationState()) {
                                case 2: // sp
                                    shiftPredictor = sumShiftPredictor;
                                    shiftPredictor.setTrainingResults(NMRCoefficient.C13_SP);
                                    shiftPredictor.setErrorCoefficients(
                                        ErrorCoefficientLow.SP_LOW,
                                        ErrorCoefficientUp.SP_UP);
                                    shiftPredictor.setErrorClassification(
                                        NMRCoefficient.C13_SP_ERROR_CLASS);
                                    break;

                                case 3: // sp2
                                    if (countH == 0) {
                                        shiftPredictor = detailedShiftPredictor;
                                        shiftPredictor.setTrainingResults(NMRCoefficient.C13_SP2_C);
                                        shiftPredictor.setErrorCoefficients(
                                            ErrorCoefficientLow.SP2_C_LOW,
                                            ErrorCoefficientUp.SP2_C_UP);
                                        shiftPredictor.setErrorClassification(
                                            NMRCoefficient.C13_SP2_C_ERROR_CLASS);
                                            // Leaves the switch, so a quaternary sp2 carbon skips
                                            // the CH/CH2 setup that follows.
                                            break;
                                    }
                                            
                                    shiftPredictor = sumShiftPredictor;
                                    shiftPredictor.setTrainingResults(NMRCoefficient.C13_SP2_CH_CH2);
                                    shiftPredictor.setErrorCoefficients(
                                        ErrorCoefficientLow.SP2_CH_CH2_LOW,
                                        ErrorCoefficientUp.SP2_CH_CH2_UP);
                                    shiftPredictor.setErrorClassification(
                                        NMRCoefficient.C13_SP2_CH_CH2_ERROR_CLASS);
                                    break;

                                case 4: // sp3
                                    if (countH == 0) {
                                        shiftPredictor = detailedShiftPredictor;
                                        shiftPredictor.setTrainingResults(NMRCoefficient.C13_SP3_C);
                                        shiftPredictor.setErrorCoefficients(
                                            ErrorCoefficientLow.SP3_C_LOW,
                                            ErrorCoefficientUp.SP3_C_UP);
                                        shiftPredictor.setErrorClassification(
                                            NMRCoefficient.C13_SP3_C_ERROR_CLASS);
                                    }
                                    
                                    // The sp3 tests are separate ifs on distinct counts, so at
                                    // most one applies. A count above 4 matches none of them and
                                    // keeps the previous atom's setup.
                                    if (countH == 1) {
                                        shiftPredictor = detailedShiftPredictor;
                                        shiftPredictor.setTrainingResults(NMRCoefficient.C13_SP3_CH);
                                        shiftPredictor.setErrorCoefficients(
                                            ErrorCoefficientLow.SP3_CH_LOW,
                                            ErrorCoefficientUp.SP3_CH_UP);
                                        shiftPredictor.setErrorClassification(
                                            NMRCoefficient.C13_SP3_CH_ERROR_CLASS);
                                    }
                                    
                                    if (countH == 2) {
                                        shiftPredictor = sumShiftPredictor;
                                        shiftPredictor.setTrainingResults(NMRCoefficient.C13_SP3_CH2);
                                        shiftPredictor.setErrorCoefficients(
                                            ErrorCoefficientLow.SP3_CH2_LOW,
                                            ErrorCoefficientUp.SP3_CH2_UP);
                                        shiftPredictor.setErrorClassification(
                                            NMRCoefficient.C13_SP3_CH2_ERROR_CLASS);
                                    }
                                    
                                    if(countH == 3 || countH == 4) {
                                        shiftPredictor = sumShiftPredictor;
                                        shiftPredictor.setTrainingResults(NMRCoefficient.C13_SP3_CH3);
                                        shiftPredictor.setErrorCoefficients(
                                            ErrorCoefficientLow.SP3_CH3_LOW,
                                            ErrorCoefficientUp.SP3_CH3_UP);
                                        shiftPredictor.setErrorClassification(
                                            NMRCoefficient.C13_SP3_CH3_ERROR_CLASS);
                                    }
                                    
                                    break;
                            default:
                                    shiftPredictor = sumShiftPredictor;
                                    shiftPredictor.setTrainingResults(NMRCoefficient.C13_SP3_CH3);
                                    shiftPredictor.setErrorCoefficients(
                                        ErrorCoefficientLow.SP3_CH3_LOW,
                                        ErrorCoefficientUp.SP3_CH3_UP);
                                    shiftPredictor.setErrorClassification(
                                        NMRCoefficient.C13_SP3_CH3_ERROR_CLASS);
                                    break;
                            }
                        }
                    } //if carbon
                    
                    else {
                        // For a hydrogen only the first ligand decides: a carbon selects the
                        // non-hetero tables and anything else selects the hetero ones. A hydrogen
                        // with no ligands keeps the previous setup.
                        final MolAtom[] neighbor = atom.getLigands();
                        if (neighbor.length > 0) {
                            if (neighbor[0].getAtno() == C_ATOM_NO) {
                                shiftPredictor = sumShiftPredictor;
                                shiftPredictor.setTrainingResults(NMRCoefficient.H1_NOHET);
                                shiftPredictor.setErrorCoefficients(
                                    ErrorCoefficientLow.H_NOHET_LOW,
                                    ErrorCoefficientUp.H_NOHET_UP);
                                shiftPredictor.setErrorClassification(
                                    NMRCoefficient.H1_NOHET_ERROR_CLASS);
                            } else {
                                shiftPredictor = sumShiftPredictor;
                                shiftPredictor.setTrainingResults(NMRCoefficient.H1_HET);
                                shiftPredictor.setErrorCoefficients(
                                    ErrorCoefficientLow.H_HET_LOW,
                                    ErrorCoefficientUp.H_HET_UP);
                                shiftPredictor.setErrorClassification(
                                    NMRCoefficient.H1_HET_ERROR_CLASS);
                            }
                        }
                    }

                    
                    // The configured predictor runs so that its error estimate and classification
                    // can be read right after; the shift value itself comes from the tree
                    // predictor on the same atom.
                    shiftPredictor.predict(new MoleculeWithFocusAtom(molecule, i));
                    final double shift = shiftPredictorM5P.predict(new MoleculeWithFocusAtom(molecule, i));
                    
                    // Slots fill in atom order, with count as the slot and i kept inside the Shift
                    // as the atom index.
                    shifts[count] = new Shift(i, shift);
                    
                    shifts[count].setShiftError(shiftPredictor.getShiftError());
                    shifts[count].setClassification(shiftPredictor.getClassification());
                    
                    // A hydrogen bonded to a single non-carbon atom gets poor classification.
                     if (atom.getAtno() == H_ATOM_NO) {
                        final MolAtom[] neighbor = atom.getLigands();
                        if (neighbor.length == 1 && neighbor[0].getAtno() != C_ATOM_NO) {
                            shifts[count].setClassification(NMRCoefficient.ErrorClassification.poor);
                        }
                    }
                    

                    //set shift if atom-property is presented.
                    final Object shiftProperty = atom.getProperty(shiftPropName);
                    if (shiftProperty != null) {
                        try {
                            String property = (String)shiftProperty;

                            property = property.replace(',', '.');

                            final double preDefinedShift = Double.parseDouble(property);
                            shifts[count].setShift(preDefinedShift);
                        } catch (NumberFormatException nfe) {
                        } catch (ClassCastException cce) {
                        }
                    } else {
                        // A hydrogen without its own property takes the 1H property of its first
                        // ligand, so a shift stored on a heavy atom applies to each hydrogen
                        // bonded to it.
                        if (atom.getAtno() == H_ATOM_NO) {
                            final MolAtom[] neighbor = atom.getLigands();
                            if (neighbor.length > 0) {
                                final Object implicitHShiftProperty = neighbor[0].getProperty(H_SHIFT_PROP_NAME);

                                if (implicitHShiftProperty != null) {
                                    try {
                                        String property = (String)implicitHShiftProperty;

                                        property = property.replace(',', '.');

                                        final double preDefinedShift = Double.parseDouble(property);
                                        shifts[count].setShift(preDefinedShift);
                                    } catch (NumberFormatException nfe) {
                                    } catch (ClassCastException cce) {
                                    }
                                }
                            }
                        }
                    }
                    count++;

                    // Progress is reported only for 13C runs.
                    if (Nucleus.C13.equals(getNucleus())) {
                        sendProgress((float)count / specifiedAtomCount);
                    }
                }
            }

            // Example of the Hz case: a shift of 7.26 ppm scaled by 500 MHz gives 3630 Hz.
            if (unit == Unit.Hz) {
                for (int i = 0; i < shifts.length; i++) {
                    shifts[i].scaleShift(frequency);
                }
            }

            spectrum.setShifts(shifts);

            // Removes every atom property, including the shift overrides just read, from the
            // working clone that the spectrum was constructed with.
            final MolAtom[] atomArray = molecule.getAtomArray();
            for (final MolAtom atom : atomArray) {
                atom.clearProperties();
            }

            // Only 1H gets coupling constants. estimateVicinalJs can stop early on cancellation,
            // so cancellation is checked again here and null is returned.
            if (nucleus == Nucleus.H1) {
                estimateVicinalJs(molecule, couplingConstants);
                if (isCancelled()) {
                    cancelCalculation();
                    return null;
                }
            }

            // Karplus values are in Hz, so for ppm each is divided by the frequency; for example,
            // 7.0 Hz at 500 MHz becomes 0.014 ppm.
            if (unit == Unit.ppm) {
                for (int i = 0; i < couplingConstants.length; i++) {
                    for (int j = 0; j < couplingConstants[i].length; j++) {
                        couplingConstants[i][j] /= frequency;
                    }
                }
            }

            spectrum.setCouplingConstants(couplingConstants);

            // Identity map shared by all multiplets; atom indices in shifts and couplings refer to
            // the working clone directly.
            final int[] atomMap = new int[molecule.getAtomCount()];
            for (int i = 0; i < atomMap.length; i++) {
                atomMap[i] = i;
            }

            final double halfWidth = spectrum.getHalfWidth();
            final ArrayList<Multiplet> ms = new ArrayList<>();

            /** Indicate the already examined nuclei */
            final boolean[] atomsExamined = new boolean[numberOfNMRActiveNuclei];

            // Each shift not yet examined starts a multiplet, and later shifts join it only when
            // exactly equal, because the only non-negative difference below Double.MIN_VALUE is
            // zero.
            for (int i = 0; i < shifts.length; i++) {
                if (!atomsExamined[i]) {
                    /** Initialize the multiplet, which indicate the magnetic equivalent atoms */
                    final Multiplet m = new Multiplet(coupled);
                    m.setFrequency(frequency);
                    m.setUnit(unit);
                    m.setAtomMap(atomMap);
                    m.addAtom(shifts[i].getAtomIndex());
                    m.setShift(shifts[i].getShift());
                    m.setShiftError(shifts[i].getShiftError());
                    m.setShiftErrorClassification(shifts[i].getShiftErrorClassification());
                    atomsExamined[i] = true;

                    for (int j = i + 1; j < shifts.length; j++) {
                        if (!atomsExamined[j] &&
                                (Math.abs(shifts[i].getShift() - shifts[j].getShift()) < Double.MIN_VALUE)) {
                            m.addAtom(shifts[j].getAtomIndex());
                            atomsExamined[j] = true;
                        }
                    }

                    // For each member atom, a full-length coupling row is read back out of the
                    // triangular matrix. Atom 5 with atom 2 and atom 2 with atom 5 both read
                    // [4][2]. Couplings between members of the same multiplet are then set to
                    // zero.
                    final int[] indices = m.getAtomIndices();
                    for (final int ind : indices) {
                        final double[] coupling = new double[molecule.getAtomCount()];

                        for (int j = 0; j < coupling.length; j++) {
                            if (ind > j) {
                                coupling[j] = couplingConstants[ind - 1][j];
                            } else if (ind < j) {
                                coupling[j] = couplingConstants[j - 1][ind];
                            }
                        }
                        for (final int ind2 : indices) {
                            coupling[ind2] = 0.0;
                        }

                        m.addCouplingConstants(coupling);
                    }

                    m.setHalfWidth(halfWidth);
                    m.generateMultiplet();

                    ms.add(m);
                }
            }

            // After sorting, the first and last multiplets supply the lower and upper range bounds
            // below.
            Collections.sort(ms, new MultipletComparator());
            final Multiplet[] multiplets = new Multiplet[ms.size()];
            for (int i = 0; i < multiplets.length; i++) {
                multiplets[i] = ms.get(i);
            }

            spectrum.setMultiplets(multiplets);

            // Example: a 13C spectrum in ppm with multiplets spanning 15 to 215 gives -10 to 225.
            // The minimum stays at 0 because 15 does not lower it, the maximum widens from 200 to
            // 215, and then the 10 ppm margin is applied on both sides.
            double domainMin = 0.0;
            double domainMax = 0.0;

            
            // Default range is 0-200 ppm for 13C and 0-10 ppm for other nuclei, and it is only ever
            // widened. The range and the margins are in ppm; in Hz they are taken at the frequency.
            final double perPpm = unit == Unit.Hz ? frequency : 1;
            if (nucleus.equals(Nucleus.C13)) {
                domainMax = 200.0 * perPpm;
            } else {
                domainMax = 10.0 * perPpm;
            }

            // With no atoms or no multiplets, the range stays at 0 to 200 for 13C or 0 to 10 for
            // other nuclei, scaled by perPpm, and no margins are added.
            if (molecule.getAtomCount() > 0 && multiplets.length > 0) {
                final double multipletMin = multiplets[0].getDomainMin();
                    if (multipletMin < domainMin) {
                        domainMin = multipletMin;
                    }

                    final double multipletMax = multiplets[multiplets.length - 1].getDomainMax();
                    if (multipletMax > domainMax) {
                        domainMax = multipletMax;
                    }

                if (nucleus.equals(Nucleus.C13)) {
                    domainMin -= C_DOMAIN_PARAMETER * perPpm;
                    domainMax += C_DOMAIN_PARAMETER * perPpm;
                } else {
                    domainMin -= H_DOMAIN_PARAMETER * perPpm;
                    domainMax += H_DOMAIN_PARAMETER * perPpm;
                }
            }

            spectrum.setDomainMin(domainMin);
            spectrum.setDomainMax(domainMax);

            // Called last, once shifts, couplings, multiplets and range are all set on the
            // spectrum.
            spectrum.computeFunctionScale();

            return spectrum;
        } finally {
            finishCalculation();
        }
    }

    /**
     * Adds explicit hydrogens to both atoms of double bonds and ring single bonds
     * whose atoms both carry hydrogens, at least one of them two or more.
     * @param m the molecule to modify
     */
    private void addHydrogens(final Molecule m) {
        // A set holds the atom indices, so an atom on several qualifying bonds is handled once;
        // the set's iteration order decides the array order. For example, a CH=CH2 double bond
        // qualifies with counts 1 and 2, while CH=CH with counts 1 and 1 does not.
        final HashSet<Integer> explicitSet = new HashSet<>();

        final MolBond[] bonds = m.getBondArray();
        final Ring ring = new Ring();
        ring.setMolecule(m);
        for (int i = 0; i < bonds.length; i++) {
            // double bond, or single bond in a ring
            if (bonds[i].getType() == 2 ||
                    (bonds[i].getType() == 1 && ring.isRingBond(i))) {
                final MolAtom atom1 = bonds[i].getAtom1();
                final MolAtom atom2 = bonds[i].getAtom2();

                final int hCount1 = atom1.getImplicitHcount() + atom1.getExplicitHcount();
                final int hCount2 = atom2.getImplicitHcount() + atom2.getExplicitHcount();
                if ((hCount1 > 0 && hCount2 > 1) || (hCount1 > 1 && hCount2 > 0)) {
                    explicitSet.add(m.indexOf(atom1));
                    explicitSet.add(m.indexOf(atom2));
                }
            }
        }

        final MolAtom[] atoms = new MolAtom[explicitSet.size()];
        int count = 0;
        for (final Integer i : explicitSet) {
            atoms[count] = m.getAtom(i);

            count++;
        }
        Hydrogenize.addHAtoms(m, atoms);
    }
    
    /**
     * based on 3J(HH) analytical work of M. Karplus  
     * @param molecule
     * @param couplingConstants 
     */
    private void estimateVicinalJs(final Molecule molecule, double[][] couplingConstants) {

        /** Theoretical physics constants */
        final double ROT_ANGLE = Math.toRadians(120.0);
        // Energy differences are multiplied by 4184 and divided by 2494.2 inside exp. A conformer
        // 1.0 above the minimum therefore gets weight exp(-1.677), about 0.187, and the minimum
        // itself gets 1.
        final double RT = 2494.2;
        final double KCAL_TO_JOULE = 4184.0;

        // Geometry work happens on a clone. Rings and bonds are taken from the clone before
        // cleaning, and the clone's atom indices are written straight into couplingConstants.
        final Molecule molClone = molecule.cloneMolecule();

        final int[][] rings = molClone.getCSSR();
        final MolBond[] bonds = molClone.getBondArray();

        // Builds coordinates for the energy and dihedral calls. On failure or cancellation the
        // method returns, and every coupling keeps its zero.
        boolean isCleaned = Cleaner.clean(molClone, 3, "c30",
                                          new CalculatorMProgressMonitor(0, 100));
        if (isCancelled()) {
            cancelCalculation();
            return;
        }

        if (!isCleaned) {
            return;
        }

        final Geometry geom = new Geometry();
        geom.setMolecule(molClone);

        final DihedralRotator rotator = new DihedralRotator(molClone);

        for (final MolBond bond : bonds) {
            final MolAtom atom1 = bond.getAtom1();
            final MolAtom atom2 = bond.getAtom2();
            final int ind1 = molClone.indexOf(atom1);
            final int ind2 = molClone.indexOf(atom2);

            final int atNo1 = atom1.getAtno();
            final int atNo2 = atom2.getAtno();

            // Number of H–H pairs across the bond. It is zero when either atom has no explicit
            // hydrogen, and then the bond is skipped along with every bond that is not C–C.
            final int countJ = atom1.getExplicitHcount() * atom2.getExplicitHcount();

            if (atNo1 == C_ATOM_NO && atNo2 == C_ATOM_NO && countJ > 0) {
                // Sized by the explicit hydrogen counts and filled from hydrogen ligands in ligand
                // order.
                final int[] indexH1 = new int[atom1.getExplicitHcount()];
                final int[] indexH2 = new int[atom2.getExplicitHcount()];

                int count = 0;
                MolAtom[] ligands1 = atom1.getLigands();
                for (final MolAtom ligand : ligands1) {
                    if (ligand.getAtno() == H_ATOM_NO) {
                        indexH1[count] = molClone.indexOf(ligand);
                        count++;
                    }
                }

                count = 0;
                MolAtom[] ligands2 = atom2.getLigands();
                for (final MolAtom ligand : ligands2) {
                    if (ligand.getAtno() == H_ATOM_NO) {
                        indexH2[count] = molClone.indexOf(ligand);
                        count++;
                    }
                }

                // A rotatable bond is averaged over three rotations 120 degrees apart; any other
                // bond uses the single cleaned geometry.
                if (isRotatableBond(molClone, bond, rings)) {
                    final double[] energies = new double[3];

                    // Each pass turns the molecule about the bond, defined through the first
                    // hydrogen on each side. Three 120-degree turns make 360 degrees, so the
                    // second loop below sees the same three conformers in the same order.
                    for (int i = 0; i < energies.length; i++) {
                        geom.setMolecule(molClone);
                        geom.calculateDreidingEnergy();
                        energies[i] = geom.dreidingEnergy();

                        rotator.rotateBy(ROT_ANGLE, indexH1[0], ind1, ind2, indexH2[0]);
                    }

                    double minEnergy = energies[0];
                    for (int i = 1; i < energies.length; i++) {
                        if (energies[i] < minEnergy) {
                            minEnergy = energies[i];
                        }
                    }

                    // set energies relative to minimum energy
                    for (int i = 0; i < energies.length; i++) {
                        energies[i] -= minEnergy;
                    }

                    double partFunc = 0.0;
                    final double[][] individualJs = new double[indexH1.length][indexH2.length];

                    // unitary partition function
                    for (int i = 0; i < 3; i++) {
                        geom.setMolecule(molClone);
                        final double boltzmannFactor = exp((-KCAL_TO_JOULE * energies[i]) / RT);
                        partFunc += boltzmannFactor;

                        for (int j = 0; j < individualJs.length; j++) {
                            for (int k = 0; k < individualJs[j].length; k++) {
                                final double dihedral = geom.dihedral(indexH1[j], ind1, ind2, indexH2[k]);
                                individualJs[j][k] += karplus(dihedral) * boltzmannFactor;
                            }
                        }

                        rotator.rotateBy(ROT_ANGLE, indexH1[0], ind1, ind2, indexH2[0]);
                    }

                    // The averaged pair values are summed and divided by the pair count, so every
                    // H pair on the bond gets the same mean J; a CH3–CH2 bond, for instance, has 6
                    // pairs.
                    double J = 0.0;
                    for (int i = 0; i < individualJs.length; i++) {
                        for (int j = 0; j < individualJs[i].length; j++) {
                            individualJs[i][j] /= partFunc;

                            J += individualJs[i][j];
                        }
                    }

                    J /= countJ;

                    // Stores each pair with the larger index as the row, the same rule calculate
                    // uses when reading the matrix back.
                    for (int i = 0; i < indexH1.length; i++) {
                        for (int j = 0; j < indexH2.length; j++) {
                            if (indexH1[i] < indexH2[j]) {
                                couplingConstants[indexH2[j] - 1][indexH1[i]] = J;
                            } else if (indexH1[i] > indexH2[j]) {
                                couplingConstants[indexH1[i] - 1][indexH2[j]] = J;
                            }
                        }
                    }
                } else {
                    // Each pair gets its own Karplus value from the one cleaned geometry, after
                    // snapping dihedrals near 0 or ±180 degrees.
                    for (int i = 0; i < indexH1.length; i++) {
                        for (int j = 0; j < indexH2.length; j++) {
                            double dihedral = geom.dihedral(indexH1[i], ind1, ind2, indexH2[j]);

                            // rounding
                            if (abs(dihedral) < DIHEDRAL_THRESHOLD1) {
                                dihedral = 0.0;
                            }

                            // rounding
                            if (abs(dihedral) > DIHEDRAL_THRESHOLD2) {
                                if (dihedral > 0.0) {
                                    dihedral = 180.0;
                                } else {
                                    dihedral = -180.0;
                                }
                            }

                            final double J = karplus(dihedral);

                            if (indexH1[i] < indexH2[j]) {
                                couplingConstants[indexH2[j] - 1][indexH1[i]] = J;
                            } else if (indexH1[i] > indexH2[j]) {
                                couplingConstants[indexH1[i] - 1][indexH2[j]] = J;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Checks if the given bond is rotatable or not.
     * @param mol
     * @param bond
     * @param rings
     * @return
     */
    private boolean isRotatableBond(final Molecule mol, final MolBond bond, final int[][] rings) {
        // A single bond is rotatable unless both ends appear in one CSSR ring; any other bond type
        // returns false. Atoms 2 and 3 both in ring {1,2,3,4,5,6} make the bond non-rotatable,
        // while ends lying in two different rings do not.
        final int ind1 = mol.indexOf(bond.getAtom1());
        final int ind2 = mol.indexOf(bond.getAtom2());

        // only single bonds can be rotatable
        if (bond.getType() == 1) {
            for (int i = 0; i < rings.length; i++) {
                boolean isRingAtom1 = false;
                boolean isRingAtom2 = false;

                for (int j = 0; j < rings[i].length; j++) {
                    if (rings[i][j] == ind1) {
                        isRingAtom1 = true;
                    }

                    if (rings[i][j] == ind2) {
                        isRingAtom2 = true;
                    }
                }

                // if both atoms are ring-atoms, then the bond is in a ring
                if (isRingAtom1 && isRingAtom2) {
                    return false;
                }
            }
            return true;
        }

        return false;
    }

    /**
     * Calculates the vicinal coupling constant belongs to the given dihedral angle.
     * @param dihedral
     * @return
     */
    private double karplus(final double dihedral) {
        // Gives J = 7.76 cos²φ - 1.10 cosφ + 1.40, which is 8.06 at 0°, 1.40 at 90° and 10.26 at
        // 180°.
        final double A = 7.76;
        final double B = -1.10;
        final double C = 1.40;

        final double cosDihedral = cos(toRadians(dihedral));

        return A * Math.pow(cosDihedral, 2) + B * cosDihedral + C;
    }

    @Override
    public final boolean isLicensed() {
        // Asks the shared license handler without throwing; checkLicense below is the variant
        // calculate uses, and it can throw LicenseException.
        return LicenseHandler.getInstance().isLicensed("NMR Predictor");
    }

    private void checkLicense() throws LicenseException {
        LicenseHandler.getInstance().checkLicense("NMR Predictor");
    }

    @Override
    public void setLicenseEnvironment(final String env) {
        // Nothing to do.
    }
    
    //------------------------------- Formatter for commandline --------------------------------------------
    /**
     * @return a CalculatorFormatter
     */
    @Override
    public CalculatorFormatter getFormatter() {
        // Results print without a header. A spectrum is written as JCAMP-DX when the format is
        // "jcamp" in any letter case, and otherwise as a molecule in the named format. An
        // IOException, or any object that is not a spectrum, falls back to toString.
        return new CalculatorFormatter() {
            @Override
            protected String convertSingle(final Object o) {
                return getAsString(o);
            }

            @Override
            public boolean needHeader() {
                return false;
            }

            private String getAsString(final Object o) {
                if (o instanceof NMRSpectrum) {
                    try {
                        if (NMRCalculator.this.format.equalsIgnoreCase("jcamp")) {
                            return NMRExporter.exportToJcampDX((NMRSpectrum)o);
                        } else {
                            return MolExporter.exportToFormat(NMRExporter.exportToMol((NMRSpectrum)o), NMRCalculator.this.format);
                        }
                    } catch (IOException e) {
                        return o.toString();
                    }
                }
                return o.toString();
            }
        };
    }

    // Check ----------------------------------------------------------------------------------------------
    @Override
    public List<CalculatorError> check(Molecule data) {
        // Five structure checks always apply, and the hydrogen or carbon presence check is added
        // to match the configured nucleus.
        final List<CalculatorError> checkList = new ArrayList<>();

        checkList.add(CalculatorError.QUERY);
        checkList.add(CalculatorError.PSEUDOATOM);
        checkList.add(CalculatorError.REACTION);
        checkList.add(CalculatorError.RGROUP);
        checkList.add(CalculatorError.VALENCE);

        if (Nucleus.H1.equals(nucleus)) {
            checkList.add(CalculatorError.NO_H_ATOM);
        } else if (Nucleus.C13.equals(nucleus)) {
            checkList.add(CalculatorError.NO_C_ATOM);
        }
        
        return CalculatorInputValidator.getErrorList(data, checkList);
    }

    /**
     * Joins the messages, each followed by a newline, so two errors give two lines with a trailing
     * newline; an empty list gives an empty string.
     */
    String getErrorMessage(final List<CalculatorError> checkResults) {
        final StringBuilder builder = new StringBuilder();

        for (int i = 0; i < checkResults.size(); i++) {
            builder.append(checkResults.get(i).getMessage()).append('\n');
        }

        return builder.toString();
    }

}
