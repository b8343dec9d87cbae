package beldetia.marvin.modelling.linalg.internals;

/**
 * One internal coordinate of a molecule: a bond length (type 1, Å), a bond angle (type 2, or 6
 * above the system's linear limit; radians), a torsion (type 3, radians) or an out-of-plane angle
 * (type 4, radians; atoms i, j, k, l with j the centre and l the atom out of the i-j-k plane). The
 * value and its derivatives follow the live coordinates of the system.
 */
public class InternalCoordinate {

    private int type;
    private final int[] atoms;
    private final InternalCoordinateSystem ics;

    public InternalCoordinate(int type, int[] atoms, InternalCoordinateSystem ics) {
        this.type = type;
        this.atoms = atoms;
        this.ics = ics;
    }

    public int[] getAtomIndeces() {
        return atoms;
    }

    public int getType() {
        return type;
    }

    void setType(int type) {
        this.type = type;
    }

    public double getValue() {
        return calc(null);
    }

    /**
     * Returns the derivatives of the value by the Cartesian coordinates of its atoms (the Wilson
     * B-matrix row): x, y, z of each atom in the order of {@link #getAtomIndeces()}.
     */
    public double[] getDerivatives() {
        double[] b = new double[3 * atoms.length];
        calc(b);
        return b;
    }

    private double[] pos(int n) {
        double[] c = ics.getCartesianCoordinates();
        return new double[] {c[3 * atoms[n]], c[3 * atoms[n] + 1], c[3 * atoms[n] + 2]};
    }

    private double calc(double[] b) {
        switch (type) {
            case 1:
                return bond(b);
            case 3:
                return torsion(b);
            case 4:
                return outOfPlane(b);
            default:
                return angle(b);
        }
    }

    private double bond(double[] b) {
        double[] u = sub(pos(0), pos(1));
        double r = norm(u);
        if (b != null) {
            for (int c = 0; c < 3; c++) {
                b[c] = u[c] / r;
                b[3 + c] = -u[c] / r;
            }
        }
        return r;
    }

    private double angle(double[] b) {
        double[] u = sub(pos(0), pos(1)), v = sub(pos(2), pos(1));
        double lu = norm(u), lv = norm(v);
        double cos = Math.max(-1, Math.min(1, dot(u, v) / (lu * lv)));
        double sin = Math.sqrt(1 - cos * cos);
        if (b != null && sin > 1e-10) {
            for (int c = 0; c < 3; c++) {
                b[c] = (cos * u[c] / lu - v[c] / lv) / (lu * sin);
                b[6 + c] = (cos * v[c] / lv - u[c] / lu) / (lv * sin);
                b[3 + c] = -b[c] - b[6 + c];
            }
        }
        return Math.acos(cos);
    }

    /** The dihedral angle and its derivatives after Blondel and Karplus (1996). */
    private double torsion(double[] b) {
        double[] f = sub(pos(0), pos(1)), g = sub(pos(1), pos(2)), h = sub(pos(3), pos(2));
        double[] a = cross(f, g), bb = cross(h, g);
        double lg = norm(g), qa = dot(a, a), qb = dot(bb, bb);
        if (b != null) {
            double fg = dot(f, g) / (qa * lg), hg = dot(h, g) / (qb * lg);
            for (int c = 0; c < 3; c++) {
                b[c] = -lg / qa * a[c];
                b[3 + c] = lg / qa * a[c] + fg * a[c] - hg * bb[c];
                b[6 + c] = hg * bb[c] - fg * a[c] - lg / qb * bb[c];
                b[9 + c] = lg / qb * bb[c];
            }
        }
        return Math.atan2(dot(cross(bb, a), g) / lg, dot(a, bb));
    }

    /** The Wilson out-of-plane angle of bond j-l to the plane i-j-k and its derivatives. */
    private double outOfPlane(double[] b) {
        double[] ui = sub(pos(0), pos(1)), uk = sub(pos(2), pos(1)), ul = sub(pos(3), pos(1));
        double ri = norm(ui), rk = norm(uk), rl = norm(ul);
        double[] ei = scale(ui, 1 / ri), ek = scale(uk, 1 / rk), el = scale(ul, 1 / rl);
        double cosPhi = dot(ei, ek), sinPhi = Math.sqrt(Math.max(0, 1 - cosPhi * cosPhi));
        double sinChi = Math.max(-1, Math.min(1, dot(cross(ei, ek), el) / sinPhi));
        double chi = Math.asin(sinChi), cosChi = Math.cos(chi), tanChi = Math.tan(chi);
        if (b != null) {
            double[] cik = cross(ei, ek), ckl = cross(ek, el), cli = cross(el, ei);
            double s2 = sinPhi * sinPhi;
            for (int c = 0; c < 3; c++) {
                b[9 + c] = (cik[c] / (cosChi * sinPhi) - tanChi * el[c]) / rl;
                b[c] = (ckl[c] / (cosChi * sinPhi) - tanChi / s2 * (ei[c] - cosPhi * ek[c])) / ri;
                b[6 + c] = (cli[c] / (cosChi * sinPhi) - tanChi / s2 * (ek[c] - cosPhi * ei[c])) / rk;
                b[3 + c] = -b[c] - b[6 + c] - b[9 + c];
            }
        }
        return chi;
    }

    private static double[] sub(double[] a, double[] b) {
        return new double[] {a[0] - b[0], a[1] - b[1], a[2] - b[2]};
    }

    private static double[] scale(double[] a, double s) {
        return new double[] {a[0] * s, a[1] * s, a[2] * s};
    }

    private static double dot(double[] a, double[] b) {
        return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
    }

    private static double norm(double[] a) {
        return Math.sqrt(dot(a, a));
    }

    private static double[] cross(double[] a, double[] b) {
        return new double[] {a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0]};
    }
}
