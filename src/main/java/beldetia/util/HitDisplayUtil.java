package beldetia.util;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/**
 * Marks the hit of a query in a target by the atom and bond sets of {@link HitDisplayTool}.
 */
public final class HitDisplayUtil {

    private HitDisplayUtil() {
    }

    /**
     * Puts the hit atoms of the target in set HIT_ATOM_SET, the others in NON_HIT_ATOM_SET; a bond
     * whose ends are hit by two bonded query atoms in HIT_BOND_SET, the others in NON_HIT_BOND_SET.
     * Does nothing when coloring is off.
     * @param hit for each query atom the target atom index, negative if none
     */
    public static void color(Molecule query, Molecule target, int[] hit, HitColoringAndAlignmentOptions options) {
        if (!options.isColoringEnabled()) {
            return;
        }
        MolAtom[] queryAtom = new MolAtom[target.getAtomCount()];
        for (int i = 0; i < hit.length && i < query.getAtomCount(); i++) {
            if (hit[i] >= 0) {
                queryAtom[hit[i]] = query.getAtom(i);
            }
        }
        for (int i = 0; i < target.getAtomCount(); i++) {
            target.getAtom(i).setSetSeq(queryAtom[i] != null ? HitDisplayTool.HIT_ATOM_SET : HitDisplayTool.NON_HIT_ATOM_SET);
        }
        for (MolBond b : target.getBondArray()) {
            MolAtom q1 = queryAtom[target.indexOf(b.getAtom1())];
            MolAtom q2 = queryAtom[target.indexOf(b.getAtom2())];
            boolean hitBond = q1 != null && q2 != null && q1.getBondTo(q2) != null;
            b.setSetSeq(hitBond ? HitDisplayTool.HIT_BOND_SET : HitDisplayTool.NON_HIT_BOND_SET);
        }
    }
}
