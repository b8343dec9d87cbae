/*
 * Maps a molecule with a focus atom to a numeric NMR class id used as the clustering value.
 * Carbons are classed by aromatic bonds, then hybridization state and hydrogen count; hydrogens
 * are classed by whether their first ligand is carbon. getNewInstance supplies new clusters of the
 * same kind. An atom index outside the molecule gives NaN, and any atom that fits no class gives
 * INVALID_DATA's id.
 */
package beldetia.calculations.nmr.clustering;

import beldetia.calculations.nmr.MoleculeWithFocusAtom;
import beldetia.struc.MolAtom;

public class NMRCluster extends AbstractCluster<MoleculeWithFocusAtom> {

    private static final long serialVersionUID = -3965833458525728984L;

    /**
     * Equals the number of C13 types in NMRType, and H_CLUSTER_COUNT the number of H1 types.
     */
    public static final int C_CLUSTER_COUNT = 9;
    public static final int H_CLUSTER_COUNT = 2;

    /**
     * The types of the clusters.
     */
    public static enum NMRType {
        /**
         * The tens digit groups carbon ids: 10s aromatic, 20s sp3, 30s sp2, 40 sp; hydrogen ids
         * start at 100.
         */
        C13_AROMATIC_C(10),
        C13_AROMATIC_CH(11),
        C13_SP3_C(20),
        C13_SP3_CH(21),
        C13_SP3_CH2(22),
        C13_SP3_CH3(23),
        C13_SP2_C(30),
        C13_SP2_CH_CH2(31),
        C13_SP(40),
        H1_NOHET(100),
        H1_HET(101),
        INVALID_DATA(Double.MAX_VALUE);

        private final double id;

        private NMRType(double id) {
            this.id = id;
        }

        private double getId() {
            return this.id;
        }
    }

    @Override
    public Cluster<MoleculeWithFocusAtom> getNewInstance() {
        return new NMRCluster();
    }

    @Override
    public double convert(MoleculeWithFocusAtom item) {
        // Called before the atom's hybridization state is read in the switch below, so it must
        // stay ahead of it.
        item.getMolecule().calcHybridization();
        MolAtom atom;
        try {
            // An index outside the atom array is caught and gives NaN, which is distinct from
            // INVALID_DATA's id.
            atom = item.getMolecule().getAtom(item.getAtomIndex());
        } catch (final ArrayIndexOutOfBoundsException e) {
            return Double.NaN;
        }
        final int atNo = atom.getAtno();
        NMRType type = NMRType.INVALID_DATA;
        if (atNo == 6) {
            // Counts explicit and implicit hydrogens together.
            final int countH = atom.getExplicitHcount() + atom.getImplicitHcount();
            // Aromaticity is tested first, so an aromatic carbon never reaches the hybridization
            // switch.
            if (atom.hasAromaticBond()) {
                if (countH == 0) {
                    type = NMRType.C13_AROMATIC_C;
                }
                else {
                    type = NMRType.C13_AROMATIC_CH;
                }
            }
            else {
                switch (atom.getHybridizationState()) {
                case 2: // sp
                    type = NMRType.C13_SP;
                    break;
                case 3: // sp2
                    if (countH == 0) {
                        type = NMRType.C13_SP2_C;
                    }
                    else {
                        type = NMRType.C13_SP2_CH_CH2;
                    }
                    break;
                case 4: // sp3
                    if (countH == 0) {
                        type = NMRType.C13_SP3_C;
                    }
                    else if (countH == 1) {
                        type = NMRType.C13_SP3_CH;
                    }
                    else if (countH == 2) {
                        type = NMRType.C13_SP3_CH2;
                    }
                    else if (countH == 3) {
                        type = NMRType.C13_SP3_CH3;
                    }
                    break;
                default:
                    // Any other hybridization state (a carbon with no bonds and no hydrogens) is
                    // classed as INVALID_DATA.
                    type = NMRType.INVALID_DATA;
                    break;
                }
            }
        }
        else if (atNo == 1) {
            // A hydrogen is classed by its first ligand only. A hydrogen with no ligands keeps
            // INVALID_DATA, and so does any other element.
            final MolAtom[] neighbor = atom.getLigands();
            if (neighbor.length > 0) {
                if (neighbor[0].getAtno() == 6) {
                    type = NMRType.H1_NOHET;
                }
                else {
                    type = NMRType.H1_HET;
                }

            }
        }
        // For example, an sp3 carbon with two hydrogens returns 22.0.
        return type.getId();
    }
}
