package beldetia.marvin.util;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.Arrays;

/**
 * Coordinate helpers.
 */
public final class CleanUtil {

    private CleanUtil() {
    }

    /**
     * Places the fragments of the molecule side by side along x, in the order of their first
     * atoms, one bond length (1.5) apart, each keeping its own layout and lowest y.
     */
    public static void arrangeComponents(Molecule mol) {
        int[] frag = mol.getFragIds();
        int count = mol.getFragCount(0);
        double[] minX = new double[count], maxX = new double[count], minY = new double[count];
        Arrays.fill(minX, Double.MAX_VALUE);
        Arrays.fill(maxX, -Double.MAX_VALUE);
        Arrays.fill(minY, Double.MAX_VALUE);
        for (int i = 0; i < frag.length; i++) {
            MolAtom a = mol.getAtom(i);
            minX[frag[i]] = Math.min(minX[frag[i]], a.getX());
            maxX[frag[i]] = Math.max(maxX[frag[i]], a.getX());
            minY[frag[i]] = Math.min(minY[frag[i]], a.getY());
        }
        double[] shift = new double[count];
        double x = 0;
        for (int f = 0; f < count; f++) {
            shift[f] = x - minX[f];
            x += maxX[f] - minX[f] + 1.5;
        }
        for (int i = 0; i < frag.length; i++) {
            MolAtom a = mol.getAtom(i);
            a.setXYZ(a.getX() + shift[frag[i]], a.getY() - minY[frag[i]], a.getZ());
        }
    }
}
