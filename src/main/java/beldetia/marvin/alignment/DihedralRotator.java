package beldetia.marvin.alignment;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns the part of a molecule on one side of a bond about that bond (3D coordinates).
 */
public class DihedralRotator {

    private final Molecule molecule;

    public DihedralRotator(Molecule molecule) {
        this.molecule = molecule;
    }

    /**
     * Turns the atoms on the c side of the bond b-c about the axis b to c, so that the dihedral
     * a-b-c-d grows by the angle. In a ring the c side holds the whole ring, so ring bonds must not
     * be given.
     * @param rad the angle in radians
     */
    public void rotateBy(double rad, int a, int b, int c, int d) {
        final MolAtom ab = molecule.getAtom(b);
        final MolAtom ac = molecule.getAtom(c);
        final List<MolAtom> side = new ArrayList<>();
        side.add(ac);
        for (int k = 0; k < side.size(); k++) {
            for (MolAtom l : side.get(k).getLigands()) {
                if (l != ab && !side.contains(l)) {
                    side.add(l);
                }
            }
        }
        double ux = ac.getX() - ab.getX(), uy = ac.getY() - ab.getY(), uz = ac.getZ() - ab.getZ();
        final double len = Math.sqrt(ux * ux + uy * uy + uz * uz);
        ux /= len;
        uy /= len;
        uz /= len;
        final double cos = Math.cos(rad), sin = Math.sin(rad);
        for (MolAtom m : side) {
            final double px = m.getX() - ab.getX(), py = m.getY() - ab.getY(), pz = m.getZ() - ab.getZ();
            final double dot = ux * px + uy * py + uz * pz;
            // Rodrigues: p cos + (u x p) sin + u (u.p)(1 - cos)
            m.setXYZ(ab.getX() + px * cos + (uy * pz - uz * py) * sin + ux * dot * (1 - cos),
                    ab.getY() + py * cos + (uz * px - ux * pz) * sin + uy * dot * (1 - cos),
                    ab.getZ() + pz * cos + (ux * py - uy * px) * sin + uz * dot * (1 - cos));
        }
    }
}
