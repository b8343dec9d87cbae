/*
 * Holds one angle-bending term: force constant ka, reference angle theta0 and a single internal
 * coordinate whose current value is the angle. Energy and derivative both pass (ka, current angle,
 * theta0) to the inherited function object, so the coordinate must be set first.
 */
package beldetia.marvin.modelling.mm.mmff94;

import beldetia.marvin.modelling.linalg.internals.InternalCoordinate;

public class AngleComponent extends MMFFComponent {
	private double ka;
	private double theta0;
	/**
	 * One-slot array that getInternalCoordinates returns directly; setInternalCoordinate fills
	 * slot 0.
	 */
	private InternalCoordinate[] intcoord = new InternalCoordinate[1];

	
	
	
	public double getKa() {
		return ka;
	}

	public void setKa(double ka) {
		this.ka = ka;
	}
	
	public double getTheta0() {
		return theta0;
	}

	public void setTheta0(double theta0) {
		this.theta0 = theta0;
	}

	
	public InternalCoordinate[] getInternalCoordinates(){
		return intcoord;
	}
	
	public void setInternalCoordinate(InternalCoordinate intcoord){

		this.intcoord[0] = intcoord;
	}
	

	/**
	 * One entry, the derivative with respect to the single angle coordinate.
	 */
	public double[] getDerivative() {
		double[] der = {function.angleBendingDer(ka, intcoord[0].getValue(), theta0)};
		return der;
	}

	
	
	public double getEnergy() {
		return 	function.angleBending(ka, intcoord[0].getValue(), theta0);
	}
	
	public int getType(){
		return MMFF94.ANGLE_BENDING;
	}

}
