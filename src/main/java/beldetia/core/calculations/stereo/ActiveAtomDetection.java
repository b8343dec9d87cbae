package beldetia.core.calculations.stereo;

import beldetia.struc.CIPStereoDescriptorIface;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.StereoActivePart;

import java.util.BitSet;
import java.util.stream.IntStream;

/**
 * Detection of stereo active atoms.
 */
public class ActiveAtomDetection {

	/**
	 * Returns the stereo active atoms of the molecule in the first element: every atom of its
	 * stereo descriptors.
	 */
	public static BitSet[] getActiveAtoms(MoleculeGraph molecule) {
		BitSet active = new BitSet();
		for (CIPStereoDescriptorIface desc : CIPStereoRecognizer.calculateCIPStereoDescriptors(molecule)) {
			for (StereoActivePart part : desc.getStereoActiveParts()) {
				active.set(part.getStereoActiveAtom());
			}
		}
		return new BitSet[] {active};
	}

	/**
	 * True if exactly three different values occur among the ligand invariants (-1 stands for an
	 * implicit H).
	 */
	public static boolean threeDifferent(int[] fourInvariants) {
		return IntStream.of(fourInvariants).distinct().count() == 3;
	}
}
