package beldetia.calculations.nmr.clustering;

/**
 * Sorts items into clusters, each known by a number.
 * @param <T> the item type
 */
public interface Cluster<T> {

    /** Returns a new cluster of the same kind. */
    Cluster<T> getNewInstance();

    /** Returns the number of the item's cluster. */
    double convert(T item);
}
