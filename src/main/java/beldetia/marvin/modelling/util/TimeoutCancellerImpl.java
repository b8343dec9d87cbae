package beldetia.marvin.modelling.util;

/**
 * Cancels once the time limit has passed since the last {@link #reset()} (or construction).
 */
public class TimeoutCancellerImpl implements Canceller {

    private final long timeout;
    private long start = System.currentTimeMillis();

    /** @param timeout the time limit in milliseconds */
    public TimeoutCancellerImpl(long timeout) {
        this.timeout = timeout;
    }

    @Override
    public void reset() {
        start = System.currentTimeMillis();
    }

    @Override
    public boolean isCancelled() {
        return System.currentTimeMillis() - start >= timeout;
    }
}
