package beldetia.marvin.modelling.newmd;

import beldetia.calculations.clean.Cleaner;
import beldetia.calculations.hydrogenize.Hydrogenize;
import beldetia.marvin.modelling.gui.StructureStream;
import beldetia.marvin.modelling.linalg.GradientOptimization;
import beldetia.marvin.modelling.linalg.internals.InternalCoordinate;
import beldetia.marvin.modelling.linalg.internals.InternalCoordinateSystem;
import beldetia.marvin.modelling.mm.Dreiding;
import beldetia.marvin.modelling.mm.ForceField;
import beldetia.marvin.modelling.mm.mmff94.MMFF94;
import beldetia.marvin.modelling.util.Canceller;
import beldetia.marvin.modelling.util.U;
import beldetia.struc.Molecule;

import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.linear.RealVector;
import org.apache.commons.math3.linear.SingularValueDecomposition;
import org.openscience.cdk.config.Isotopes;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * Molecular dynamics of a molecule, pulled snapshot by snapshot: each {@link #next()} runs
 * {@link #STEPS_PER_SNAPSHOT} velocity Verlet steps on the force field of the settings and returns
 * the structure reached. The first call gives the molecule explicit hydrogens and 3D coordinates if
 * it has none and minimizes it. Each snapshot starts from velocities drawn at the temperature; a
 * Berendsen thermostat keeps the temperature, sparing the rotation of the whole molecule. With internal
 * coordinate cooling each step removes the velocity along the bonds and bond angles, so the heat goes
 * into the torsions.
 */
public class MD implements StructureStream {

    /** MD steps between two snapshots. */
    public static final int STEPS_PER_SNAPSHOT = 200;
    /** Boltzmann's constant in kcal/mol/K. */
    private static final double KB = 0.0019872041;
    /** 1 kcal/mol/amu in Angstrom^2/fs^2. */
    private static final double CONV = 4.184e-4;

    private final MDSettings settings;
    private final Molecule mol;
    private final Random random = new Random(1);
    private ForceField ff;
    private double[] x, v, a, m;
    private InternalCoordinateSystem ics;
    private InternalCoordinate[] cooled;
    private int dof;
    private long count = 0;

    /** @param mol the molecule; with none the stream is empty */
    public MD(MDSettings settings, Molecule mol) {
        this.settings = settings;
        this.mol = mol;
    }

    @Override
    public Molecule next() {
        if (mol == null || (ff == null && !start())) {
            return null;
        }
        drawVelocities();
        double dt = settings.getStepSize();
        for (int s = 0; s < STEPS_PER_SNAPSHOT; s++) {
            for (int i = 0; i < x.length; i++) {
                x[i] += v[i] * dt + 0.5 * a[i] * dt * dt;
            }
            ff.setVariables(x);
            double[] g = ff.getForceFieldGradient();
            for (int i = 0; i < x.length; i++) {
                double an = -g[i] / m[i / 3] * CONV;
                v[i] += 0.5 * (a[i] + an) * dt;
                a[i] = an;
            }
            double[] u = rotation();
            double r = temperature(u);
            if (cooled != null) {
                // the heat that cooling takes goes into the motions it leaves, the rotation aside
                double t = temperature(v);
                cool();
                double h = dof > 3 ? Math.sqrt((t - r) / (temperature(v) - r)) : 1;
                for (int i = 0; i < v.length; i++) {
                    v[i] = u[i] + h * (v[i] - u[i]);
                }
            }
            // the thermostat brings all but the rotation of the whole molecule to the temperature; the rotation
            // keeps its drawn share
            double t = temperature(v) - r;
            double lambda = dof > 3 && t > 0 ? Math.sqrt(1 + dt / settings.getThermostatTimeConstant()
                    * (settings.getTemperature() * (dof - 3) / dof / t - 1)) : 1;
            for (int i = 0; i < v.length; i++) {
                v[i] = u[i] + lambda * (v[i] - u[i]);
            }
            count++;
        }
        return U.isDoubleOK(x) ? ff.getMoleculeWithLastUsedCoordinates().cloneMolecule() : null;
    }

    /** Prepares the molecule and the force field. */
    private boolean start() {
        Molecule s = mol.cloneMolecule();
        Hydrogenize.addHAtoms(s);
        ForceField f = settings.getForceFieldType() == 2 ? new MMFF94() : new Dreiding();
        if ((s.getDim() < 3 && !Cleaner.clean(s, 3, null)) || !f.init(s)) {
            return false;
        }
        try {
            new GradientOptimization(f).run();
        } catch (GradientOptimization.GradientOptimizationException e) {
            return false;
        }
        Molecule fm = f.getMoleculeWithLastUsedCoordinates();
        int n = fm.getAtomCount();
        x = f.getVariables().clone();
        m = new double[n];
        try {
            for (int i = 0; i < n; i++) {
                m[i] = Isotopes.getInstance().getNaturalMass(fm.getAtom(i).getAtno());
            }
        } catch (IOException e) {
            return false;
        }
        double[] g = f.getForceFieldGradient();
        dof = 3 * n - 3;
        a = new double[3 * n];
        for (int i = 0; i < a.length; i++) {
            a[i] = -g[i] / m[i / 3] * CONV;
        }
        if (settings.isCoolInternals()) {
            ics = new InternalCoordinateSystem();
            ics.setM(fm);
            List<InternalCoordinate> c = new ArrayList<>();
            List<RealVector> kept = new ArrayList<>();
            for (int type = 1; type <= 2; type++) {
                for (InternalCoordinate ic : ics.getInternalsForType(type)) {
                    if (settings.isNaturals()) {
                        // the non-redundant set drops each coordinate whose derivatives at the minimum are (nearly)
                        // a combination of those kept: 2k-3 angles stay at an atom with k neighbours, 2k-4 at a
                        // planar one, and a planar ring of n atoms keeps n-3 of its angles
                        int[] at = ic.getAtomIndeces();
                        double[] b = ic.getDerivatives();
                        RealVector r = new ArrayRealVector(3 * n);
                        for (int k = 0; k < b.length; k++) {
                            r.setEntry(3 * at[k / 3] + k % 3, b[k]);
                        }
                        double r0 = r.getNorm();
                        for (RealVector e : kept) {
                            r = r.subtract(e.mapMultiply(r.dotProduct(e)));
                        }
                        if (r.getNorm() <= 0.01 * r0) {
                            continue;
                        }
                        kept.add(r.unitVector());
                    }
                    c.add(ic);
                }
            }
            cooled = c.toArray(new InternalCoordinate[0]);
            // cooling leaves the rotation and the motions that one sweep of it keeps whole: the singular
            // values near 1 of the sweep in mass-weighted coordinates (a row: a unit velocity swept), less
            // the translation
            double[][] p = new double[3 * n][];
            for (int j = 0; j < p.length; j++) {
                v = new double[3 * n];
                v[j] = 1 / Math.sqrt(m[j / 3]);
                cool();
                for (int i = 0; i < v.length; i++) {
                    v[i] *= Math.sqrt(m[i / 3]);
                }
                p[j] = v;
            }
            dof = (int) Arrays.stream(new SingularValueDecomposition(new Array2DRowRealMatrix(p)).getSingularValues())
                    .filter(sv -> sv > 0.999).count() - 3;
        }
        ff = f;
        return true;
    }

    /** Removes the velocity (its kinetic energy) along each cooled internal coordinate in turn. */
    private void cool() {
        ics.setCartesianCoordinates(x);
        for (InternalCoordinate ic : cooled) {
            int[] at = ic.getAtomIndeces();
            double[] b = ic.getDerivatives();
            double q = 0, g = 0;
            for (int k = 0; k < b.length; k++) {
                q += b[k] * v[3 * at[k / 3] + k % 3];
                g += b[k] * b[k] / m[at[k / 3]];
            }
            for (int k = 0; k < b.length; k++) {
                v[3 * at[k / 3] + k % 3] -= q / g * b[k] / m[at[k / 3]];
            }
        }
    }

    /**
     * Draws velocities at the temperature (Maxwell-Boltzmann, no motion of the centre of mass; with
     * cooling, in the motions it leaves).
     * Drawing them anew for each snapshot gives the rotation of the whole molecule, which the
     * thermostat spares, its share at the temperature.
     */
    private void drawVelocities() {
        v = new double[x.length];
        double[] p = new double[3];
        double mass = 0;
        for (int i = 0; i < v.length; i++) {
            v[i] = random.nextGaussian() * Math.sqrt(KB * settings.getTemperature() * CONV / m[i / 3]);
            p[i % 3] += m[i / 3] * v[i];
            mass += m[i / 3] / 3;
        }
        for (int i = 0; i < v.length; i++) {
            v[i] -= p[i % 3] / mass;
        }
        // swept until the kinetic energy no longer falls, cooling leaves none of it in the cooled coordinates
        for (double t = Double.MAX_VALUE; cooled != null && temperature(v) < 0.999 * t; ) {
            t = temperature(v);
            cool();
        }
        // the drawn rotation stays; the rest is brought to the temperature
        double[] u = rotation();
        double t = temperature(v) - temperature(u);
        double lambda = dof > 3 && t > 0 ? Math.sqrt(settings.getTemperature() * (dof - 3) / dof / t) : 0;
        for (int i = 0; i < v.length; i++) {
            v[i] = u[i] + lambda * (v[i] - u[i]);
        }
    }

    /** Returns the velocities of the whole molecule's rotation at its angular momentum about its centre of mass. */
    private double[] rotation() {
        double[] c = new double[3], l = new double[3], r = new double[x.length], u = new double[x.length];
        double[][] in = new double[3][3];
        double mass = Arrays.stream(m).sum();
        for (int i = 0; i < x.length; i++) {
            c[i % 3] += m[i / 3] * x[i] / mass;
        }
        for (int i = 0; i < x.length; i++) {
            r[i] = x[i] - c[i % 3];
        }
        for (int i = 0; i < x.length; i++) {
            int j = i - i % 3, e = j + (i + 1) % 3, f = j + (i + 2) % 3;
            l[i % 3] += m[i / 3] * (r[e] * v[f] - r[f] * v[e]);
            for (int k = 0; k < 3; k++) {
                in[i % 3][k] += m[i / 3] * ((i == j + k ? r[j] * r[j] + r[j + 1] * r[j + 1] + r[j + 2] * r[j + 2] : 0)
                        - r[i] * r[j + k]);
            }
        }
        double[] w = new SingularValueDecomposition(new Array2DRowRealMatrix(in)).getSolver()
                .solve(new ArrayRealVector(l)).toArray();
        for (int i = 0; i < x.length; i++) {
            int j = i - i % 3;
            u[i] = w[(i + 1) % 3] * r[j + (i + 2) % 3] - w[(i + 2) % 3] * r[j + (i + 1) % 3];
        }
        return u;
    }

    /**
     * The temperature of velocities w, over all degrees of freedom but the translation; with cooling
     * over those it leaves: less the cooled coordinates.
     */
    private double temperature(double[] w) {
        double ek = 0;
        for (int i = 0; i < w.length; i++) {
            ek += 0.5 * m[i / 3] * w[i] * w[i] / CONV;
        }
        return 2 * ek / (Math.max(1, dof) * KB);
    }

    /** Returns the canceller of the run, null: the caller stops pulling snapshots instead. */
    public Canceller getCanceller() {
        return null;
    }

    /** Returns the number of MD steps done. */
    public long getCount() {
        return count;
    }
}
