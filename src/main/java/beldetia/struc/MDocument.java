package beldetia.struc;

/**
 * A document holding a molecule, as handed out by the result sources of the plugins.
 */
public class MDocument {

    private final Molecule mol;

    public MDocument(Molecule mol) {
        this.mol = mol;
    }
}
