/*
 * Computes the free valence of a carbon-group atom (atomic numbers 6, 14, 32, 50, 82) as a Valence
 * or a valence error, after subtracting bond electrons, charge and radicals from 4. The plain
 * entry point sends tin and lead to their own rules, which use a separate standalone rule when no
 * bond electrons are counted. The aromatic entry point first tries one fixed aromatic pattern and
 * otherwise leaves the charge out of the count. Results may be negative.
 */
package beldetia.core.calculations.valencecheck;

import beldetia.struc.BondType;

public final class FreeValenceElectronCountForColumn14 {

    private static final int VALENCE = 4;

    private FreeValenceElectronCountForColumn14() {
    }

    /**
     * Charge counts by its magnitude, so an atom with 3 bond electrons and charge -1 uses 4 and
     * keeps 0. The error test runs before the atomic-number switch, so an over-charged atom
     * outside the column gets an error rather than the exception.
     */
    public static <AtomReference> Valence checkValencefor14Group(
        MoleculeWithValence<AtomReference> molecule, AtomReference atom
    ) throws ValenceColumnException {
        final int bondingElectronCount = ValenceCalculatorUtil.calcElectronsInBonds(molecule, atom);
        final int radical = molecule.getRadicalCount(atom);
        final int charge = molecule.getCharge(atom);
        final int absCharge = Math.abs(charge);
        final int usedElectrons = bondingElectronCount + absCharge + radical;
        final int impHNo = VALENCE - usedElectrons;
        if (absCharge > 4 || radical > 3) {
            return Valence.createValenceError();
        }
        final int atno = molecule.getAtomicNumber(atom);
        switch (atno) {
            case 6:
            case 14:
            case 32:
                return Valence.createExactValence(impHNo);
            case 50:
                return checkValenceForSn(usedElectrons, charge, radical, bondingElectronCount == 0);
            case 82:
                final int implicitHCount = molecule.getImplicitHCount(atom);
                return checkValenceForPb(charge, radical, usedElectrons,
                    bondingElectronCount == 0, implicitHCount);
            default:
                throw new ValenceColumnException("Calling column 14 for atom number: " + atno);
        }
    }

    /**
     * Singles count 1 and doubles 2, and other bond types add nothing. Three ligands with two
     * aromatic bonds and electronCount 2 therefore means the third ligand is double-bonded. That
     * case returns -1 when ligandCheck on the partner returns -1, and 0 otherwise. Any other
     * pattern returns null so the caller falls back to counting electrons.
     */
    private static <AtomReference> Valence aromaticBondCase(
        final MoleculeWithValence<AtomReference> molecule, final AtomReference atom
    ) {
        int aromBondCount = 0;
        int electronCount = 0;
        boolean electroNegativeLigand = false;
        final int ligandCount = molecule.getLigandCount(atom);
        for (int i = 0; i < ligandCount; i++) {
            final AtomReference atom2 = molecule.getLigand(atom, i);
            final BondType bondType = molecule.getLigandBondType(atom, i);
            if (bondType == BondType.AROMATIC) {
                aromBondCount++;
            } else if (bondType == BondType.SINGLE) {
                electronCount++;
            } else if (bondType == BondType.DOUBLE) {
                electronCount = electronCount + 2;
                electroNegativeLigand = ValenceCalculatorUtil.ligandCheck(molecule,
                    molecule.getAtomicNumber(atom), atom2, true) == -1;
            }
        }
        if (aromBondCount == 2 && ligandCount == 3 && electronCount == 2) {
            if (electroNegativeLigand) {
                return Valence.createExactValence(-1);
            }
            return Valence.createExactValence(0);
        }
        return null;
    }

    private static Valence checkValenceForPb(
        int charge, int radical, int usedElectrons, boolean isStandalone, int implicitHCount
    ) {
        // Lead rejects negative charge first, so the standalone rule only ever receives a charge
        // of 0 or more.
        if (charge < 0) {
            return Valence.createValenceError();
        }
        if (isStandalone) {
            return checkStanadaloneAtoms(charge, radical, 82);
        }
        return checkValenceForNotStandalonePb(usedElectrons, implicitHCount);
    }

    /**
     * Bands are chosen on real, the used count minus implicit hydrogens. With used 3 and no
     * implicit H, real is 3 and the result is 4-3 = 1. In the middle band the result reduces to
     * minus the implicit-hydrogen count: used 6 with 1 implicit H gives real 5, so 5-6 = -1.
     */
    private static Valence checkValenceForNotStandalonePb(int usedElectrons, int implicitHCount) {
        int freeElectrons = 0;
        int real = usedElectrons - implicitHCount;
        if (real > 6) {
            freeElectrons = VALENCE - usedElectrons;
        } else if (real > 4) {
            freeElectrons = real - usedElectrons;
        } else if (real > 2) {
            freeElectrons = VALENCE - usedElectrons;
        } else {
            freeElectrons = 2 - usedElectrons;
        }
        return Valence.createExactValence(freeElectrons);
    }

    private static Valence checkValenceForSn(
        int usedElectrons, int charge, int radical, boolean isStandalone
    ) {
        if (charge < 0) {
            return Valence.createValenceError();
        }
        if (isStandalone) {
            return checkStanadaloneAtoms(charge, radical, 50);
        }
        // Tin with 4, 5 or 6 used electrons counts as saturated. Other counts give 4 - used, so 2
        // bond electrons leave 2.
        if (usedElectrons == 0 || usedElectrons == VALENCE || usedElectrons == 5
            || usedElectrons == 6) {
            return Valence.createExactValence(0);
        }
        return Valence.createExactValence(VALENCE - usedElectrons);
    }

    /**
     * absCharge receives the signed charge, which both callers have already checked is not
     * negative. An even charge with no radical gives 0. Otherwise tin gives 4 - used (charge 1
     * leaves 3). Lead gives 4 - used only above 4 and otherwise the parity of used (charge 3
     * leaves 1).
     */
    private static Valence checkStanadaloneAtoms(int absCharge, int radical, int atno) {
        int freeValence = 0;
        if (absCharge % 2 == 0 && radical == 0) {
            return Valence.createExactValence(0);
        }
        int used = absCharge + radical;
        if (used > 4 || atno == 50) {
            freeValence = VALENCE - used;
        } else {
            freeValence = used % 2;
        }
        return Valence.createExactValence(freeValence);
    }

    public static <AtomReference> Valence checkAromaticValencefor14Group(
        MoleculeWithValence<AtomReference> molecule, final AtomReference atom
    ) {
        Valence aromaticValence = aromaticBondCase(molecule, atom);
        if (aromaticValence != null) {
            return aromaticValence;
        }
        final int bondingElectronCount = ValenceCalculatorUtil.calcAromaticElectronsInBonds(molecule, atom);
        final int radical = molecule.getRadicalCount(atom);
        final int charge = molecule.getCharge(atom);
        final int absCharge = Math.abs(charge);
        // The charge is already taken into the corrected column (N+, B-), so it is not used.
        final int usedElectrons = bondingElectronCount + radical;
        final int impHNo = VALENCE - usedElectrons;
        // The charge is still checked against its range here, even though it is left out of
        // usedElectrons.
        if (absCharge > 4 || radical > 3) {
            return Valence.createValenceError();
        }
        return Valence.createExactValence(impHNo);
    }
}
