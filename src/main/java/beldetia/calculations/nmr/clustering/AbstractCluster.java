package beldetia.calculations.nmr.clustering;

import java.io.Serializable;

/**
 * Base of the clusters kept with a trained model.
 * @param <T> the item type
 */
public abstract class AbstractCluster<T> implements Cluster<T>, Serializable {

    private static final long serialVersionUID = 1L;
}
