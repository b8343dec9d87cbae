/*
 * Holds one bond-stretching term: force constant kb, reference length r0 and one internal
 * coordinate giving the current bond length. Energy and derivative pass (kb, current length, r0)
 * to the inherited function object, so setInternalCoordinate must run before either.
 */
package beldetia.marvin.modelling.mm.mmff94;

import beldetia.marvin.modelling.linalg.internals.InternalCoordinate;

public class BondComponent extends MMFFComponent {
	private double kb;
	private double r0;
	/**
	 * One-slot array returned as is by getInternalCoordinates.
	 */
	private InternalCoordinate[] intcoord = new InternalCoordinate[1];
	
	
	
	
	public double getKb() {
		return kb;
	}

	public void setKb(double kb) {
		this.kb = kb;
	}

	
	
	public double getR0() {
		return r0;
	}



	public void setR0(double r0) {
		this.r0 = r0;
	}



	public InternalCoordinate[] getInternalCoordinates(){
		return intcoord;
	}
	
	public void setInternalCoordinate(InternalCoordinate intcoord){
		this.intcoord[0] = intcoord;
	}
	



	/**
	 * One entry, matching the single coordinate.
	 */
	public double[] getDerivative() {
		double[] der = {function.bondStretchingDer(kb, intcoord[0].getValue(), r0)};
		return der;
	}



	public double getEnergy() {
		return function.bondStretching(kb, intcoord[0].getValue(), r0);
	}


	public int getType(){
		return MMFF94.BOND_STRETCHING;
	}	
	
}
