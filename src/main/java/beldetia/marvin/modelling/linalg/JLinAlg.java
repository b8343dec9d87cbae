package beldetia.marvin.modelling.linalg;

/**
 * Vector helpers.
 */
public final class JLinAlg {

    private JLinAlg() {
    }

    /** Returns a new vector: v times s. */
    public static double[] VectScale(double[] v, double s) {
        double[] r = new double[v.length];
        for (int i = 0; i < v.length; i++) {
            r[i] = v[i] * s;
        }
        return r;
    }
}
