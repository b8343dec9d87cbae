package beldetia.common.util;

/**
 * Receives the progress of a long task, as a value between its minimum and maximum, and tells the
 * task whether it is to stop.
 */
public interface MProgressMonitor {

    int getMaximum();

    void setProgress(int value);

    boolean isCanceled();
}
