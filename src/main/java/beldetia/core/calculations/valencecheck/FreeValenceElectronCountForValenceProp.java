/*
 * Derives free valence from an atom's explicit valence property by subtracting its bonding
 * electrons, e.g. a property of 3 with 2 bonding electrons gives 1; a negative bonding count gives
 * a local error.
 */
package beldetia.core.calculations.valencecheck;

public final class FreeValenceElectronCountForValenceProp {
    private FreeValenceElectronCountForValenceProp() {
    }

    public static <AtomReference> Valence checkValenceForValenceProp(MoleculeWithValence<AtomReference> molecule, AtomReference ref) {
        int bondingElectronCount = ValenceCalculatorUtil.calcElectronsInBonds(molecule, ref);
        if (bondingElectronCount < 0) {
            return Valence.createValenceError();
        }
        int valence = molecule.getValenceProperty(ref);
        int freeValence = valence - bondingElectronCount;
        return Valence.createExactValence(freeValence);
    }
}
