package beldetia.marvin.sketch;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * The atom-placing mode: the editor puts copies of the template atom on the canvas.
 */
public class AtomSM extends SketchMode {
    private final MolAtom atom;

    public AtomSM(SketchPanel editor, MolAtom template) {
        atom = template;
    }

    public MolAtom getAtom() {
        return atom;
    }

    /** Returns a molecule of one copy of the template atom. */
    public Molecule getMol() {
        Molecule m = new Molecule();
        m.add(atom.cloneAtom());
        return m;
    }

    @Override
    public String toString() {
        String s = atom.toString();
        return "place atom " + (s.isEmpty() ? "#" + atom.getAtno() : s)
                + (atom.getQPropNameSet() == null ? "" : " query " + atom.getQPropNameSet());
    }
}
