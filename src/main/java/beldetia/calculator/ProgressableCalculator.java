package beldetia.calculator;

import beldetia.common.util.MProgressMonitor;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

/**
 * A calculator that reports its progress and can be cancelled from another thread. Listeners get
 * the events "running" (Boolean), "progress" (Float, 0 to 1) and "cancelled" (Boolean).
 */
public abstract class ProgressableCalculator<I, O> implements Calculator<I, O> {

    private final PropertyChangeSupport support = new PropertyChangeSupport(this);
    private volatile boolean cancelled;

    public void addPropertyChangeListener(PropertyChangeListener l) {
        support.addPropertyChangeListener(l);
    }

    /** Asks the running calculation to stop. */
    public void cancel() {
        cancelled = true;
    }

    protected void startCalculation() {
        cancelled = false;
        support.firePropertyChange("running", false, true);
        sendProgress(0f);
    }

    protected void finishCalculation() {
        support.firePropertyChange("running", true, false);
    }

    protected boolean isCancelled() {
        return cancelled;
    }

    /** Tells the listeners that the calculation stopped on a cancel request. */
    protected void cancelCalculation() {
        support.firePropertyChange("cancelled", false, true);
    }

    /** Reports the progress, from 0 to 1. */
    protected void sendProgress(float progress) {
        support.firePropertyChange("progress", null, progress);
    }

    /**
     * Passes the progress of a task that the calculation runs, from the range given, on as the
     * calculator's progress, and the calculator's cancel request on to the task.
     */
    protected class CalculatorMProgressMonitor implements MProgressMonitor {

        private final int min;
        private final int max;

        public CalculatorMProgressMonitor(int min, int max) {
            this.min = min;
            this.max = max;
        }

        @Override
        public int getMaximum() {
            return max;
        }

        @Override
        public void setProgress(int value) {
            sendProgress((float) (value - min) / (max - min));
        }

        @Override
        public boolean isCanceled() {
            return isCancelled();
        }
    }
}
