package beldetia.core.calculations.valencecheck;

import java.util.ArrayList;
import java.util.List;

/**
 * Class that represents a group of atoms that constitues an aromatic ring. The groups are of
 * certain type based on the atom types they contains. They can be even multiatomic, but unambiguous (e.g. [O->].nc[nH]n.N->1cc2ccccc2cc1).
 * The ring can be determined by connections between groups. The connection is established if there are at least two atoms forming the double bond, one
 * in one group and the other in another group. One atom can be in only one group.
 */
class GroupInAromaticSystem {

    /**
     * Only CARBON_LIKE groups are unambiguous and may hold more than one atom.
     */
    public enum AromaticGroupType {
        CARBON_LIKE, NITROGEN_LIKE, BORON_LIKE;
    }

    private AromaticGroupType type;
    private List<GroupInAromaticSystem> connectionGroups;
    private int atomCount;

    public GroupInAromaticSystem(AromaticGroupType type) {
        this.type = type;
        connectionGroups = new ArrayList<GroupInAromaticSystem>(3);
        // A new group holds the single atom it was created for.
        atomCount = 1;
    }

    /**
     * Sets the type of the group. Groups can be multiatomic only if type CARBON_LIKE is set.
     */
    public void setType(AromaticGroupType type) {
        // The type may change freely while the group has one atom. A larger group may only become
        // CARBON_LIKE.
        if (atomCount == 1 || type == AromaticGroupType.CARBON_LIKE) {
            this.type = type;
        }
        else {
            throw new IllegalArgumentException("Group with more than one atoms can not be of ambiguous type.");
        }
    }

    public AromaticGroupType getType() {
        return this.type;
    }

    /**
     * Atoms are added only if group is unambiguous. This implies that only one atom added.
     */
    public void addAtom() throws IllegalArgumentException {
        // Only CARBON_LIKE groups can grow.
        if (isAmbiguous()) {
            throw new IllegalArgumentException("Atoms can be added only to not ambiguous aromatic groups.");
        }
        atomCount ++;
    }

    public void addConnection(GroupInAromaticSystem group) {
        // Duplicates are not rejected, and removeConnection drops only the first occurrence.
        connectionGroups.add(group);
    }

    public void removeConnection(GroupInAromaticSystem group) {
        connectionGroups.remove(group);
    }

    public List<GroupInAromaticSystem> getConnections() {
        // The live list is returned, so changes made by the caller affect this group.
        return connectionGroups;
    }

    /**
     * Enables to check the ambiguity of the group.
     * @return true if the group is ambiguous and false otherwise.
     */
    public boolean isAmbiguous() {
        // NITROGEN_LIKE and BORON_LIKE groups are ambiguous.
        return type == AromaticGroupType.CARBON_LIKE ? false : true;
    }

    public int getAtomCount() {
        return atomCount;
    }

}
