package beldetia.marvin.modelling.linalg;

import beldetia.marvin.modelling.mm.ForceField;

import org.apache.commons.math3.exception.TooManyEvaluationsException;
import org.apache.commons.math3.optim.ConvergenceChecker;
import org.apache.commons.math3.optim.InitialGuess;
import org.apache.commons.math3.optim.MaxEval;
import org.apache.commons.math3.optim.MaxIter;
import org.apache.commons.math3.optim.PointValuePair;
import org.apache.commons.math3.optim.nonlinear.scalar.GoalType;
import org.apache.commons.math3.optim.nonlinear.scalar.ObjectiveFunction;
import org.apache.commons.math3.optim.nonlinear.scalar.ObjectiveFunctionGradient;
import org.apache.commons.math3.optim.nonlinear.scalar.gradient.NonLinearConjugateGradientOptimizer;

/**
 * Minimizes a force field's function value over its variables with the Polak-Ribière conjugate
 * gradient method of commons-math, until the root mean square of the gradient is below the limit.
 * The force field ends with the variables of the last point.
 */
public class GradientOptimization {

    private final ForceField ff;
    private double gradientRMSLimit = 1e-4;
    private int maxEvaluations = 100000;

    public GradientOptimization(ForceField ff) {
        this.ff = ff;
    }

    public void setGradientRMSLimit(double gradientRMSLimit) {
        this.gradientRMSLimit = gradientRMSLimit;
    }

    /**
     * @return true if the gradient limit was reached, false if the evaluations ran out or the
     * force field's canceller stopped the run
     * @throws GradientOptimizationException if the function is not finite at the start
     */
    public boolean run() throws GradientOptimizationException {
        double[] start = ff.getVariables().clone();
        if (Double.isNaN(value(start)) || Double.isInfinite(value(start))) {
            throw new GradientOptimizationException("The function is not finite at the start point");
        }
        ConvergenceChecker<PointValuePair> checker = (iteration, previous, current) ->
                ff.isCancelled() || rms(gradient(current.getPoint())) < gradientRMSLimit;
        NonLinearConjugateGradientOptimizer opt = new NonLinearConjugateGradientOptimizer(
                NonLinearConjugateGradientOptimizer.Formula.POLAK_RIBIERE, checker, 1e-10, 1e-12, 1e-2);
        try {
            PointValuePair p = opt.optimize(new MaxEval(maxEvaluations), new MaxIter(maxEvaluations),
                    new ObjectiveFunction(this::value), new ObjectiveFunctionGradient(this::gradient),
                    GoalType.MINIMIZE, new InitialGuess(start));
            ff.setVariables(p.getPoint());
        } catch (TooManyEvaluationsException | org.apache.commons.math3.exception.TooManyIterationsException e) {
            return false;
        }
        return !ff.isCancelled() && rms(ff.getFunctionGradient()) < gradientRMSLimit;
    }

    private double value(double[] x) {
        ff.setVariables(x);
        return ff.getFunctionValue();
    }

    private double[] gradient(double[] x) {
        ff.setVariables(x);
        return ff.getFunctionGradient();
    }

    private static double rms(double[] g) {
        double s = 0;
        for (double d : g) {
            s += d * d;
        }
        return Math.sqrt(s / g.length);
    }

    /** The optimization could not start or go on. */
    public static class GradientOptimizationException extends Exception {

        public GradientOptimizationException(String message) {
            super(message);
        }
    }
}
