package beldetia.core.calculations.valencecheck;

import beldetia.struc.BondType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The groups of one aromatic system. Atoms giving one electron form the unambiguous groups, each
 * ambiguous atom forms a group of its own. A configuration is valid if every atom giving one
 * electron can be paired with an aromatic neighbour giving one too (a Kekulé structure).
 */
class AromaticGroupCollection<AtomReference> {

    private final MoleculeWithValence<AtomReference> molecule;

    /**
     * Atoms giving one electron for sure.
     */
    private final List<AtomReference> unambiguousAtoms = new ArrayList<AtomReference>();

    /**
     * Ambiguous atoms in walk order with their own groups.
     */
    private final Map<AtomReference, GroupInAromaticSystem> ambiguousGroups = new LinkedHashMap<AtomReference, GroupInAromaticSystem>();

    private GroupInAromaticSystem currentGroup = null;

    AromaticGroupCollection(MoleculeWithValence<AtomReference> molecule) {
        this.molecule = molecule;
    }

    void startNewUnambiguousGroup() {
        // The group itself is created with its first atom.
        currentGroup = null;
    }

    void addAtomToCurrentUnambiguousGroup(AtomReference atom) {
        if (currentGroup == null) {
            currentGroup = new GroupInAromaticSystem(GroupInAromaticSystem.AromaticGroupType.CARBON_LIKE);
        } else {
            currentGroup.addAtom();
        }
        unambiguousAtoms.add(atom);
    }

    void createBoronLikeAmbiguousGroup(AtomReference atom, boolean comingFromFixedOne) {
        createAmbiguousGroup(atom, GroupInAromaticSystem.AromaticGroupType.BORON_LIKE, comingFromFixedOne);
    }

    void createNitrogenLikeAmbiguousGroup(AtomReference atom, boolean comingFromFixedOne) {
        createAmbiguousGroup(atom, GroupInAromaticSystem.AromaticGroupType.NITROGEN_LIKE, comingFromFixedOne);
    }

    private void createAmbiguousGroup(AtomReference atom, GroupInAromaticSystem.AromaticGroupType type, boolean comingFromFixedOne) {
        GroupInAromaticSystem group = new GroupInAromaticSystem(type);
        if (comingFromFixedOne && currentGroup != null) {
            group.addConnection(currentGroup);
            currentGroup.addConnection(group);
        }
        ambiguousGroups.put(atom, group);
    }

    /**
     * True if the unambiguous atoms and the given ambiguous atoms can all be paired.
     */
    boolean isValidConfiguration(List<AtomReference> ambigWithOneElectron) {
        Set<AtomReference> unpaired = new HashSet<AtomReference>(unambiguousAtoms);
        unpaired.addAll(ambigWithOneElectron);
        return canBePaired(unpaired);
    }

    /**
     * Chooses the ambiguous atoms giving one electron so that the ambiguous atoms give neededCount
     * electrons in all and the configuration is valid. Returns null if there is no such choice.
     */
    List<AtomReference> findAmbiguousAtomsGivingOneElectron(int neededCount) {
        List<AtomReference> atoms = new ArrayList<AtomReference>(ambiguousGroups.keySet());
        List<AtomReference> chosen = new ArrayList<AtomReference>();
        return find(atoms, 0, neededCount, chosen) ? chosen : null;
    }

    /**
     * Backtracks over the ambiguous atoms from index i, trying the count other than one (2 for
     * nitrogen-like, 0 for boron-like) first.
     */
    private boolean find(List<AtomReference> atoms, int i, int needed, List<AtomReference> chosen) {
        if (i == atoms.size()) {
            return needed == 0 && isValidConfiguration(chosen);
        }
        int left = atoms.size() - i;
        // Every remaining atom gives 0 to 2 electrons.
        if (needed < 0 || needed > 2 * left) {
            return false;
        }
        AtomReference atom = atoms.get(i);
        int other = ambiguousGroups.get(atom).getType() == GroupInAromaticSystem.AromaticGroupType.NITROGEN_LIKE ? 2 : 0;
        if (find(atoms, i + 1, needed - other, chosen)) {
            return true;
        }
        chosen.add(atom);
        if (find(atoms, i + 1, needed - 1, chosen)) {
            return true;
        }
        chosen.remove(chosen.size() - 1);
        return false;
    }

    /**
     * Perfect matching over aromatic bonds, always pairing the atom with the fewest free
     * partners first.
     */
    private boolean canBePaired(Set<AtomReference> unpaired) {
        if (unpaired.isEmpty()) {
            return true;
        }
        AtomReference best = null;
        List<AtomReference> bestPartners = null;
        for (AtomReference atom : unpaired) {
            List<AtomReference> partners = new ArrayList<AtomReference>();
            for (int i = 0; i < molecule.getLigandCount(atom); i++) {
                AtomReference ligand = molecule.getLigand(atom, i);
                if (molecule.getLigandBondType(atom, i) == BondType.AROMATIC && unpaired.contains(ligand)) {
                    partners.add(ligand);
                }
            }
            if (best == null || partners.size() < bestPartners.size()) {
                best = atom;
                bestPartners = partners;
            }
        }
        unpaired.remove(best);
        for (AtomReference partner : bestPartners) {
            unpaired.remove(partner);
            if (canBePaired(unpaired)) {
                return true;
            }
            unpaired.add(partner);
        }
        unpaired.add(best);
        return false;
    }
}
