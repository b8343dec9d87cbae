/*
 * STAND-IN for the trained clustering (M5P model tree) predictor of NMR shifts, which can't be
 * had here. It sorts the item into its cluster and lets that cluster's model predict.
 */
package beldetia.calculations.nmr.clustering;

import java.util.function.Function;
import java.util.function.ToDoubleBiFunction;

/**
 * Predicts a value for an item with the model of the item's cluster.
 * @param <T> the item type
 * @param <M> the model type
 */
public class ClusteringPredictor<T, M> {

    private final Cluster<T> cluster;
    private final Function<Double, M> models;
    private final ToDoubleBiFunction<M, T> modelPredictor;

    /**
     * @param models gives the model of a cluster number
     * @param modelPredictor predicts with a model for an item
     */
    public ClusteringPredictor(Cluster<T> cluster, Function<Double, M> models, ToDoubleBiFunction<M, T> modelPredictor) {
        this.cluster = cluster;
        this.models = models;
        this.modelPredictor = modelPredictor;
    }

    public double predict(T item) {
        return modelPredictor.applyAsDouble(models.apply(cluster.convert(item)), item);
    }
}
