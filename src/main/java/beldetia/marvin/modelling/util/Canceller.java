package beldetia.marvin.modelling.util;

/**
 * A canceller that can be started again.
 */
public interface Canceller extends SimpleCanceller {

    /** Starts counting again, as if nothing had been cancelled yet. */
    void reset();
}
