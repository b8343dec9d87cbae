package beldetia.core.calculations.stereo;

import beldetia.struc.CIPStereoDescriptorIface;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.StereoActivePart;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.List;
import java.util.stream.IntStream;

/**
 * Finds the stereo elements of a molecule graph by graph invariants. No R/S or E/Z labels are
 * computed, only the type and the stereo active atoms of each element.
 */
public class CIPStereoRecognizer {

	/**
	 * Returns the tetrahedral centres, the cis/trans double bonds and ring pairs, and the allenes.
	 */
	public static Collection<CIPStereoDescriptorIface> calculateCIPStereoDescriptors(MoleculeGraph molecule) {
		int atomCount = molecule.getAtomCount();
		int[] grinv = new int[atomCount];
		molecule.getGrinv(grinv, 3);
		int[][] ctab = molecule.getCtab();
		List<CIPStereoDescriptorIface> result = new ArrayList<CIPStereoDescriptorIface>();
		List<Integer> ringCandidates = new ArrayList<Integer>();
		for (int i = 0; i < atomCount; i++) {
			MolAtom atom = molecule.getAtom(i);
			int[] ligands = singleBondLigandInvariants(atom, ctab[i], grinv);
			if (ligands != null && distinctCount(ligands) == 4) {
				result.add(new Descriptor(CIPStereoDescriptorIface.CIPType.TETRAHEDRAL, i));
			} else if (ligands != null && distinctCount(ligands) == 3 && molecule.isAtomInRing(i)
					&& hasEqualRingLigands(i, ligands, ctab)) {
				// one side of a ring cis/trans pair (e.g. 1,4-dimethylcyclohexane)
				ringCandidates.add(i);
			}
			// allene centre: two double bonds, the ends carry the axis
			if (ctab[i].length == 2 && atom.getBond(0).getType() == 2 && atom.getBond(1).getType() == 2
					&& twoDistinctLigands(molecule, ctab, grinv, ctab[i][0], i)
					&& twoDistinctLigands(molecule, ctab, grinv, ctab[i][1], i)) {
				result.add(new Descriptor(CIPStereoDescriptorIface.CIPType.AXIAL, ctab[i][0], ctab[i][1]));
			}
		}
		for (int b = 0; b < molecule.getBondCount(); b++) {
			MolBond bond = molecule.getBond(b);
			int a1 = molecule.indexOf(bond.getAtom1());
			int a2 = molecule.indexOf(bond.getAtom2());
			if (bond.getType() == 2 && twoDistinctLigands(molecule, ctab, grinv, a1, a2)
					&& twoDistinctLigands(molecule, ctab, grinv, a2, a1)) {
				result.add(new Descriptor(CIPStereoDescriptorIface.CIPType.CISTRANS, a1, a2));
			}
		}
		// ring candidates pair up within their ring system
		int[] ringSystem = new int[atomCount];
		for (int k = 0; k < ringCandidates.size(); k++) {
			int a = ringCandidates.get(k);
			if (ringSystem[a] == 0) {
				markRingSystem(a, k + 1, ctab, ringSystem);
			}
			for (int l = k + 1; l < ringCandidates.size(); l++) {
				int c = ringCandidates.get(l);
				if (ringSystem[c] == ringSystem[a]) {
					result.add(new Descriptor(CIPStereoDescriptorIface.CIPType.CISTRANS, a, c));
					break;
				}
			}
		}
		return result;
	}

	/**
	 * The invariants of the 4 ligands of an sp3 atom (-1 for an implicit H), or null if the atom
	 * has a multiple bond, not 4 ligands or more than one implicit H.
	 */
	private static int[] singleBondLigandInvariants(MolAtom atom, int[] neighbours, int[] grinv) {
		int h = atom.getImplicitHcount();
		if (h > 1 || neighbours.length + h != 4) {
			return null;
		}
		int[] ligands = {-1, -1, -1, -1};
		for (int b = 0; b < neighbours.length; b++) {
			if (atom.getBond(b).getType() != 1) {
				return null;
			}
			ligands[b] = grinv[neighbours[b]];
		}
		return ligands;
	}

	/**
	 * True if the two equal ligand invariants belong to neighbours joined by ring bonds.
	 */
	private static boolean hasEqualRingLigands(int atom, int[] ligands, int[][] ctab) {
		for (int i = 0; i < ctab[atom].length; i++) {
			for (int j = i + 1; j < ctab[atom].length; j++) {
				if (ligands[i] == ligands[j]) {
					return isRingBond(atom, ctab[atom][i], ctab) && isRingBond(atom, ctab[atom][j], ctab);
				}
			}
		}
		return false;
	}

	/**
	 * True if the atom has exactly two ligands besides the partner (an implicit H counts) and
	 * they differ.
	 */
	private static boolean twoDistinctLigands(MoleculeGraph molecule, int[][] ctab, int[] grinv, int atom, int partner) {
		int h = molecule.getAtom(atom).getImplicitHcount();
		if (ctab[atom].length - 1 + h != 2 || h > 1) {
			return false;
		}
		int[] ligands = {-1, -1};
		int n = 0;
		for (int neighbour : ctab[atom]) {
			if (neighbour != partner) {
				ligands[n++] = grinv[neighbour];
			}
		}
		return ligands[0] != ligands[1];
	}

	/**
	 * True if the bond a-b lies in a ring, i.e. b can be reached from a without it.
	 */
	private static boolean isRingBond(int a, int b, int[][] ctab) {
		BitSet seen = new BitSet();
		ArrayDeque<Integer> queue = new ArrayDeque<Integer>();
		seen.set(a);
		for (int n : ctab[a]) {
			if (n != b) {
				seen.set(n);
				queue.add(n);
			}
		}
		while (!queue.isEmpty()) {
			int current = queue.poll();
			for (int n : ctab[current]) {
				if (n == b) {
					return true;
				}
				if (!seen.get(n)) {
					seen.set(n);
					queue.add(n);
				}
			}
		}
		return false;
	}

	/**
	 * Marks the atoms reached from start through ring bonds with the given id.
	 */
	private static void markRingSystem(int start, int id, int[][] ctab, int[] ringSystem) {
		ArrayDeque<Integer> queue = new ArrayDeque<Integer>();
		ringSystem[start] = id;
		queue.add(start);
		while (!queue.isEmpty()) {
			int current = queue.poll();
			for (int n : ctab[current]) {
				if (ringSystem[n] == 0 && isRingBond(current, n, ctab)) {
					ringSystem[n] = id;
					queue.add(n);
				}
			}
		}
	}

	private static int distinctCount(int[] values) {
		return (int) IntStream.of(values).distinct().count();
	}

	private static class Descriptor implements CIPStereoDescriptorIface {
		private final CIPType type;
		private final StereoActivePart[] parts;

		Descriptor(CIPType type, int... atoms) {
			this.type = type;
			parts = new StereoActivePart[atoms.length];
			for (int i = 0; i < atoms.length; i++) {
				int atom = atoms[i];
				parts[i] = () -> atom;
			}
		}

		@Override
		public CIPType getType() {
			return type;
		}

		@Override
		public StereoActivePart[] getStereoActiveParts() {
			return parts;
		}
	}
}
