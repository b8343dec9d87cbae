/*
 * STAND-IN for the factory of the trained NMR shift predictors, which can't be had here. The
 * linear predictors and the leaves of the model tree all use the textbook increments of
 * NMRCoefficient (see NMRShiftPredictor).
 */
package beldetia.calculations.nmr;

import beldetia.calculations.nmr.NMRSpectrum.Nucleus;
import beldetia.calculations.nmr.clustering.ClusteringPredictor;
import beldetia.calculations.nmr.clustering.NMRCluster;
import beldetia.calculations.nmr.clustering.TreeNode;

import java.util.HashMap;
import java.util.Map;

public final class NMRShiftPredictorFactory {

    /** The descriptor sets of the linear predictors; the stand-in uses one set for both. */
    public enum DescriptorType { SUM, DETAILED }

    private NMRShiftPredictorFactory() {
    }

    public static NMRShiftPredictor createNMRShiftPredictor() {
        return createNMRShiftPredictor(DescriptorType.SUM);
    }

    public static NMRShiftPredictor createNMRShiftPredictor(DescriptorType type) {
        return new NMRShiftPredictor();
    }

    /**
     * Returns the shift predictor: NMRCluster gives the atom type, whose leaf holds the increments.
     * An atom of no type (methane's carbon, a lone hydrogen) takes the CH3 or the C-H increments.
     */
    public static ClusteringPredictor<MoleculeWithFocusAtom, TreeNode<MoleculeWithFocusAtom, double[]>> createM5PNMRShiftPredictor(Nucleus nucleus) {
        final Map<Double, TreeNode<MoleculeWithFocusAtom, double[]>> leaves = new HashMap<>();
        final double[][] coefficients = {NMRCoefficient.C13_AROMATIC_C, NMRCoefficient.C13_AROMATIC_CH,
            NMRCoefficient.C13_SP3_C, NMRCoefficient.C13_SP3_CH, NMRCoefficient.C13_SP3_CH2, NMRCoefficient.C13_SP3_CH3,
            NMRCoefficient.C13_SP2_C, NMRCoefficient.C13_SP2_CH_CH2, NMRCoefficient.C13_SP,
            NMRCoefficient.H1_NOHET, NMRCoefficient.H1_HET};
        final double[] ids = {10, 11, 20, 21, 22, 23, 30, 31, 40, 100, 101};
        for (int i = 0; i < ids.length; i++) {
            leaves.put(ids[i], new TreeNode<>(coefficients[i]));
        }
        final TreeNode<MoleculeWithFocusAtom, double[]> fallback =
                leaves.get(nucleus == Nucleus.H1 ? 100.0 : 23.0);
        return new ClusteringPredictor<>(new NMRCluster(), id -> leaves.getOrDefault(id, fallback),
                (leaf, item) -> NMRShiftPredictor.dot(NMRShiftPredictor.descriptors(item), leaf.getValue()));
    }
}
