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
