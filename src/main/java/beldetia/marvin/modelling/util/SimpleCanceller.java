package beldetia.marvin.modelling.util;

/**
 * Tells a long calculation whether it should stop.
 */
public interface SimpleCanceller {

    boolean isCancelled();
}
