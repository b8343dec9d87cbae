package beldetia.marvin.modelling.linalg.internals;

import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

/**
 * The internal coordinates of a molecule built from its connectivity: all bonds, bond angles,
 * torsions and the three out-of-plane angles of each atom with three neighbours. The values follow
 * one live Cartesian coordinate array.
 */
public class InternalCoordinateSystem {

    private final List<InternalCoordinate> coords = new ArrayList<>();
    private double[] crd = new double[0];
    private BitSet[] close;
    private BitSet[] close14;
    private boolean cosAngleEnabled;
    private double linearBondAngleLimit = Math.PI;

    /** Angles are computed through their cosine in any case; the flag is kept for callers. */
    public void setCosAngleEnabled(boolean cosAngleEnabled) {
        this.cosAngleEnabled = cosAngleEnabled;
    }

    /** Builds the coordinates of the molecule from its bonds and atom positions. */
    public void setM(Molecule m) {
        int n = m.getAtomCount();
        crd = new double[3 * n];
        for (int i = 0; i < n; i++) {
            crd[3 * i] = m.getAtom(i).getX();
            crd[3 * i + 1] = m.getAtom(i).getY();
            crd[3 * i + 2] = m.getAtom(i).getZ();
        }
        int[][] ctab = m.getCtab();
        coords.clear();
        close = new BitSet[n];
        close14 = new BitSet[n];
        for (int i = 0; i < n; i++) {
            close[i] = new BitSet(n);
            close14[i] = new BitSet(n);
            close[i].set(i);
        }
        for (int j = 0; j < n; j++) {
            for (int a = 0; a < ctab[j].length; a++) {
                int i = ctab[j][a];
                close[i].set(j);
                if (i < j) {
                    coords.add(new InternalCoordinate(1, new int[] {i, j}, this));
                }
                for (int b = a + 1; b < ctab[j].length; b++) {
                    int k = ctab[j][b];
                    close[i].set(k);
                    close[k].set(i);
                    coords.add(new InternalCoordinate(2, new int[] {i, j, k}, this));
                }
            }
        }
        for (int j = 0; j < n; j++) {
            for (int k : ctab[j]) {
                if (k < j) {
                    continue;
                }
                for (int i : ctab[j]) {
                    for (int l : ctab[k]) {
                        if (i != k && l != j && i != l) {
                            coords.add(new InternalCoordinate(3, new int[] {i, j, k, l}, this));
                            close14[i].set(l);
                            close14[l].set(i);
                        }
                    }
                }
            }
        }
        for (int j = 0; j < n; j++) {
            int[] nb = ctab[j];
            if (nb.length == 3) {
                for (int l = 0; l < 3; l++) {
                    coords.add(new InternalCoordinate(4, new int[] {nb[(l + 1) % 3], j, nb[(l + 2) % 3], nb[l]}, this));
                }
            }
        }
        for (int i = 0; i < n; i++) {
            close14[i].andNot(close[i]);
        }
        setLinearBondAngleLimit(linearBondAngleLimit);
    }

    /** Angles larger than the limit (radians) become coordinates of type 6, the others type 2. */
    public void setLinearBondAngleLimit(double limit) {
        linearBondAngleLimit = limit;
        for (InternalCoordinate ic : coords) {
            if (ic.getType() == 2 || ic.getType() == 6) {
                ic.setType(ic.getValue() > limit ? 6 : 2);
            }
        }
    }

    public InternalCoordinate[] getInternalCoordinates() {
        return coords.toArray(new InternalCoordinate[0]);
    }

    public void removeInternalCoordinate(InternalCoordinate ic) {
        coords.remove(ic);
    }

    public InternalCoordinate[] getInternalsForType(int type) {
        return coords.stream().filter(c -> c.getType() == type).toArray(InternalCoordinate[]::new);
    }

    /** Returns the live coordinate array (x, y, z per atom). */
    public double[] getCartesianCoordinates() {
        return crd;
    }

    /** Copies the coordinates into the live array. */
    public void setCartesianCoordinates(double[] c) {
        System.arraycopy(c, 0, crd, 0, crd.length);
    }

    /** For each atom, the atoms at most two bonds away (and itself). */
    public BitSet[] getCloseAtoms() {
        return close;
    }

    /** For each atom, the atoms three bonds away that are not closer. */
    public BitSet[] getClose14Atoms() {
        return close14;
    }
}
