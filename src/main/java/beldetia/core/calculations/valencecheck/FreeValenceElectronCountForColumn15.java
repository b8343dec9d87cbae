/*
 * Computes the free valence of a nitrogen-group atom (7, 15, 33, 51, 83) as a Valence or a valence
 * error, from bond electrons, charge, radicals and implicit hydrogens. Nitrogen starts from 3 with
 * a charge adjustment. It switches to a base of 5 when it is neutral, carries a double-bonded
 * oxygen and bonds heavily enough. The heavier atoms start from 5 and subtract a bond term and a
 * charge term. The aromatic entry point tries fixed aromatic patterns first, then reuses the same
 * rules with the charge fixed at 0.
 */
package beldetia.core.calculations.valencecheck;

import beldetia.struc.BondType;

public final class FreeValenceElectronCountForColumn15 {

    private static final int N_VALENCE = 3;
    private static final int NOT_N_VALENCE = 5;

    private FreeValenceElectronCountForColumn15() {
    }

    public static <AtomReference> Valence checkValencefor15Group(
        MoleculeWithValence<AtomReference> molecule,
        final AtomReference atom
    ) throws ValenceColumnException {
        final int bondingElectronCount = ValenceCalculatorUtil.calcElectronsInBonds(molecule, atom);
        final int charge = molecule.getCharge(atom);
        final int radical = molecule.getRadicalCount(atom);
        final int impHNo = molecule.getImplicitHCount(atom);
        // A negative bond count is reported as an error before the atomic-number switch runs, so
        // it takes precedence over the exception for atoms outside the column.
        if (bondingElectronCount < 0) {
            return Valence.createValenceError();
        }
        Valence freeValence;
        switch (molecule.getAtomicNumber(atom)) {
            case 7:
                freeValence = checkValenceOfN(molecule, atom, N_VALENCE, bondingElectronCount,
                    charge, radical, impHNo);
                break;
            case 15:
            case 33:
            case 51:
            case 83:
                freeValence = checkValenceOfPAsSbBi(NOT_N_VALENCE, bondingElectronCount,
                    charge, radical, impHNo);
                break;
            default:
                throw new ValenceColumnException("Calling column 15 for atom" + molecule.getAtomicNumber(atom));
        }
        return freeValence;
    }

    /**
     * Counts aromatic bonds, plus the electrons of the other ligands (single 1, double 2, any
     * other type 0). Three ligands with two aromatic bonds and one double bond give 0 for any
     * atom, and this test runs first. Phosphorus gives -1 with three aromatic bonds, or with two
     * aromatic bonds and one single among three ligands. Null sends the caller on to the general
     * rules.
     */
    private static <AtomReference> Valence aromaticBondCase(
        final MoleculeWithValence<AtomReference> molecule, final AtomReference atom
    ) {
        int aromBondCount = 0;
        int electronCount = 0;
        final int ligandCount = molecule.getLigandCount(atom);
        for (int i = 0; i < ligandCount; i++) {
            final BondType bondType = molecule.getLigandBondType(atom, i);
            if (bondType == BondType.AROMATIC) {
                aromBondCount++;
            } else if (bondType == BondType.SINGLE) {
                electronCount++;
            } else if (bondType == BondType.DOUBLE) {
                electronCount = electronCount + 2;
            }
        }
        if (aromBondCount == 2 && ligandCount == 3 && electronCount == 2) {
            return Valence.createExactValence(0);
        } else if (molecule.getAtomicNumber(atom) == 15 && aromBondCount == 3) {
            return Valence.createExactValence(-1);
        } else if (molecule.getAtomicNumber(atom) == 15 && aromBondCount == 2 && ligandCount == 3 && electronCount == 1) {
            return Valence.createExactValence(-1);
        }
        return null;
    }

    private static <AtomReference> Valence checkValenceOfN(
        MoleculeWithValence<AtomReference> molecule, AtomReference atom,
        int valence, int bond, int charge, int radical, int impHNo
    ) {
        // An adjusted value below -3 is rejected. This catches charge -4, and also charge +6,
        // which maps to 2-6 = -4.
        int impHFromCharge = setImpHFromChargeForNitrogen(charge);
        if (impHFromCharge < -3) {
            return Valence.createValenceError();
        }
        if (radical > 3) {
            return Valence.createValenceError();
        }
        // Cations may have charge plus radicals up to 5; neutral and anionic atoms only up to 3.
        if (charge > 0 && charge + radical > 5) {
            return Valence.createValenceError();
        }
        if (charge <= 0 && Math.abs(charge) + radical > 3) {
            return Valence.createValenceError();
        }
        final int numOfDoubleBondedOxygen = ValenceCalculatorUtil.numberOfSpecificLigandWithSpecificBondType(molecule,
            atom, 8, BondType.DOUBLE);
        // A neutral N with one =O and 4 bond electrons, no implicit H and no radical takes the
        // oxygen branch and gets 5-4 = 1. A neutral N with 3 bond electrons goes to setValenceOfN
        // and gets 3-3 = 0.
        return (charge == 0 && numOfDoubleBondedOxygen >= 1 && bond - impHNo + radical >= 4)
            ? setValenceOfNWithDoubleBondO(numOfDoubleBondedOxygen, bond, radical)
            : setValenceOfN(valence, bond, impHFromCharge, radical);
    }

    /**
     * With exactly two double-bonded oxygens, a bond-plus-radical count of 4 or 5 gives 0, and
     * other counts use 5 - bond - radical (6 gives -1). With one such oxygen the formula applies
     * directly.
     */
    private static Valence setValenceOfNWithDoubleBondO(
        int numOfDoubleBondedOxygen, int bond, int radical
    ) {
        if (numOfDoubleBondedOxygen == 2) {
            int resultImpHNo = (bond + radical == 4 || bond + radical == 5)
                ? 0 : NOT_N_VALENCE - bond - radical;
            return Valence.createExactValence(resultImpHNo);
        }
        return Valence.createExactValence(NOT_N_VALENCE - bond - radical);
    }

    private static Valence setValenceOfN(
        int valence, int bond, int impHFromCharge, int radical
    ) {
        // N+ with 4 bond electrons gives 3 - 4 + 1 - 0 = 0.
        return Valence.createExactValence(valence - bond + impHFromCharge - radical);
    }

    /**
     * Charge +1 and all non-positive charges pass through unchanged. Charges above 1 become 2 -
     * charge, so +2 gives 0 and +3 gives -1.
     */
    private static int setImpHFromChargeForNitrogen(int charge) {
        if (charge > 0 && charge != 1) {
            return 2 - charge;
        } else {
            return charge;
        }
    }

    /**
     * Only nitrogen gets 3; every other atomic number gets 5, including numbers outside the
     * column.
     */
    private static <AtomReference> int getValence(
        MoleculeWithValence<AtomReference> molecule, final AtomReference atom
    ) {
        final int valence;
        if (molecule.getAtomicNumber(atom) == 7) {
            valence = N_VALENCE;
        } else {
            valence = NOT_N_VALENCE;
        }
        return valence;
    }

    private static Valence checkValenceOfPAsSbBi(
        int valence, int bond, int charge, int radical, int impHNo
    ) {
        // Allowed charges run from -3 to +5, and the radical limits match nitrogen's.
        if (charge > 5 || charge < -3) {
            return Valence.createValenceError();
        }
        if (radical > 3) {
            return Valence.createValenceError();
        }
        if (charge > 0 && charge + radical > 5) {
            return Valence.createValenceError();
        }
        if (charge <= 0 && Math.abs(charge) + radical > 3) {
            return Valence.createValenceError();
        }
        final int impHFromBonds = setImpHFromBonds(bond, radical, impHNo, charge);
        final int impHFromCharge = charge == 0 ? 0
            : setImpHFromChargeForPAsSbBi(charge, bond, radical, impHNo);
        // A neutral P with 3 bond electrons gives 5 - (3+2) - 0 = 0. P+ with 4 gives 5 - 4 - 1 =
        // 0, and P- with 2 gives 5 - 4 - 1 = 0.
        return Valence.createExactValence(valence - impHFromBonds - impHFromCharge);
    }

    /**
     * With more than 3 bond electrons, or for an anion, the full charge magnitude is taken. A
     * cation with 3 or fewer takes charge - 2, so +1 yields -1, which adds one back to the result.
     */
    private static int setImpHFromChargeForPAsSbBi(int charge, int bond, int radical, int impHNo) {
        int impHFromCharge;
        if (bond > 3 || charge <= 0) {
            impHFromCharge = Math.abs(charge);
        } else {
            impHFromCharge = charge - 2;
        }
        return impHFromCharge;
    }

    /**
     * The extra 2 is dropped only when bond plus radical exceeds 3 and the atom is either charged
     * or still above 3 after removing implicit hydrogens. For example, neutral P with 5 bond
     * electrons and no implicit H takes 5 and ends at 0.
     */
    private static int setImpHFromBonds(int bond, int radical, int impHNo, int charge) {
        int impHFromBonds;
        if (bond + radical > 3 && (charge != 0 || bond + radical - impHNo > 3)) {
            impHFromBonds = bond + radical;
        } else {
            impHFromBonds = bond + radical + 2;
        }
        return impHFromBonds;
    }

    public static <AtomReference> Valence checkAromaticValencefor15Group(
        MoleculeWithValence<AtomReference> molecule, final AtomReference atom
    ) throws ValenceColumnException {
        Valence aromaticValence = aromaticBondCase(molecule, atom);
        if (aromaticValence != null) {
            return aromaticValence;
        }
        // Only nitrogen is treated as nitrogen; any other atom goes through the phosphorus-group
        // rules, so this path raises no column exception. With the charge at 0 the nitrogen charge
        // adjustment is 0, and only the radical limit can reject.
        final int valence = getValence(molecule, atom);
        final int bondingElectronCount = ValenceCalculatorUtil.calcAromaticElectronsInBonds(molecule, atom);
        // The charge is already taken into the corrected column (O+, S+, C-), so it is ignored.
        final int charge = 0;
        final int radical = molecule.getRadicalCount(atom);
        final int impHNo = molecule.getImplicitHCount(atom);
        if (bondingElectronCount < 0) {
            return Valence.createValenceError();
        }
        Valence freeValence;
        if (molecule.getAtomicNumber(atom) == 7) {
            freeValence = checkAromaticValenceOfN(molecule,
                atom, valence, bondingElectronCount, charge, radical, impHNo);
        } else {
            freeValence = checkValenceOfPAsSbBi(valence, bondingElectronCount,
                charge, radical, impHNo);
        }
        return freeValence;
    }

    /**
     * Runs the same checks and formulas as checkValenceOfN. With the zero charge passed from
     * checkAromaticValencefor15Group, none of the charge-based error tests can fire.
     */
    private static <AtomReference> Valence checkAromaticValenceOfN(
        MoleculeWithValence<AtomReference> molecule, AtomReference atom,
        int valence, int bond, int charge, int radical, int impHNo
    ) {
        int impHFromCharge = setImpHFromChargeForNitrogen(charge);
        if (impHFromCharge < -3) {
            return Valence.createValenceError();
        }
        if (radical > 3) {
            return Valence.createValenceError();
        }
        if (charge > 0 && charge + radical > 5) {
            return Valence.createValenceError();
        }
        if (charge <= 0 && Math.abs(charge) + radical > 3) {
            return Valence.createValenceError();
        }
        final int numOfDoubleBondedOxygen = ValenceCalculatorUtil.numberOfSpecificLigandWithSpecificBondType(molecule,
            atom, 8, BondType.DOUBLE);
        return (charge == 0 && numOfDoubleBondedOxygen >= 1 && bond - impHNo + radical >= 4)
            ? setValenceOfNWithDoubleBondO(numOfDoubleBondedOxygen, bond, radical)
            : setValenceOfN(valence, bond, impHFromCharge, radical);
    }
}
