package beldetia.struc.sgroup;

import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.Sgroup;

/**
 * An abbreviated group: its atoms are shown contracted as one super atom.
 */
public class SuperatomSgroup extends Sgroup {

    /** The pseudo atom that stands for the contracted group. */
    private final MolAtom superAtom = new MolAtom(MolAtom.PSEUDO);

    public MolAtom getSuperAtom() {
        return superAtom;
    }

    @Override
    public void setSubscript(String s) {
        super.setSubscript(s);
        superAtom.setAliasstr(s);
    }

    @Override
    public Sgroup cloneSgroup(MoleculeGraph from, MoleculeGraph to) {
        SuperatomSgroup c = (SuperatomSgroup) super.cloneSgroup(from, to);
        c.superAtom.setLeftName(superAtom.getLeftName());
        return c;
    }

    @Override
    protected Sgroup newSgroup() {
        return new SuperatomSgroup();
    }
}
