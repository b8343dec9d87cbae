/*
 * Computes free valence for noble gas atoms. Helium, neon, argon, krypton and radon are accepted
 * only when uncharged and radical-free, with a free count of minus their bonding electrons. Xenon
 * also gets an exact 0 for a listed fluorine/oxygen ligand combination. A negative bonding count
 * gives a local error, and any other element raises ValenceColumnException.
 */
package beldetia.core.calculations.valencecheck;

public final class FreeValenceElectronCountForColumn18 {
    /**
     * Accepted pairs of {fluorine ligand count, oxygen ligand count} for xenon; e.g. {4, 0}
     * accepts four fluorines and {0, 3} three oxygens.
     */
    final static int[][] ACCEPTED_F_O = {{0, 3}, {0, 4}, {2, 0}, {2, 2}, {2, 3}, {4, 0}, {4, 1}, {6, 0}};

    public static <AtomReference> Valence checkValenceFor18Group(MoleculeWithValence<AtomReference> mol, AtomReference atom) throws ValenceColumnException {
        int bondingElectronCount = ValenceCalculatorUtil.calcElectronsInBonds(mol, atom);
        if (bondingElectronCount < 0) {
            return Valence.createValenceError();
        }
        int charge = mol.getCharge(atom);
        int radical = mol.getRadicalCount(atom);
        int atno = mol.getAtomicNumber(atom);
        switch (atno) {
            case 2:
            case 10:
            case 18:
            case 36:
            case 86:
                return defaultValence(bondingElectronCount, charge, radical);
            case 54:
                return checkValenceOfXenon(mol, atom, bondingElectronCount, charge, radical);
            default:
                throw new ValenceColumnException("Bad atom number: " + atno);
        }
    }

    private static <AtomReference> Valence checkValenceOfXenon(MoleculeWithValence<AtomReference> mol, AtomReference atom, int bondingElectronCount, int charge, int radical) {
        int numberOfOatoms = 0, numberOfFatoms = 0;
        // first ==> default
        Valence defaultValence = defaultValence(bondingElectronCount, charge, radical);
        if (defaultValence.getType() == Valence.ValenceType.LOCAL_ERROR) {
            return defaultValence;
        }
        // Only even counts from 2 to 8 can match a pattern; otherwise the default negative count
        // stands.
        if (bondingElectronCount <= 0 || bondingElectronCount > 8 || bondingElectronCount % 2 != 0) {
            return defaultValence;
        }
        // Ligands are counted by element only, without checking bond type; the sum test below ties
        // these counts to the bonding electrons.
        for (int i = 0; i < mol.getLigandCount(atom); i++) {
            switch (mol.getLigandAtno(atom, i)) {
                case 8:
                    numberOfOatoms++;
                    break;
                case 9:
                    numberOfFatoms++;
                    break;
                default:
            }
        }
        // Each oxygen must account for two bonding electrons and each fluorine for one, e.g. XeO3
        // gives 6 == 0 + 2*3, and {0, 3} is listed, so the result is 0.
        if (bondingElectronCount == numberOfFatoms + 2 * numberOfOatoms) {

            // check for an accepted fluorine/oxygen combination
            for (int[] c : ACCEPTED_F_O) {
                if (c[0] == numberOfFatoms && c[1] == numberOfOatoms) {
                    return Valence.createExactValence(0);
                }
            }
        }
        return defaultValence;
    }

    /**
     * Any charge or radical is an error; a neutral atom with no bonds gets 0, and each bonding
     * electron lowers the count by one.
     */
    private static Valence defaultValence(int bondingElectronCount, int charge, int radical) {
        if (charge != 0 || radical != 0) {
            return Valence.createValenceError();
        }
        return Valence.createExactValence(-bondingElectronCount);
    }
}
