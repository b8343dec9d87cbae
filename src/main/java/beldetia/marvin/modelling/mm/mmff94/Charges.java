/*
 * Derives partial atomic charges from formal charges and bond charge increments, then computes
 * Coulomb energy and gradient over non-close atom pairs. readParameters fills static tables shared
 * by all instances and must run first; getPartialAtomCharges must run before calc, getE or getdE,
 * since these read partAtomCharges.
 */
package beldetia.marvin.modelling.mm.mmff94;

import beldetia.struc.Molecule;

import java.util.BitSet;
import java.util.HashMap;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Charges extends NonBondedComponent {
	
	/**
	 * Keyed by bond type, i type and j type joined by single spaces, the form getBondCharge builds
	 * for lookups.
	 */
	private static HashMap<String, BondCharge> bondCharges;
	
	/**
	 * These per-type arrays are indexed by atom type and sized 100, so types must lie in 0 to 99.
	 */
	private static double[] partBondCharges;
	private static double[] primCharges;
	private static double[] theta;
	private double[] partAtomCharges = null;
	/**
	 * Pairs closer than this distance use the scaled electrostatic form.
	 */
	private static double scaleLimit = 0.7;
	
	/**
	 * Results of the last calcIJ, read by getE and getdE.
	 */
	private double e;
	private double de;
	
	
	private int getNeighborCount(Molecule m, int k){
		
		int[][] ctab = m.getCtab();
		
		return ctab[k].length;
	}
	
	private int getNeighbor(Molecule m, int k, int i){
		
		int[][] ctab = m.getCtab();
		
		return ctab[k][i];
		
	}
	
	public double[] getPartialAtomCharges() {

		// A new array on each call, replacing earlier charges.
		partAtomCharges = new double[mol.getMolecule().getAtomCount()];
		

		Molecule m = mol.getMolecule();
		
		for(int i = 0; i < partAtomCharges.length; i++){
		
			int iType = Tools.getAtomType(i, mol);
			
			partAtomCharges[i] += mol.getFormalCharge(i);
			
			// Each neighbour takes theta times the atom's formal charge from it. Example: q = -1,
			// theta = 0.5, two neighbours: the atom ends at 0 and each neighbour gains -0.5, so
			// the total stays -1.
			for(int j = 0; j < getNeighborCount(m,i); j++){
								
				int k = getNeighbor(m, i, j);
				
				partAtomCharges[i] -= theta[iType]*mol.getFormalCharge(i); 
				
				partAtomCharges[k] += theta[iType]*mol.getFormalCharge(i); 
					
			}
			
		}
		
		
		
		// The increments are only added, so this pass needs the first pass complete but not any
		// atom order.
		for(int i = 0; i < partAtomCharges.length; i++){
			
			double sumOmega = 0.0;
		
			for(int j = 0; j < getNeighborCount(m,i); j++){
						
			
				sumOmega += getOmega(getNeighbor(m, i, j), i);
				
			}

			partAtomCharges[i] += sumOmega;
			
		}
		
		
		return partAtomCharges;
	}	
	
	/**
	 * Replaces the static tables for every instance; malformed numbers throw
	 * NumberFormatException.
	 */
	public static void readParameters(XMLParser xml) {

		bondCharges = new HashMap<String, BondCharge>();
		
		NodeList nl = xml.readParameters("electrostatic-bond-charge-increments");
		
		for (int i = 0; i < nl.getLength(); i++) {
			BondCharge bc = new BondCharge();
			bc.setBT(Integer.parseInt(((Element) nl.item(i)).getAttribute("bt")));
			bc.setIType(Integer.parseInt(((Element) nl.item(i)).getAttribute("i")));
			bc.setJType(Integer.parseInt(((Element) nl.item(i)).getAttribute("j")));
			bc.setCharge(Double.parseDouble(((Element) nl.item(i)).getAttribute("bci")));
			bc.setSource(((Element) nl.item(i)).getAttribute("source"));
			bondCharges.put(bc.getKey(), bc);

		}

		
		//Read partial bond charges
		nl = xml.readParameters("electrostatic-partial-bond-charge");
		partBondCharges = new double[100];
		theta = new double[100];
		primCharges = new double[100];
		
		for (int i = 0; i < nl.getLength(); i++) {

			// A type of 100 or more throws ArrayIndexOutOfBoundsException.
			int type = Integer.parseInt(((Element) nl.item(i))
					.getAttribute("atomtype"));
			partBondCharges[type] = Double.parseDouble(((Element) nl.item(i))
					.getAttribute("pbc"));
			theta[type] = Double.parseDouble(((Element) nl.item(i))
					.getAttribute("theta"));
			primCharges[type] = Double.parseDouble(((Element) nl.item(i))
					.getAttribute("pcharge"));
		}
		
	}

	
	
	
	private BondCharge getBondCharge(int bt, int iType, int jType){
		
		return bondCharges.get(bt + " " + iType + " " + jType); 
		
	}
	

	
	/**
	 * Gives the charge atom i gains across its bond to k. An exact (bondType, kType, iType) entry
	 * is used as is, and the reversed key is negated. Otherwise the charge is pbc[iType] -
	 * pbc[kType]. Example: 0.2 and 0.1 give i +0.1, while k's own pass gives k -0.1, so the sum is
	 * conserved.
	 */
	private double getOmega(int kAtom, int iAtom){
	
		int[] atomIndeces = {kAtom, iAtom};
		int kType = Tools.getAtomType(kAtom, mol);
		int iType = Tools.getAtomType(iAtom, mol);
		int bondType = Tools.getBondType(atomIndeces, mol);
		
		if(getBondCharge(bondType, kType, iType) != null){
			
			return getBondCharge(bondType, kType, iType).getCharge(); 
			
		}
		
		if(getBondCharge(bondType, iType, kType) != null){
			
			return -getBondCharge(bondType, iType, kType).getCharge(); 			
		}
		
		return partBondCharges[iType] - partBondCharges[kType];
		
	}
	
	
	
	/**
	 * Recomputes for this pair alone. For a close pair calcIJ assigns nothing, so e keeps its
	 * previous value.
	 */
	public double getE(int i, int j){
		
		calcIJ(i,j);	
		return e;
		
	}
	

	
	public double getdE(int i, int j){
		
		calcIJ(i,j);
		return de;
	}
	
	private void calcIJ(int i, int j){
		
		// Coordinates are refreshed before distances are taken.
		coord = mol.getIntCoordSystem().getCartesianCoordinates();

		BitSet[] closeAtoms = mol.getIntCoordSystem().getCloseAtoms();
		BitSet[] close14Atoms = mol.getIntCoordSystem().getClose14Atoms();

			
				if (!closeAtoms[i].get(j)) {

					// electrostatic component

					// check if atom pair in 1-4 relation
					if (close14Atoms[i].get(j)) {

						r = getDist(i, j);

						if (r < scaleLimit) {
							
							// Pairs in a 1-4 relation have energy and derivative scaled by 0.75.
							e = 0.75 * function.scaledElectr(r, scaleLimit,
									partAtomCharges[i], partAtomCharges[j]);

							
							de = 0.75 * function
									.scaledElectrDer(r);
							
						} else {
							
							e = 0.75 * function.electr(r, partAtomCharges[i],
									partAtomCharges[j]);

							
							
							de = 0.75 * function
									.electrDer();
							
						}
	
					}

					else {

						r = getDist(i, j);
						
						if (r < scaleLimit) {
							
							e = function.scaledElectr(r, scaleLimit,
									partAtomCharges[i], partAtomCharges[j]);

							
							de = function
									.scaledElectrDer(r);
							
						} else {
							
							e = function.electr(r, partAtomCharges[i],
									partAtomCharges[j]);
							
							
							de = function
									.electrDer();
								
							
						}
						
					}
				}
			}
	
	
	
	
	/**
	 * Sums over each unordered pair once (j > i). Example: 3 atoms give pairs (0,1), (0,2), (1,2)
	 * and a gradient of length 9.
	 */
	protected void calc() {
		

		int maxIndex = mol.getMolecule().getAtomCount();
		
		coord = mol.getIntCoordSystem().getCartesianCoordinates();

		BitSet[] closeAtoms = mol.getIntCoordSystem().getCloseAtoms();
		BitSet[] close14Atoms = mol.getIntCoordSystem().getClose14Atoms();

		energy = 0.0;
		// This local de shadows the field, so calc leaves the values read by getdE unchanged.
		double de = 0.0;

		// The gradient is reallocated only when the atom count changes, but it is zeroed on every
		// call.
		if(gradient == null || gradient.length != 3*maxIndex) gradient = new double[3*maxIndex];
		for(int i = 0; i < gradient.length; i++) gradient[i] = 0.0;

		

			for (int i = 0; i < maxIndex; i++)
				for (int j = i + 1; j < maxIndex; j++) {

					if (!closeAtoms[i].get(j)) {

						// electrostatic component

						// check if atom pair in 1-4 relation
						if (close14Atoms[i].get(j)) {

							r = getDist(i, j);

							if (r < scaleLimit) {
								
								energy += 0.75 * function.scaledElectr(r, scaleLimit,
										partAtomCharges[i], partAtomCharges[j]);

								
								de = 0.75 * function
										.scaledElectrDer(r);
								
							} else {
								
								energy += 0.75 * function.electr(r, partAtomCharges[i],
										partAtomCharges[j]);

								
								de = 0.75 * function
										.electrDer();
								
							}
							
							// Each pair's derivative is passed to addDerivative with both atom
							// indices.
							addDerivative(de, i, j);

						}

						else {

							r = getDist(i, j);
							if (r < scaleLimit) {
								
								energy += function.scaledElectr(r, scaleLimit,
										partAtomCharges[i], partAtomCharges[j]);

								
								de = function
										.scaledElectrDer(r);
								
							} else {
								
								energy += function.electr(r, partAtomCharges[i],
										partAtomCharges[j]);
								
								
								de = function
										.electrDer();
									
								
							}
							
							addDerivative(de, i, j);
							
						}
					}
				}

	}
	
	


	public int getType(){
		return MMFF94.COULOMB;
	}
	
}
