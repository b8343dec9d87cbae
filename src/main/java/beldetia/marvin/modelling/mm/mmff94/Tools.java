package beldetia.marvin.modelling.mm.mmff94;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.Arrays;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The MMFF94 classes of atoms, bonds, angles, stretch-bends and torsions of an MMFFMolecule.
 */
public final class Tools {

    private static final Map<MMFFMolecule, int[][]> RINGS = new WeakHashMap<>();
    private static final Map<MMFFMolecule, int[]> KEKULE = new WeakHashMap<>();

    private Tools() {
    }

    public static int getAtomType(int atom, MMFFMolecule mol) {
        return mol.getAtomTypes()[atom];
    }

    /**
     * Returns the MMFF94 bond class: 1 for a non-aromatic single bond between two atoms whose
     * types both allow it (sbmb) or are both aromatic, else 0. An aromatic bond between atoms of
     * types that MMFF94 does not take as aromatic counts by its Kekulé order.
     */
    public static int getBondType(int[] pair, MMFFMolecule mol) {
        AtomTypeProp p = MMFF94.getParameters().getAtomTypeProp();
        int ti = getAtomType(pair[0], mol), tj = getAtomType(pair[1], mol);
        return getBondOrder(pair, mol) == 1 && (p.isSbmb(ti) && p.isSbmb(tj) || p.isAromatic(ti) && p.isAromatic(tj)) ? 1 : 0;
    }

    /**
     * Returns the bond order as MMFF94 takes it: an aromatic bond counts by its Kekulé order, unless
     * both atoms are of aromatic types (4, aromatic) or its ring is one that MMFF94 takes as aromatic (0).
     */
    private static int getBondOrder(int[] pair, MMFFMolecule mol) {
        MolAtom a = mol.getMolecule().getAtom(pair[0]);
        MolBond b = a.getBondTo(mol.getMolecule().getAtom(pair[1]));
        AtomTypeProp p = MMFF94.getParameters().getAtomTypeProp();
        int ti = getAtomType(pair[0], mol), tj = getAtomType(pair[1], mol);
        int order = b == null ? 0 : b.getType();
        if (order == MolBond.AROMATIC && !(p.isAromatic(ti) && p.isAromatic(tj))) {
            synchronized (KEKULE) {
                order = KEKULE.computeIfAbsent(mol, Tools::kekuleOrders)[mol.getMolecule().indexOf(b)];
            }
            // no single bond in a ring that MMFF94 takes as aromatic (an aromatic atom, all its atoms aromatic or sbmb)
            int[] ring = getRing(pair, mol);
            if (Arrays.stream(ring).anyMatch(x -> p.isAromatic(getAtomType(x, mol)))
                    && Arrays.stream(ring).allMatch(x -> p.isAromatic(getAtomType(x, mol)) || p.isSbmb(getAtomType(x, mol)))) {
                order = 0;
            }
        }
        return order;
    }

    private static int[] kekuleOrders(MMFFMolecule mol) {
        Molecule m = mol.getMolecule().cloneMolecule();
        m.dearomatize();
        return Arrays.stream(m.getBondArray()).mapToInt(MolBond::getType).toArray();
    }

    /**
     * Returns the MMFF94 angle type: the sum of the two bond classes (0-2), or for an angle in a
     * three-membered ring 3, 5, 6 and in a four-membered ring 4, 7, 8 by that sum.
     */
    public static int getAngleType(int[] atoms, MMFFMolecule mol) {
        int sum = getBondType(new int[] {atoms[0], atoms[1]}, mol) + getBondType(new int[] {atoms[1], atoms[2]}, mol);
        switch (getRing(atoms, mol).length) {
            case 3:
                return sum == 0 ? 3 : sum + 4;
            case 4:
                return sum == 0 ? 4 : sum + 6;
            default:
                return sum;
        }
    }

    /** Returns the MMFF94 stretch-bend type (0-11) of the angle i-j-k in that atom order. */
    public static int getStretchBendType(int[] atoms, MMFFMolecule mol) {
        boolean ij = getBondType(new int[] {atoms[0], atoms[1]}, mol) == 1;
        switch (getAngleType(atoms, mol)) {
            case 1:
                return ij ? 1 : 2;
            case 2:
                return 3;
            case 3:
                return 5;
            case 4:
                return 4;
            case 5:
                return ij ? 6 : 7;
            case 6:
                return 8;
            case 7:
                return ij ? 9 : 10;
            case 8:
                return 11;
            default:
                return 0;
        }
    }

    /**
     * Returns the MMFF94 torsion type: 4 in a four-membered ring, 5 in a five-membered ring with
     * an sp3 atom, else 1 if the central bond is of class 1, 2 if it is a single bond and an outer one
     * is of class 1, else 0.
     */
    public static int getTorsionType(int[] atoms, MMFFMolecule mol) {
        int[] ring = getRing(atoms, mol);
        if (ring.length == 4) {
            return 4;
        }
        if (ring.length == 5) {
            for (int a : ring) {
                if (MMFF94.getParameters().getAtomTypeProp().getCrd(getAtomType(a, mol)) == 4) {
                    return 5;
                }
            }
        }
        if (getBondType(new int[] {atoms[1], atoms[2]}, mol) == 1) {
            return 1;
        }
        return getBondOrder(new int[] {atoms[1], atoms[2]}, mol) == 1 && (getBondType(new int[] {atoms[0], atoms[1]}, mol) == 1
                || getBondType(new int[] {atoms[2], atoms[3]}, mol) == 1) ? 2 : 0;
    }

    /** Returns the smallest ring (SSSR) holding all the atoms, or an empty array. */
    public static int[] getRing(int[] atoms, MMFFMolecule mol) {
        int[][] rings;
        synchronized (RINGS) {
            rings = RINGS.computeIfAbsent(mol, m -> m.getMolecule().getCSSR());
        }
        return getSmallestRing(rings, atoms);
    }

    /** Returns the smallest of the rings that holds all the atoms, or an empty array. */
    public static int[] getSmallestRing(int[][] rings, int... atoms) {
        int[] best = new int[0];
        for (int[] r : rings) {
            if ((best.length == 0 || r.length < best.length)
                    && Arrays.stream(atoms).allMatch(a -> Arrays.stream(r).anyMatch(x -> x == a))) {
                best = r;
            }
        }
        return best;
    }
}
