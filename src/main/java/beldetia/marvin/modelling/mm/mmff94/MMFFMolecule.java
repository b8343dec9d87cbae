package beldetia.marvin.modelling.mm.mmff94;

import beldetia.marvin.modelling.linalg.internals.InternalCoordinateSystem;
import beldetia.marvin.modelling.mm.mmff94.extra.ExtraBondParameters;
import beldetia.marvin.modelling.util.U;
import beldetia.struc.Molecule;

import java.util.Collections;
import java.util.Vector;

/**
 * Assigns some necessary property (atomtype) to the molecules and wrap them.
 *  This is the entry point of MMFF94 from the calculation point of view and several
 * classes use this for getting the parameters of the molecules and to do the potential energy
 * calculatio of the molecules.
 */
public class MMFFMolecule {
    private Molecule mol;
    private int[] atomTypes;
    private double[] formalCharges;
    private double[] partAtomCharges;
    private Charges q;
    private VanDerWaals vdw;
    private InternalCoordinateSystem ics;
    private Vector<MMFFComponent> allComponents;
    
     /**
      * The subset of allComponents whose type was enabled when setUsedComponents last ran. calc()
      * sums only these.
      */
     Vector<MMFFComponent> usedComponents = new Vector();

    //energy and gradient:
    private double E;
    private double[] grad; // graddiant in Cartesian space
    private boolean crdChanged; // validation flag for energy and grad - set if the uderlying coordinate vector is changed

    public Molecule getMolecule() {
        return mol;
    }

    public double getEnergy() {
        // Recomputes only if the coordinates changed since the last calculation.
        calc();
        return E;
    }

    public double[] getGradient() {
        calc();
        // The same array is overwritten in place on every recompute, so a held reference changes
        // with it.
        return grad;
    }

    /** Gets the atom type of each atoms.
     * <br/> Use getLabelOfAtom() to get the atom type label of an atom.
     * @return atom type array
     */
    public int[] getAtomTypes() {
        return atomTypes;
    }

    /**
     * Sets the atomtypes of the atoms
     * @param atomTypes new atom types
     */
    public void setAtomTypes(int[] atomTypes) {
        this.atomTypes = atomTypes;
    }

    /**
     * Returns the formal charge of an atom.
     * @param idx Atom index
     * @return The formal charge of the atom
     */
    public double getFormalCharge(int idx) {
        return formalCharges[idx];
    }

    /**
     * Sets the values for the array of atom formal charges
     * @param formalCharges formal charges
     */
    public void setFormalCharges(double[] formalCharges) {
        this.formalCharges = formalCharges;
    }

    /**
     * Returns the array of partial atom charges in the molecule
     * @return The atom charges
     */
    public double[] getPartialAtomCharges() {
        return partAtomCharges;
    }

    /**
     * Return the internal coordinate system of the molecule
     * @return The internal coordinate system.
     */
    public InternalCoordinateSystem getIntCoordSystem() {
        return ics;
    }

    /**
     * Returns the Cartesian coordinates in an array (x1,y1,z1,x2,y2,z2,...)
     * @return The coordinates in an array
     */
    public double[] getCoordinates() {
        return ics.getCartesianCoordinates();
    }

    /**
     * Sets the vector of all force field components for the bonds, angles, etc.
     * @param allComponents Force field components for the bonds, angles, etc.
     */
    public void setAllComponents(Vector<MMFFComponent> allComponents) {
        this.allComponents = allComponents;
    }

    public void setUsedComponents() {    
        usedComponents.clear();        
                
        // Seven set bits is taken to mean all of 100..106 are enabled. Collections.copy needs a
        // destination at least as large as the source, hence setSize first.
        if (MMFF94.getEnabledComponent().cardinality() == 7) {
            //allComponents      
            usedComponents.setSize(allComponents.size());
            Collections.copy(usedComponents, allComponents);
        } else {
            for (int i = 0; i < allComponents.size(); i++) {
                MMFFComponent c = allComponents.get(i);
                if (MMFF94.isEnabled(c.getType())) {
                    usedComponents.add(c);
                }
            }
        }
    }

    public Vector<MMFFComponent> getUsedComponents() {
        return usedComponents;
    }

    public MMFFMolecule(Molecule mol) throws MMFF94Exception {
        // Works on the result of cloneMolecule rather than the passed reference. Coordinates are
        // later written back into that object.
        this.mol = mol.cloneMolecule();
        init();
    }

    /** Initialises the MMFF molecule. Do atom typing, charge assignment and so on.
     * It starts the for each molecule shared and never changed objects:
     * <ul>
     * <li>atomTypes</li>
     * <li>partial charges</li>
     * <li>formalCharges</li>
     * <li> internal coordinates</li>
     * </ul>
     * 
     * @throws beldetia.marvin.modelling.mm.mmff94.MMFF94Exception
     */
    private void init() throws MMFF94Exception {
        this.E = 0;
        // Three gradient entries per atom: 5 atoms give 15.
        this.grad = new double[3 * mol.getAtomCount()];
        // Stale from the start, so the first getEnergy() computes.
        setCrdChanged(true);
        ics = new InternalCoordinateSystem();
        ics.setCosAngleEnabled(true);
        ics.setM(mol);
        ics.setLinearBondAngleLimit(Math.PI);

        // Charges and van der Waals terms are set up whether or not every atom type was valid, so
        // an invalid type is not rejected here.
        boolean allTypeisValid = MMFF94.getParameters().getFFAtomTypeArray().setMoleculeProp(this);

        if (allTypeisValid) {
            q = new Charges();
            q.init(this);

            partAtomCharges = q.getPartialAtomCharges();
            vdw = new VanDerWaals();
            vdw.init(this);
        } else {
            q = new Charges();
            q.init(this);
            partAtomCharges = q.getPartialAtomCharges();
            vdw = new VanDerWaals();
            vdw.init(this);
	    
        }
    }


    /**
     * Sums up the force field energy and gradient. 
     */
    private void calc() {
        if (crdChanged) {
        E = 0;
        // Components add into grad, so it must start at zero.
        for (int i = 0; i < grad.length; i++) {
            grad[i] = 0;
        }
        for (int i = 0; i < getUsedComponents().size(); i++) {
            MMFFComponent comp = getUsedComponents().get(i);
            E += comp.getEnergy();
            comp.addGradient(grad);
        }
        //corr geom check
        if (!U.isDoubleOK(E) || !U.isDoubleOK(grad)) {
            E = Double.NaN;
            for (int i = 0; i < grad.length; i++) {
                grad[i] = Double.NaN;
            }
        }
           // Cleared even after the NaN case, so the NaN result stays cached until the coordinates
           // change.
           setCrdChanged(false);
        }
    }

    private void fillNaN() {
        E = Double.NaN;
        for (int i = 0; i < grad.length; i++) {
            grad[i] = Double.NaN;
        }
    }

    /**
     * Gets whether the inner variable of the coordinates has been changed
     * @return
     */
    protected boolean isCrdChanged() {
        return crdChanged;
    }

    /**
     * Sets the flag for invalidating the energy and gradient arrays.
     * @param crdChanged
     */
    protected void setCrdChanged(boolean crdChanged) {
        this.crdChanged = crdChanged;
    }

    /** Gives back all force field component with a give specific type from the
     * MMFF94 force field
     * 
     * @param type Type of the component types
     * @return An array of components with selected types
     */
    public Vector<MMFFComponent> getMMFFComponents(int type) {
        // Filters allComponents, so disabled types are still returned. A new vector is built on
        // each call.
        Vector<MMFFComponent> cs = new Vector();
        for (int i = 0; i < allComponents.size(); i++) {
            MMFFComponent c = allComponents.get(i);
            if (c.getType() == type) {
                cs.add(c);
            }
        }
        return cs;
    }
    
    /** Gets the label of the atom by its index.
     *
     * @param idx index of the atom
     * @return label of the atom
     */
    public String getLabelOfAtom(int idx) {
        return MMFF94.getParameters().getAtomTypeProp().getLabel(atomTypes[idx]);
    }
    
    public double getEqBondLength(int atomIdx1, int atomIdx2){
        int[] atomIndeces = new int[]{atomIdx1, atomIdx2};
        // Extra parameters carry their own R0. Otherwise the standard parameters give R0, or the
        // first optimal value when they provide several.
        FFComponentProvider bpx = MMFF94.getParameters().getBondHashMap().getParams(atomIndeces, this);
        
        if (bpx instanceof ExtraBondParameters){
            return ((ExtraBondParameters) bpx).getR0();
        }else{
            BondParameters bp = (BondParameters) MMFF94.getParameters().getBondHashMap().getParams(atomIndeces, this);
            if (!bp.isMultipleFFComponentProvider()) {
                return bp.getR0();
            }else{
                return bp.getOptimalValues()[0];
            }
        }
        
    }

    public Charges getCharges(){
        return q;
    }
    
    public VanDerWaals getVanDerWaals(){
        return vdw;
    }

    public double getElectr_E(int atomIdx1, int atomIdx2) {
        return q.getE(atomIdx1, atomIdx2);
    }

    public double getElectr_dE(int atomIdx1, int atomIdx2) {
        return q.getdE(atomIdx1, atomIdx2);
    }

    public double getVDW_E(int atomIdx1, int atomIdx2) {
        return vdw.getE(atomIdx1, atomIdx2);
    }

    public double getVDW_dE(int atomIdx1, int atomIdx2) {
        return vdw.getdE(atomIdx1, atomIdx2);
    }

    private boolean dummy=false;
    /**
     * Only ever set to true; nothing here resets it.
     */
    public void setDummy() {
        this.dummy=true;
    }

    public boolean isDummy(){
        return dummy;
    }
    
}
