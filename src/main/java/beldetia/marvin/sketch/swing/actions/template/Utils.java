/*
 * Value-style equality tests for atoms and bonds, used to decide whether an action's template atom
 * matches the editor's current one. Atoms compare by charge, atomic number, radical and alias
 * string. Atoms with number 0 are also compared on valence and query properties.
 */
package beldetia.marvin.sketch.swing.actions.template;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;

import java.util.Set;

class Utils {
	private Utils(){}

	public static boolean equals(MolAtom atom1, MolAtom atom2) {
		// Identical references, including two nulls, are equal. The property check runs only when
		// atom1 has number 0, and since the numbers must match, atom2 does too.
		return atom1 == atom2 || (
				atom1 != null
				&& atom2 != null
				&& atom1.getCharge() == atom2.getCharge()
				&& atom1.getAtno() == atom2.getAtno()
				&& atom1.getRadical() == atom2.getRadical()
				&& equals(atom1.getAliasstr(), atom2.getAliasstr())
				&& (!isEmptyAtom(atom1) || isProperitesEqual(atom1, atom2)));
	}

	private static boolean isProperitesEqual(MolAtom atom1, MolAtom atom2) {
		return isValanceEquals(atom1, atom2)
					&& isQueryPropertiesEquals(atom1, atom2);
	}

	protected static boolean isQueryPropertiesEquals(MolAtom atom1, MolAtom atom2) {
		Set<String> names1 = atom1.getQPropNameSet();
		Set<String> names2 = atom2.getQPropNameSet();

		// Two null sets count as equal. If only one is null, equals(names1, names2) decides: it
		// returns false when names1 is null and otherwise delegates to Set.equals.
		if (names1 == null && names2 == null) {
			return true;
		}

		return equals(names1, names2)
				&& propertiesEquals(names1, atom1, atom2);
	}

	protected static boolean isValanceEquals(MolAtom atom1, MolAtom atom2) {
		return atom1.getValenceProp() == atom2.getValenceProp();
	}

	private static boolean propertiesEquals(Set<String> names, MolAtom atom1, MolAtom atom2) {
		// The name sets are already known to be equal here, so iterating atom1's names covers both
		// atoms.
		for (String name : names) {
			if (!equals(atom1.getQProp(name), atom2.getQProp(name))) {
				return false;
			}
		}
		return true;
	}

	private static boolean equals(Object o1, Object o2) {
		return o1 == o2 || (o1 != null && o1.equals(o2));
	}

	private static boolean isEmptyAtom(MolAtom atom) {
		return atom.getAtno() == 0;
	}

	public static boolean equals(MolBond bond1, MolBond bond2) {
		// Flags must match exactly, while the endpoints may match in either order, so a bond A-B
		// equals B-A.
		return bond1.getFlags() == bond2.getFlags()
				&& (equals(bond1.getAtom1(), bond2.getAtom1()) && equals(bond1.getAtom2(), bond2.getAtom2())
						|| equals(bond1.getAtom2(), bond2.getAtom1()) && equals(bond1.getAtom1(), bond2.getAtom2()));
	}
}
