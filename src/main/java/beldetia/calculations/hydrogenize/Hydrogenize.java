package beldetia.calculations.hydrogenize;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/**
 * Turns implicit hydrogens into explicit atoms and back.
 */
public final class Hydrogenize {

    private Hydrogenize() {
    }

    /** Adds the implicit hydrogens of all atoms as explicit atoms. */
    public static void addHAtoms(Molecule m) {
        addHAtoms(m, m.getAtomArray());
    }

    /**
     * Adds the implicit hydrogens of the given atoms as explicit atoms, placed one bond length
     * away from their atom, opposite its other ligands.
     */
    public static void addHAtoms(Molecule m, MolAtom[] atoms) {
        for (MolAtom a : atoms) {
            int n = a.getImplicitHcount();
            double dx = 0, dy = 0, dz = 0;
            for (int b = 0; b < a.getBondCount(); b++) {
                MolAtom o = a.getBond(b).getOtherAtom(a);
                dx += a.getX() - o.getX();
                dy += a.getY() - o.getY();
                dz += a.getZ() - o.getZ();
            }
            for (int k = 0; k < n; k++) {
                double angle = 2 * Math.PI * k / n;
                double hx = dx + Math.cos(angle), hy = dy + Math.sin(angle), hz = dz + (m.getDim() == 3 ? 0.5 : 0);
                double len = Math.sqrt(hx * hx + hy * hy + hz * hz);
                MolAtom h = new MolAtom(1, a.getX() + hx / len, a.getY() + hy / len,
                        m.getDim() == 3 ? a.getZ() + hz / len : 0);
                a.setImplicitHcount(a.getImplicitHcount() - 1);
                m.add(h);
                m.add(new MolBond(a, h));
            }
        }
    }

    /** Removes the explicit hydrogen atoms with one bond, adding them to the implicit count. */
    public static void removeHAtoms(Molecule m) {
        for (MolAtom a : m.getAtomArray()) {
            if (a.getAtno() == 1 && a.getBondCount() == 1 && a.getCharge() == 0
                    && a.getBond(0).getOtherAtom(a).getAtno() != 1) {
                MolAtom o = a.getBond(0).getOtherAtom(a);
                o.setImplicitHcount(o.getImplicitHcount() + 1);
                for (int b = 0; o.getParity() != 0 && b < o.getBondCount(); b++) { // the implicit H counts last
                    o.setParity(m.indexOf(o.getBond(b).getOtherAtom(o)) > m.indexOf(a) ? 3 - o.getParity() : o.getParity());
                }
                m.removeAtom(a);
            }
        }
    }
}
