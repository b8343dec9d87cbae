package beldetia.struc;

import java.util.ArrayList;
import java.util.List;

/**
 * A group of atoms of a molecule with a label (subscript).
 */
public class Sgroup {

    private final List<MolAtom> atoms = new ArrayList<>();
    private String subscript = "";

    public void addAtom(MolAtom a) {
        atoms.add(a);
    }

    public int getAtomCount() {
        return atoms.size();
    }

    public MolAtom getAtom(int i) {
        return atoms.get(i);
    }

    public String getSubscript() {
        return subscript;
    }

    public void setSubscript(String s) {
        subscript = s;
    }

    /** Returns a new molecule of the group's atoms and the bonds among them. */
    public Molecule createMolecule() {
        Molecule m = new Molecule();
        MoleculeGraph.ValenceCheckState state = m.getValenceCheckState();
        m.setValenceCheckState(MoleculeGraph.ValenceCheckState.OFF);
        List<MolAtom> copies = new ArrayList<>();
        for (MolAtom a : atoms) {
            MolAtom c = a.cloneAtom();
            copies.add(c);
            m.add(c);
        }
        for (int i = 0; i < atoms.size(); i++) {
            for (int j = 0; j < i; j++) {
                MolBond b = atoms.get(i).getBondTo(atoms.get(j));
                if (b != null) {
                    m.add(new MolBond(copies.get(i), copies.get(j), b.getType()));
                }
            }
        }
        m.setValenceCheckState(state);
        return m;
    }

    /** Returns a copy of the group over the atoms at the same indexes of a copy of its molecule. */
    public Sgroup cloneSgroup(MoleculeGraph from, MoleculeGraph to) {
        Sgroup c = newSgroup();
        for (MolAtom a : atoms) {
            c.addAtom(to.getAtom(from.indexOf(a)));
        }
        c.setSubscript(subscript);
        return c;
    }

    protected Sgroup newSgroup() {
        return new Sgroup();
    }
}
