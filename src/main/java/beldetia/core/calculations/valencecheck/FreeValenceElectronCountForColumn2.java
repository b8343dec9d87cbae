/*
 * Computes the free valence of an alkaline earth atom from its bonding electrons, charge and
 * radical count against a base valence of 2, and throws ValenceColumnException for other elements.
 */
package beldetia.core.calculations.valencecheck;

/**
 * Handles the calculation of valence for an atom in the column 2 (alkaline earth metals).
 * Prerequisite: the molecule does not contain aromatic bond.
 */
public final class FreeValenceElectronCountForColumn2 {

    private static final int VALENCE = 2;

    private FreeValenceElectronCountForColumn2() {
    }

    public static <AtomReference> Valence checkValencefor2Group(MoleculeWithValence<AtomReference> molecule, AtomReference atom) throws ValenceColumnException {
        int atno = molecule.getAtomicNumber(atom);
        if (!(atno == 4 || atno == 12 || atno == 20 || atno == 38 || atno == 56 || atno==88)) {
            throw new ValenceColumnException("Calling column 2 for atom number: " + atno);
        }

        int bondingElectronCount = ValenceCalculatorUtil.calcElectronsInBonds(molecule, atom);

        int charge = molecule.getCharge(atom);

        int radical = molecule.getRadicalCount(atom);

        int freeValence = 0;
        // An isolated neutral atom with no radical is accepted as saturated with 0 rather than 2.
        if ((bondingElectronCount == 0) && (charge == 0) && (radical == 0)) {
            freeValence = 0;
        } else if (charge < 0) {
            // For anions the base valence is not used, e.g. charge -1 with one bond gives -1 - 1 -
            // 0 = -2.
            freeValence = charge - bondingElectronCount - radical;
        } else {
            // charge >= 0
            freeValence = VALENCE - bondingElectronCount - radical - charge;
        }
        // A neutral or cationic atom gets 2 minus its bonds, radicals and charge, e.g. Mg2+ with
        // no bonds gives 0 and MgCl2 gives 2 - 2 = 0.
        return Valence.createExactValence(freeValence);
    }

}
