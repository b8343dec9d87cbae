package beldetia.marvin.modelling.mm.mmff94;

import beldetia.calculations.clean.Cleaner;
import beldetia.marvin.modelling.linalg.GradientOptimization;
import beldetia.marvin.modelling.linalg.JLinAlg;
import beldetia.marvin.modelling.linalg.internals.InternalCoordinate;
import beldetia.marvin.modelling.mm.ForceField;
import beldetia.marvin.modelling.struc.MolGeom;
import beldetia.marvin.modelling.util.SimpleCanceller;
import beldetia.struc.Molecule;

import java.util.BitSet;
import java.util.Vector;

/**
 * The implementation of the MMFF94 force field. The MMFF94 is a valence force field. It holds the parameters set of the force field, checks
 * that the molecule can be used with the methods of the MMFF94  class and does the geometry optimization of the molecules.
 * Namely it holds the free parameters of the potential functions and  the class of  methods which use these parameters.
 * <p> Use procedure:
 *  <ul>
 *  <li>Construct a MMFF94 object</li>
 *  <li>Check your molecules with init() method.</li>
 *  <li>Set the proper settings (scale factor etc.)</li>
 *  <li>optimize() or optimizeAll() if you want the minimize more molecules!</li>
 *  <li>in order to evaluate the molecules use getEnergy(), getMolecules() and getMoleculeWithLastUsedCoordinates() methods</li>
 * </ul>
 * </p>
 */
public class MMFF94 implements ForceField {

    /**
     * Bond stretching energy component index.
     */
    public static final int BOND_STRETCHING = 100;
    /**
     * Angle bending energy component index
     */
    public static final int ANGLE_BENDING = 101;
    /**
     *  Stretch bending energy component index
     */
    public static final int STRETCH_BENDING = 102;
    /**
     * Out of plane energy component index
     */
    public static final int OUT_OF_PLANE = 103;
    /**
     * Torsion energy component index
     */
    public static final int TORSION = 104;
    /**
     * Coulomb energy component index
     */
    public static final int COULOMB = 105;
    /**
     * Van der Waals energy component index
     */
    public static final int VAN_DER_WAALS = 106;
    /**
     * Identifier of the dummy atom
     */
    public static final int DUMMY_ATOM = 0;
    /**
     *  Scale factor for optimization. It is used because the  value of the final potential energy function is multiplied with this factor. 
     */
    private double SCALE_FOR_OPTIMIZER = 1.5936001019904065E-3;
    /**
     * The final gradient root mean square to reach
     */
    private double gradientRMSLimit = 1E-4; // default
    /** The parameter set of the MMFF94 force field
     */
    private static final Parameters MMFF94_PARAMETERS = Parameters.getMMFFParameters();
    /**
     * The molecules to be calculated
     */
    private Vector<MMFFMolecule> molecules = null;
    /**
     * The molecule that the energy, gradient and coordinate methods act on. It is set by
     * init(Molecule), and also by optimizeAll() and getMolecules(true) as they step through the
     * list. init(Molecule[]) leaves it untouched, so it is null if only that overload has been
     * called.
     */
    private MMFFMolecule calcMol;
    
    /**
     * Bitset for used energy component.
     * Default: all components are used
     */
    private static BitSet enabledEnergyComponent = new BitSet();
    private SimpleCanceller canceller = null;
    private boolean forceFieldCorrupted = false;

    /**
     * Because the enabled set is static, each new instance turns all components back on, including
     * any an earlier caller had disabled.
     */
    public MMFF94() {
        enableAllEnergyComp();
    }

    /**
     * Gets the actual parameter-set of the MMFF94 force field. 
     * @return The parameter-set of the MMFF94 force field
     */
    public synchronized static Parameters getParameters() {
        return MMFF94_PARAMETERS;
    }

    /** Checks that each molecules can be calculated. This method does all the available initial magic for all molecules:
     * atomtyping, partial charge calculation, internal coordinate construction.
     *
     * It takes some time for long molecules, so that the init() function should be called once for each molecules and it should be stored separately.
     * @param mols The molecules to be checked.
     * @return true if all the molecule can be used during the potential energies calculation false if one of the moleucles can't be used
     */
    public boolean init (Molecule[] mols) {
        // Replaces the previous list. On the first molecule that fails, this returns false and
        // skips the rest, so the list holds only the molecules before it.
        molecules = new Vector();
        for (int i = 0; i < mols.length; i++) {
            try {
                molecules.add(createMMFFMolecule(mols[i]));
            } catch (MMFF94Exception myex) {
                return false;
            }
        }
        return true;
    }

    /** This method checks a single molecule. Currently the army-knife method: all molecular properties are calculated: aromtatype, angletype,torsion type
     * net charge, formal atom charges and partial atom charges and stretch bend scale factor
     * 
     * @param m Molecule to be checked.
     * @return true if molecules can be used with the methods of MMFF94 class
     */
    @Override
    public boolean init(Molecule m) {
		try {            
            // If creation throws, calcMol keeps its previous value.
            calcMol = createMMFFMolecule(m);		
        } catch (MMFF94Exception myex) {
            return false;
        }
        return true;
    }

    /**
     * Null and empty molecules are rejected here. The used components are filtered against the
     * enabled set as it is at this moment.
     */
    private MMFFMolecule createMMFFMolecule(Molecule m) throws MMFF94Exception {
        if (m == null) {
            throw new MMFF94Exception("Molecule is null!");
        }
        if (m.isEmpty()) {
            throw new MMFF94Exception("Empty molecule!");
        }

        MMFFMolecule mmffMol = new MMFFMolecule(m);
        for (int t : mmffMol.getAtomTypes()) {
            if (t == DUMMY_ATOM) {
                throw new MMFF94Exception("An atom has no MMFF94 type!");
            }
        }
        mmffMol.setAllComponents(getAllComponents(mmffMol));
        mmffMol.setUsedComponents();
        return mmffMol;
    }

    /**
     * BitSet.set(from, to) excludes the upper index, hence the +1: bits 100..106, seven in all.
     * setUsedComponents relies on that count.
     */
    public static void enableAllEnergyComp() {
        // component types are BOND_STRETCHING .. VAN_DER_WAALS
        enabledEnergyComponent.set(BOND_STRETCHING, VAN_DER_WAALS + 1);
    }

    public static BitSet getEnabledComponent() {
        return enabledEnergyComponent;
    }

    public static boolean isEnabled(int component) {
        return enabledEnergyComponent.get(component);
    }

    /**
     * Pass only the component constants. setUsedComponents treats any seven set bits as "all
     * enabled", and a negative index makes BitSet throw.
     */
    public static void enable(int component) {
        enabledEnergyComponent.set(component, true);
    }

    public static void disable(int component) {
        enabledEnergyComponent.set(component, false);
    }

    /**
     * Do not use it. Not supported!
     */
    @Override
    public void disableEnergyComponent(BitSet whatToCalc) {
        throw new UnsupportedOperationException("Not supported!");
    }

    /**
     * Besides building components, this removes from the molecule's internal coordinate system
     * every torsion or out-of-plane coordinate with no parameters, and every coordinate of an
     * unhandled type. A missing bond or stretch-bend parameter throws instead, which rejects the
     * whole molecule. The loop walks the array fetched before it starts, so removals do not shift
     * it.
     */
    private Vector<MMFFComponent> getAllComponents(MMFFMolecule calcMol) throws MMFF94Exception {
        Vector<MMFFComponent> allComponents;

        // Parameter lookups on the shared static set are serialized across threads.
        synchronized (MMFF94_PARAMETERS) {//to avoid querying parameter hashmap multithreaded
            allComponents = new Vector<MMFFComponent>();

            allComponents.clear();
            InternalCoordinate[] intCoords = calcMol.getIntCoordSystem().getInternalCoordinates();
            for (int i = 0; i < intCoords.length; i++) {
                int[] atomIndeces = intCoords[i].getAtomIndeces();
                switch (intCoords[i].getType()) {
                    case 1: // bond
                        if (MMFF94_PARAMETERS.getBondHashMap().getParams(atomIndeces, calcMol) != null) {
                            allComponents.add(MMFF94_PARAMETERS.getBondHashMap().getParams(atomIndeces, calcMol).getComponent(intCoords[i], calcMol));
                        } else {
                            throw new MMFF94Exception("This bond parameter is not specified! Indeces: " + atomIndeces[0] + " " + atomIndeces[1]);
                        }
                        break;
                    case 2: // angle
                        int at = Tools.getAngleType(atomIndeces, calcMol);
                        allComponents.add(MMFF94_PARAMETERS.getAngleHashMap().getParams(at, atomIndeces, calcMol).getComponent(intCoords[i], calcMol));
                        break;
                    case 3: // torsion
                        int torsType = Tools.getTorsionType(atomIndeces, calcMol);
                        // A torsion with no parameters is dropped and contributes no energy. The
                        // continue goes straight to the next coordinate.
                        if (MMFF94_PARAMETERS.getTorsionHashMap().getParams(torsType, atomIndeces, calcMol) == null) {
                            calcMol.getIntCoordSystem().removeInternalCoordinate(intCoords[i]);
                            continue;
                        }
                        allComponents.add(MMFF94_PARAMETERS.getTorsionHashMap().getParams(torsType, atomIndeces, calcMol).getComponent(intCoords[i], calcMol));
                        break;
                    case 4: // out of plane
                        // First tries the full four-atom key. Then it tries a key with only the
                        // central atom type (atomIndeces[1]) and 0 in the other positions. If
                        // neither exists, the coordinate is removed.
                        if (MMFF94_PARAMETERS.getOutOfPlanHashMap().getParams(atomIndeces, calcMol) != null) {
                            allComponents.add(MMFF94_PARAMETERS.getOutOfPlanHashMap().getParams(atomIndeces, calcMol).getComponent(intCoords[i], calcMol));
                        //this means that this inversion coordinate is not assigned to a parameter.
                        } else if (MMFF94_PARAMETERS.getOutOfPlanHashMap().getParams(0, Tools.getAtomType(atomIndeces[1], calcMol), 0, 0) != null) {
                            allComponents.add(MMFF94_PARAMETERS.getOutOfPlanHashMap().getParams(0, Tools.getAtomType(atomIndeces[1], calcMol), 0, 0).getComponent(intCoords[i], calcMol));
                        } else {
                            calcMol.getIntCoordSystem().removeInternalCoordinate(intCoords[i]);
                        }
                        break;
                    // Type 6 gets an angle term like type 2. The stretch-bend pass below only
                    // collects type 2, so these angles never get a stretch-bend term.
                    case 6: // angle, handled like type 2
                        at = Tools.getAngleType(atomIndeces, calcMol);
                        allComponents.add(MMFF94_PARAMETERS.getAngleHashMap().getParams(at, atomIndeces, calcMol).getComponent(intCoords[i], calcMol));
                        break;
                    default:
                        calcMol.getIntCoordSystem().removeInternalCoordinate(intCoords[i]);
                }

            }// end for - internal coordinates
            
            //INSERT STRETCH BEND TERMS, except for angles in three-membered saturated carbon rings
            InternalCoordinate[] ic = calcMol.getIntCoordSystem().getInternalsForType(2);
            for (int i = 0; i < ic.length; i++) {
                // The parameter must exist even for the ring angles below that end up with no
                // term.
                if (MMFF94_PARAMETERS.getStretchBendHashMap().getParams(ic[i].getAtomIndeces(), calcMol) == null) {
                    throw new MMFF94Exception("A stretch bend parameter is not specified!");
                }

                int[] ai = ic[i].getAtomIndeces();
                int[][] ctab = calcMol.getMolecule().getCtab();
                // Skips angles whose three atoms form a 3-membered ring, are all carbon (atno 6)
                // and each have four neighbours in the connection table, and angles at a linear
                // centre (MMFF94 defines no stretch-bend there).
                if (Tools.getRing(ai, calcMol).length == 3 && calcMol.getMolecule().getAtom(ai[0]).getAtno() == 6 && calcMol.getMolecule().getAtom(ai[1]).getAtno() == 6 && calcMol.getMolecule().getAtom(ai[2]).getAtno() == 6 && ctab[ai[0]].length == 4 && ctab[ai[1]].length == 4 && ctab[ai[2]].length == 4
                        || MMFF94_PARAMETERS.getAtomTypeProp().isLinear(Tools.getAtomType(ai[1], calcMol))) {
                    //no stretch bend term for these angles
                } else {
                    int sbt = Tools.getStretchBendType(ic[i].getAtomIndeces(), calcMol);
                    allComponents.add(MMFF94_PARAMETERS.getStretchBendHashMap().getParams(sbt, ic[i].getAtomIndeces(), calcMol).getComponent(ic[i], calcMol));
                }
            } // end for - stretch bend
            // Charges and van der Waals each go in as one component for the whole molecule, after
            // all valence terms.
            allComponents.add(calcMol.getCharges());
            allComponents.add(calcMol.getVanDerWaals());
        }//end synchronized
        return allComponents;
    }

    /**
     * Optimizes the current molecule
     * @return true if the optimization has been converged false if not
     * @throws beldetia.marvin.modelling.linalg.GradientOptimization.GradientOptimizationException
     */
    public boolean optimize() throws GradientOptimization.GradientOptimizationException {
        // With fewer than three dimensions, 3D coordinates are generated first. calcMol is then
        // rebuilt, because its coordinates and internal coordinates were fixed when it was
        // created, and takes the old one's place in the list of init(Molecule[]); a molecule that
        // can't be rebuilt isn't optimized. Needs calcMol to be set beforehand.
        if(calcMol.getMolecule().getDim()<3){
            Cleaner.clean(calcMol.getMolecule(), 3, null);            
            MMFFMolecule old = calcMol;
            if (!init(calcMol.getMolecule())) {
                return false;
            }
            int i = molecules == null ? -1 : molecules.indexOf(old);
            if (i >= 0) {
                molecules.set(i, calcMol);
            }
        }
        // The optimizer works on this object through the variable, value and gradient methods
        // below.
        GradientOptimization g = new GradientOptimization(this);
        g.setGradientRMSLimit(gradientRMSLimit);
        return g.run();
    }

    /**
     * Optimized all molecules in MMFF94.
     *
     *
     * @throws beldetia.marvin.modelling.linalg.GradientOptimization.GradientOptimizationException
     * @return true if all molecules have reached the convergence
     */
    public boolean optimizeAll() throws GradientOptimization.GradientOptimizationException {
        // A null list means only init(Molecule) was used.
        if (molecules == null) {
            //calculating for single MMFF molecules
            return optimize();
        }

        boolean convAll = true;
        // Does not stop at a non-converged molecule. Afterwards calcMol refers to the last one.
        for (MMFFMolecule  calcMol : molecules) {
            this.calcMol = calcMol;
            if (optimize() == false) {
                convAll = false;
            }       
        }
        return convAll;
    }

    /**
     * Gets the potential ennergy of the molecule
     * @return energy
     */
    @Override
    public double getEnergy() {
        return calcMol.getEnergy();
    }

    /**
     * Gets the gradient of the Cartesian coordinates of the current point. 
     * @return gradient
     */
    @Override
    public double[] getForceFieldGradient() {
        return calcMol.getGradient();
    }

    /**
     * Gets the molecule object with the last used coordinates.
     *
     * @return The molecule object with the latest coordinates
     */
    @Override
    public Molecule getMoleculeWithLastUsedCoordinates() {

        // Coordinates come as x,y,z per atom, so the array length is 3 × atom count. They are
        // written into the molecule held by calcMol, and that object is returned.
        double[] crd = calcMol.getIntCoordSystem().getCartesianCoordinates();
        int j = 0;
        Molecule m = calcMol.getMolecule();
        for (int i = 0; i < m.getAtomCount(); i++) {
            m.getAtom(i).setX(crd[j++]);
            m.getAtom(i).setY(crd[j++]);
            m.getAtom(i).setZ(crd[j++]);
        }

        return m;
    }

    /**
     * Gets the molecule array
     * @param withLastUsedCoordinates whether the last used coordinates are written into the molecules
     * @return Molecules in an array
     */
    public Molecule[] getMolecules(boolean withLastUsedCoordinates) {
        // With no list, coordinates are always written back, whatever withLastUsedCoordinates
        // says.
        if (molecules == null) {
            //iterating for single MMFF molecules
            return new Molecule[]{getMoleculeWithLastUsedCoordinates()};
        }
        Molecule[] ret = new Molecule[molecules.size()];

        if (withLastUsedCoordinates) {
            for (int i = 0; i < ret.length; i++) {
                // Side effect: calcMol ends on the last molecule of the list.
                calcMol = molecules.get(i);
                ret[i] = getMoleculeWithLastUsedCoordinates();
            }
        } else {
            for (int i = 0; i < ret.length; i++) {
                // Returns each molecule with whatever coordinates it currently holds.
                ret[i] = molecules.get(i).getMolecule();
            }
        }
        return ret;
    }

    /**
     * Gets a vector of MMFF Components  for a single component type.
     *  
     * @param type component type
     * @return vector of a specific component type for this molecule
     */
    public Vector<MMFFComponent> getMMFFComponents(int type) {
        return calcMol.getMMFFComponents(type);
    }

    /**
     * Gets the MMFF Molecule which is currently used during the calculation
     * @return the MMFF MMolecule
     */
    public MMFFMolecule getMMFFMolecule() {
        return calcMol;
    }

    /**
     * Not supported
     * @return null
     */
    @Override
    public double[] getNumericDerivates() {
        return null;
    }

    /**
     * Gets the scale factor for the potential energy curve
     * @return scale
     */
    @Override
    public double getScaleForOptimizer() {
        return SCALE_FOR_OPTIMIZER;
    }

    /**
     * Not supported
     * @return false
     */
    @Override
    public boolean isInit() {

        // Always prints to standard error and returns false.
        System.err.println("Not supported!!");
        return false;
    }

    /**
     * Not supported!
     * @param angleScaleAtDihedralsLimit
     */
    @Override
    public void setAngleScaleAtDihedralsLimit(double angleScaleAtDihedralsLimit) {
        throw new UnsupportedOperationException("Not supported!");

    }

    /**
     * Not supported!
     * @param angleScaleAtInversionLimit
     */
    @Override
    public void setAngleScaleAtInversionLimit(double angleScaleAtInversionLimit) {
        throw new UnsupportedOperationException("Not supported!");

    }

    /**
     * Gets the actual equlibirum bond length.
     * @param atom1
     * @param atom2
     * @return
     */
    @Override
    public double getEqulibriumBondLength(int atom1, int atom2) {
        double l = calcMol.getEqBondLength(atom1, atom2);
        // Writes a line to standard error on every call.
        System.err.println("INFO - getEqulibriumBondLength: " + atom1 + " " + atom2 + " - " + l);
        return l;
    }

    /**
     * Check that the force field can be used to calculate potential energy and gradient vector.
     * Normaly false is returned.
     * @return
     */
    @Override
    public boolean isForceFieldCorrupted() {
        // This class never sets the flag to true.
        return forceFieldCorrupted;
    }

    /**
     * Not supported
     */
    @Override
    public void clearForceFieldCorrupted() {
        throw new UnsupportedOperationException("Not supported!");
    }

   /**
    * Sets the canceller object service
    * @param canceller
    */
    @Override
    public void setCanceller(SimpleCanceller canceller) {
        this.canceller = canceller;
    }

    /**
     * Gets whether the initialisation is cancelled
     * @return
     */
    @Override
    public boolean isCancelled() {
        // Without a canceller, the calculation is never cancelled.
        if (canceller == null) {
            return false;
        }
        return canceller.isCancelled();
    }

    /**
     * Copies the given coordinates into the coordinate array of the molecule
     * @param coordinates coordinates to copy from
     */
    public void copyCoordinatesFrom(double[] coordinates) {
        // Marks the cached energy and gradient stale, so the next read recomputes them.
        calcMol.setCrdChanged(true);
        MolGeom.arrayCopy(coordinates, calcMol.getCoordinates());
    }

    /**
     * Sets the (Cartesian) coordinate vector for each atoms
     * @param crd new coordinates
     */
    @Override
    public void setCrd(double[] crd) {
        calcMol.getIntCoordSystem().setCartesianCoordinates(crd);
        calcMol.setCrdChanged(true);
    }

    /**
     * Set the scale for potential energy (see @getScaleForOptimizer)
     * @param scale
     */
    @Override
    public void setScaleForOptimizer(double scale) {
        // Instance field despite the constant-style name. It changes getFunctionValue and
        // getFunctionGradient of this instance only.
        SCALE_FOR_OPTIMIZER = scale;
    }

    /**
     * Sets the optimization precision
     * @param gradientRMSLimit GradientRMS precision
     */
    public void setGradientRMSLimit(double gradientRMSLimit) {
        this.gradientRMSLimit = gradientRMSLimit;
    }

    @Override
    public double[] getFunctionGradient() {
        // Scaled by the same factor as getFunctionValue, so the optimizer sees a value and slope
        // that agree.
        return JLinAlg.VectScale(calcMol.getGradient(), SCALE_FOR_OPTIMIZER);
    }

    @Override
    public double getFunctionValue() {
        return calcMol.getEnergy() * SCALE_FOR_OPTIMIZER;
    }

    @Override
    public double[] getVariables() {
        return calcMol.getCoordinates();
    }

    @Override
    public void print() {
    }

    @Override
    public void print(String comment) {
    }

    /**
     * Set the Cartesian coordinates.
     * @param var Array of the coordinates
     * @return true
     */
    @Override
    public boolean setVariables(double[] var) {
        // Marking stale after setting the coordinates makes the next energy or gradient read
        // recompute.
        calcMol.getIntCoordSystem().setCartesianCoordinates(var);
        calcMol.setCrdChanged(true);
        return true;
    }


   /**
    * LongRange stands for electrostatic and van der Waals intraction.
    * To put the electrostatic energy and Van der Waals energy is the same data structure
    * is something artificial. So we sum them in this function.
    * @param atomIdx1 First atom index
    * @param atomIdx2 Second atom index
    * @return sum of electrostatic and VDW energy
    */
    public double getLongRange_E(int atomIdx1, int atomIdx2) {
        // Sum of the electrostatic and van der Waals energy for the one atom pair.
        return calcMol.getElectr_E(atomIdx1, atomIdx2) + calcMol.getVDW_E(atomIdx1, atomIdx2);
    }

    public double getLongRange_dE(int atomIdx1, int atomIdx2) {
        return calcMol.getElectr_dE(atomIdx1, atomIdx2) + calcMol.getVDW_dE(atomIdx1, atomIdx2);
    }
}
