package beldetia.marvin.modelling.mm.mmff94;

/**
 * The MMFF94 functional forms (kcal/mol) and their derivatives. Lengths are in Å, angles come in
 * radians and are used in degrees where MMFF94 says so; derivatives are by Å or by radian. One
 * instance per component: {@link #electrDer()} and {@link #scaledElectrDer(double)} answer for the
 * last electrostatic call.
 */
public class PotentialFunctions {

    private static final double MDYNE = 143.9325;
    private static final double CS = -2.0;
    private static final double ANG = 0.043844;
    private static final double CB = -0.006981;
    private static final double SB = 2.51210;
    private static final double DEG = 180 / Math.PI;
    private static final double COULOMB = 332.0716;
    private static final double DELTA = 0.05;

    private double qq;
    private double r;
    private double vdwDer;

    public double bondStretching(double kb, double r, double r0) {
        double d = r - r0;
        return MDYNE / 2 * kb * d * d * (1 + CS * d + 7.0 / 12 * CS * CS * d * d);
    }

    public double bondStretchingDer(double kb, double r, double r0) {
        double d = r - r0;
        return MDYNE / 2 * kb * (2 * d + 3 * CS * d * d + 7.0 / 3 * CS * CS * d * d * d);
    }

    /** Bending; a reference angle of 180° takes the linear form 143.9325 ka (1 + cos θ). */
    public double angleBending(double ka, double theta, double theta0) {
        if (isLinear(theta0)) {
            return MDYNE * ka * (1 + Math.cos(theta));
        }
        double d = (theta - theta0) * DEG;
        return ANG / 2 * ka * d * d * (1 + CB * d);
    }

    public double angleBendingDer(double ka, double theta, double theta0) {
        if (isLinear(theta0)) {
            return -MDYNE * ka * Math.sin(theta);
        }
        double d = (theta - theta0) * DEG;
        return ANG / 2 * ka * (2 * d + 3 * CB * d * d) * DEG;
    }

    private static boolean isLinear(double theta0) {
        return theta0 > Math.PI - 1e-6;
    }

    public double stretchBend(double kbaIJK, double kbaKJI, double rij, double rij0, double rkj, double rkj0,
            double theta, double theta0) {
        return SB * (kbaIJK * (rij - rij0) + kbaKJI * (rkj - rkj0)) * (theta - theta0) * DEG;
    }

    /** Returns the derivatives by rij, rkj and theta. */
    public double[] stretchBendDer(double kbaIJK, double kbaKJI, double rij, double rij0, double rkj, double rkj0,
            double theta, double theta0) {
        double d = (theta - theta0) * DEG;
        return new double[] {SB * kbaIJK * d, SB * kbaKJI * d,
                SB * (kbaIJK * (rij - rij0) + kbaKJI * (rkj - rkj0)) * DEG};
    }

    /** A switch from 1 at x &le; 0 to 0 at x &ge; width, cosine shaped in between. */
    public double scale(double x, double width) {
        return x <= 0 ? 1 : x >= width ? 0 : 0.5 * (1 + Math.cos(Math.PI * x / width));
    }

    public double scaleGrad(double x, double width) {
        return x <= 0 || x >= width ? 0 : -0.5 * Math.PI / width * Math.sin(Math.PI * x / width);
    }

    public double corrOutOfPlaneBending(double koop, double chi) {
        double d = chi * DEG;
        return ANG / 2 * koop * d * d;
    }

    public double corrOutOfPlaneBendingDer(double koop, double chi) {
        return ANG * koop * chi * DEG * DEG;
    }

    public double torsion(double v1, double v2, double v3, double phi) {
        return 0.5 * (v1 * (1 + Math.cos(phi)) + v2 * (1 - Math.cos(2 * phi)) + v3 * (1 + Math.cos(3 * phi)));
    }

    public double torsionDer(double v1, double v2, double v3, double phi) {
        return 0.5 * (-v1 * Math.sin(phi) + 2 * v2 * Math.sin(2 * phi) - 3 * v3 * Math.sin(3 * phi));
    }

    /** Buffered-distance Coulomb energy 332.0716 qi qj / (r + 0.05). */
    public double electr(double r, double qi, double qj) {
        this.qq = qi * qj;
        this.r = r;
        return COULOMB * qq / (r + DELTA);
    }

    /** The derivative by r of the last {@link #electr}. */
    public double electrDer() {
        return -COULOMB * qq / ((r + DELTA) * (r + DELTA));
    }

    /** Below the limit the Coulomb energy goes on along its tangent at the limit. */
    public double scaledElectr(double r, double limit, double qi, double qj) {
        double e = electr(limit, qi, qj);
        return e + electrDer() * (r - limit);
    }

    /** The derivative of the last {@link #scaledElectr}: the slope at its limit. */
    public double scaledElectrDer(double r) {
        return electrDer();
    }

    /** Buffered 14-7 van der Waals energy; {@link #vdwDer()} answers its derivative by r. */
    public double vdw(double r, double rStar, double eps) {
        double a = Math.pow(1.07 * rStar / (r + 0.07 * rStar), 7);
        double r7 = Math.pow(r, 7), s7 = Math.pow(rStar, 7);
        double b = 1.12 * s7 / (r7 + 0.12 * s7) - 2;
        vdwDer = eps * (-7 * a / (r + 0.07 * rStar) * b
                - a * 1.12 * s7 * 7 * Math.pow(r, 6) / ((r7 + 0.12 * s7) * (r7 + 0.12 * s7)));
        return eps * a * b;
    }

    public double vdwDer() {
        return vdwDer;
    }
}
