/*
 * Collects atom indices of a MoleculeGraph that may carry stereo information. The CIP descriptors
 * are reduced to a sorted, duplicate-free index array, which can then be filtered by local parity.
 * A separate search looks at atoms with three or four single bonds that are not listed as stereo
 * centers but have two ligands with equal graph invariants. It keeps such an atom when a
 * breadth-first walk starting at one of those ligands reaches an atom from the active atom
 * detection.
 */
package beldetia.core.calculations.stereo;

import beldetia.common.util.IntVector;
import beldetia.struc.CIPStereoDescriptorIface;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.StereoActivePart;

import java.util.BitSet;
import java.util.Collection;
import java.util.EnumSet;

public class StereoUtil {

	/**
	 * atom centered stereo atoms
	 */
	public static int [] getPossibleAtomCenteredStereoAtoms(MoleculeGraph molecule) {
		// A BitSet merges atoms named by several descriptors into one entry and later yields them
		// in ascending order.
		BitSet atomSet = new BitSet();
		Collection<CIPStereoDescriptorIface> descriptors = CIPStereoRecognizer.calculateCIPStereoDescriptors(molecule);
		for (CIPStereoDescriptorIface desc:descriptors) {
			// Axial and tetrahedral descriptors add every stereo active atom of every part, with
			// no further checks.
			if (EnumSet.of(CIPStereoDescriptorIface.CIPType.AXIAL, CIPStereoDescriptorIface.CIPType.TETRAHEDRAL).contains(desc.getType()) ) {
				StereoActivePart [] sap = desc.getStereoActiveParts();
				for (int i =0; i < sap.length; i++) {
					atomSet.set(sap[i].getStereoActiveAtom());
				}
			}
			else if (desc.getType().equals(CIPStereoDescriptorIface.CIPType.CISTRANS)) {
				// The code reads sap[0] and sap[1], so a cis/trans descriptor with fewer than two
				// parts would throw ArrayIndexOutOfBoundsException.
				StereoActivePart [] sap = desc.getStereoActiveParts();				
				int index1 = sap[0].getStereoActiveAtom();
				int index2 = sap[1].getStereoActiveAtom();
				
				// only cis/trans parts with both atoms in rings count
				if (!(molecule.isAtomInRing(index1) && molecule.isAtomInRing(index2))) {
					continue;
				}
				
				// A pair joined directly by a bond of any type other than 1 is dropped; when there
				// is no direct bond (null) or a type 1 bond, both atoms are added.
				MolBond bond = molecule.getAtom(index1).getBondTo(molecule.getAtom(index2));
				if (bond != null && bond.getType() != 1) {
					continue;
				}
				
				atomSet.set(index1);
				atomSet.set(index2);
			}
		}
		return toIntArray(atomSet);
	}
	
	private static int[] toIntArray(BitSet bs) {
        // The array is sized by cardinality and filled by walking set bits, so indices come out
        // ascending; an empty set gives an empty array.
        int[] result = new int[bs.cardinality()];
        int index = 0;
        for (int i = bs.nextSetBit(0); i >= 0; i = bs.nextSetBit(i + 1)) {
            result[index] = i;
            index++;
        }
        return result;
    }
	
	/**
	 * Return with stereo active atoms whose local parity is 0 or 3.
	 */
	public static int [] getPossibleAtomCenteredStereoAtomsWithNoParity(MoleculeGraph molecule) {
		IntVector result = new IntVector();		
		int [] active = getPossibleAtomCenteredStereoAtoms(molecule);
		// Local parity 0 or 3 keeps the atom and any other value drops it; the order of the input
		// array is preserved.
		int parity = 3;
		for (int i = 0; i < active.length; i++) {
			int par = molecule.getLocalParity(active[i]);			
			if (par ==0 || par == parity) {
				result.add(active[i]);
			}
		}
		return result.toArray();
	}
	
	/**
	 * Returns with hidden stereo centers in molecule, i.e:
	 * atoms that are not defined as stereo, but has a stereo center substituen.
	 * Only atoms with single bonds are handled.
	 */
	static IntVector getHiddenStereoCenters(MoleculeGraph molecule, IntVector stereoCenters) {		
		// Only the first BitSet returned by the active atom detection is used, and it is the
		// target set for the ligand search below.
		BitSet activeAtoms = ActiveAtomDetection.getActiveAtoms(molecule)[0];
		IntVector possiblesrCenters = new IntVector();
		int atomCount = molecule.getAtomCount();
		// Graph invariants are computed once for all atoms (with 3 passed to getGrinv), then
		// compared between the ligands of each candidate.
		int [] graphInvariants = new int [atomCount];								
		int [][] ctab = molecule.getCtab();
		// Shared by all candidates; entries left over from a previous atom are overwritten before
		// they are read, and slot 3 is reset inside the loop.
		int [] ligandGrinvs = new int[4];
		
		//computing graph inv
		molecule.getGrinv(graphInvariants, 3);
		for (int i = 0 ; i < atomCount; i++) {
			boolean skip = false;		
			MolAtom atom = molecule.getAtom(i);
			int bondCount = atom.getBondCount();
			// Candidates have three or four bonds and are not already in stereoCenters.
			if (bondCount >= 3 && bondCount <= 4 && !stereoCenters.contains(i)) {
				ligandGrinvs[3] = -1; //switch for H
				for (int b = 0; b < atom.getBondCount(); b++) {
					// Any bond whose type is not 1 rejects the atom; the early break leaves
					// ligandGrinvs partly filled, and skip keeps that partial array from being
					// read.
					if (atom.getBond(b).getType() != 1) {
						skip=true;
						break;
					}
					ligandGrinvs[b] = graphInvariants[ctab[i][b]];
				}
				if (!skip && ActiveAtomDetection.threeDifferent(ligandGrinvs)) {
					// The ligand chosen is the one at the lowest slot whose invariant repeats
					// later. For example, invariants {5,7,5,-1} give slot 0, so the walk starts at
					// ctab[i][0].
					int ligandIndex = ctab[i][getIndexOfNonUniqeGrinv(ligandGrinvs)];
					if (hasStereoCenterFrom(i, ligandIndex, activeAtoms, ctab)) {						
						possiblesrCenters.add(i);
					}
				}
			}
		}
		return possiblesrCenters;
	}
	
	
		/**
		 * Returns with true if there is a stereo center from the starting point.
		 */
	private static boolean hasStereoCenterFrom(int center, int ligandIndex, BitSet stereoCenters,int [] [] ctab) {		
			// Breadth-first search: remove(0) takes the oldest entry, so toCheck acts as a FIFO
			// queue. Putting center in checked first stops the walk from crossing back through it,
			// so only the side reached through ligandIndex is searched, including ligandIndex
			// itself.
			IntVector toCheck = new IntVector();
			IntVector checked = new IntVector();		
			checked.add(center);
			toCheck.add(ligandIndex);
			while (!toCheck.isEmpty()) {
					int current = toCheck.remove(0);
					if (stereoCenters.get(current)) {
						return true;
					}
					for (int i = 0 ; i < ctab[current].length; i++) {
						// Neighbors that are already checked or already queued are not added
						// again, which lets the loop end on ring systems.
						if (!checked.contains(ctab[current][i]) && !toCheck.contains(ctab[current][i])) {
							toCheck.add(ctab[current][i]);
						}
					}
					checked.add(current);
				}				
				return false;
	}
	
	private static int getIndexOfNonUniqeGrinv(int[] graphInvariants) {
		// Compares each pair of slots once and returns the first slot that has a later duplicate,
		// or -1 when all values differ.
		for (int i = 0; i < graphInvariants.length; i++) {
			int v1 = graphInvariants[i];
			for (int j = i+1; j < graphInvariants.length; j++) {								
				if (v1 == graphInvariants[j])
					return i;
			}
		}
		return -1;
	}	
	
}
