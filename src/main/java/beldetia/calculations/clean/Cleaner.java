package beldetia.calculations.clean;

import beldetia.formats.CDKConverter;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.layout.StructureDiagramGenerator;
import org.openscience.cdk.modeling.builder3d.ModelBuilder3D;
import org.openscience.cdk.silent.SilentChemObjectBuilder;

/**
 * Computes 2D or 3D coordinates of a molecule.
 */
public final class Cleaner {

    private Cleaner() {
    }

    /**
     * Gives the molecule new coordinates in the dimension asked for.
     * @param dim 2 or 3
     * @param opts unused
     * @return true on success; the molecule is unchanged otherwise
     */
    public static boolean clean(Molecule m, int dim, String opts) {
        IAtomContainer ac = CDKConverter.toCDK(m);
        try {
            if (dim == 3) {
                ac = ModelBuilder3D.getInstance(SilentChemObjectBuilder.getInstance()).generate3DCoordinates(ac, false);
            } else {
                StructureDiagramGenerator sdg = new StructureDiagramGenerator();
                sdg.generateCoordinates(ac);
            }
        } catch (Exception e) {
            return false;
        }
        for (int i = 0; i < m.getAtomCount(); i++) {
            IAtom a = ac.getAtom(i);
            MolAtom ma = m.getAtom(i);
            if (dim == 3) {
                ma.setXYZ(a.getPoint3d().x, a.getPoint3d().y, a.getPoint3d().z);
            } else {
                ma.setXYZ(a.getPoint2d().x, a.getPoint2d().y, 0);
            }
        }
        m.setDim(dim == 3 ? 3 : 2);
        return true;
    }

    /**
     * Gives the atoms not listed new coordinates in the dimension asked for, keeping those of the
     * fixed atoms. In 3D the molecule is cleaned whole, superposed on the fixed atoms and these put
     * back.
     * @param fixed indexes of the atoms that keep their coordinates
     * @param opts unused
     * @return true on success; the molecule is unchanged otherwise
     */
    public static boolean partialClean(Molecule m, int dim, int[] fixed, String opts) {
        Molecule old = m.cloneMolecule();
        old.setDim(dim);
        if (dim == 3) {
            if (!clean(m, 3, opts)) {
                return false;
            }
            int[] hit = new int[m.getAtomCount()];
            java.util.Arrays.fill(hit, -1);
            for (int i : fixed) {
                hit[i] = i;
            }
            beldetia.util.MolAligner aligner = new beldetia.util.MolAligner(old, m);
            aligner.calculate(hit);
            aligner.align();
        } else {
            IAtomContainer ac = CDKConverter.toCDK(old);
            java.util.Set<IAtom> afix = new java.util.HashSet<>();
            for (int i : fixed) {
                afix.add(ac.getAtom(i));
            }
            java.util.Set<org.openscience.cdk.interfaces.IBond> bfix = new java.util.HashSet<>();
            for (org.openscience.cdk.interfaces.IBond b : ac.bonds()) {
                if (afix.contains(b.getBegin()) && afix.contains(b.getEnd())) {
                    bfix.add(b);
                }
            }
            try {
                StructureDiagramGenerator sdg = new StructureDiagramGenerator();
                sdg.setMolecule(ac, false, afix, bfix);
                sdg.generateCoordinates();
            } catch (Exception e) {
                return false;
            }
            for (int i = 0; i < m.getAtomCount(); i++) {
                m.getAtom(i).setXYZ(ac.getAtom(i).getPoint2d().x, ac.getAtom(i).getPoint2d().y, 0);
            }
            m.setDim(2);
        }
        for (int i : fixed) {
            MolAtom a = old.getAtom(i);
            m.getAtom(i).setXYZ(a.getX(), a.getY(), a.getZ());
        }
        return true;
    }

    /**
     * Gives the molecule new coordinates, telling the monitor when it is done.
     * @return false if the monitor was cancelled before or the cleaning failed
     */
    public static boolean clean(Molecule m, int dim, String opts, beldetia.common.util.MProgressMonitor pmon) {
        if (pmon.isCanceled() || !clean(m, dim, opts)) {
            return false;
        }
        pmon.setProgress(pmon.getMaximum());
        return true;
    }
}
