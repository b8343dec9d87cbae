package beldetia.struc;

import java.util.ArrayList;
import java.util.List;

/**
 * A molecule with R-groups: each R-group is a list of member molecules.
 */
public class RgMolecule extends Molecule {

    private final List<List<Molecule>> rgroups = new ArrayList<>();

    public int getRgroupCount() {
        return rgroups.size();
    }

    public int getRgroupMemberCount(int rg) {
        return rgroups.get(rg).size();
    }

    public Molecule getRgroupMember(int rg, int member) {
        return rgroups.get(rg).get(member);
    }
}
