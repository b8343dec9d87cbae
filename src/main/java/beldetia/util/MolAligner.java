package beldetia.util;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import org.apache.commons.math3.linear.LUDecomposition;
import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.SingularValueDecomposition;

/**
 * Least-squares superposition (Kabsch) of the hit atoms of a target onto the template atoms they
 * match. In the plane when the target is not 3D, so a 2D target is rotated but never flipped.
 */
public class MolAligner {

    private final Molecule template;
    private final Molecule target;
    private final int dim;
    private RealMatrix rotation;
    private double[] targetCenter;
    private double[] templateCenter;
    private double error;

    public MolAligner(Molecule template, Molecule target) {
        this.template = template;
        this.target = target;
        dim = target.getDim() == 3 ? 3 : 2;
    }

    /**
     * Computes the rotation and translation that best put target atom hit[i] on template atom i.
     * @param hit for each template atom the target atom index, negative if none
     */
    public void calculate(int[] hit) {
        int n = 0;
        targetCenter = new double[dim];
        templateCenter = new double[dim];
        for (int i = 0; i < hit.length && i < template.getAtomCount(); i++) {
            if (hit[i] >= 0) {
                add(targetCenter, coords(target.getAtom(hit[i])));
                add(templateCenter, coords(template.getAtom(i)));
                n++;
            }
        }
        for (int k = 0; k < dim; k++) {
            targetCenter[k] /= Math.max(n, 1);
            templateCenter[k] /= Math.max(n, 1);
        }
        RealMatrix h = MatrixUtils.createRealMatrix(dim, dim);
        for (int i = 0; i < hit.length && i < template.getAtomCount(); i++) {
            if (hit[i] >= 0) {
                double[] p = centered(target.getAtom(hit[i]), targetCenter);
                double[] q = centered(template.getAtom(i), templateCenter);
                h = h.add(MatrixUtils.createColumnRealMatrix(p).multiply(MatrixUtils.createRowRealMatrix(q)));
            }
        }
        SingularValueDecomposition svd = new SingularValueDecomposition(h);
        RealMatrix vut = svd.getV().multiply(svd.getUT());
        RealMatrix d = MatrixUtils.createRealIdentityMatrix(dim);
        d.setEntry(dim - 1, dim - 1, Math.signum(new LUDecomposition(vut).getDeterminant()));
        rotation = svd.getV().multiply(d).multiply(svd.getUT());
        double sum = 0;
        for (int i = 0; i < hit.length && i < template.getAtomCount(); i++) {
            if (hit[i] >= 0) {
                double[] p = transform(target.getAtom(hit[i]));
                double[] q = coords(template.getAtom(i));
                for (int k = 0; k < dim; k++) {
                    sum += (p[k] - q[k]) * (p[k] - q[k]);
                }
            }
        }
        error = Math.sqrt(sum / Math.max(n, 1));
    }

    /** Returns the root mean square distance of the hit atoms from the template atoms after alignment. */
    public double getError() {
        return error;
    }

    /** Moves all target atoms by the computed rotation and translation. */
    public void align() {
        for (MolAtom a : target.getAtomArray()) {
            double[] p = transform(a);
            a.setXYZ(p[0], p[1], dim == 3 ? p[2] : a.getZ());
        }
    }

    private double[] transform(MolAtom a) {
        double[] p = rotation.operate(centered(a, targetCenter));
        add(p, templateCenter);
        return p;
    }

    private double[] coords(MolAtom a) {
        return dim == 3 ? new double[] {a.getX(), a.getY(), a.getZ()} : new double[] {a.getX(), a.getY()};
    }

    private double[] centered(MolAtom a, double[] center) {
        double[] p = coords(a);
        for (int k = 0; k < dim; k++) {
            p[k] -= center[k];
        }
        return p;
    }

    private static void add(double[] sum, double[] p) {
        for (int k = 0; k < sum.length; k++) {
            sum[k] += p[k];
        }
    }
}
