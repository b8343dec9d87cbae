package beldetia.marvin.modelling.util;

import java.util.concurrent.Callable;

/**
 * Runs a Callable as a thread's Runnable; what it throws is printed to standard error.
 */
public class RunClass implements Runnable {

    private final Callable<?> callable;

    public RunClass(Callable<?> callable) {
        this.callable = callable;
    }

    @Override
    public void run() {
        try {
            callable.call();
        } catch (Exception e) {
            System.err.println("Run failed: " + e);
        }
    }
}
