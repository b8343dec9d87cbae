/*
 * STAND-IN for a node of the trained model tree of the NMR shift predictor, which can't be had
 * here. The stand-in tree has only leaves, each holding the coefficient vector of one atom type.
 */
package beldetia.calculations.nmr.clustering;

/**
 * A leaf of a model tree over items of type T with the value V.
 */
public class TreeNode<T, V> {

    private final V value;

    public TreeNode(V value) {
        this.value = value;
    }

    public V getValue() {
        return value;
    }
}
