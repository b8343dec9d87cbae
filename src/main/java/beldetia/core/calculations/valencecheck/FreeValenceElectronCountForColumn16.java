/*
 * Computes the free valence of a chalcogen (8, 16, 34, 52, 84) as a Valence or a valence error,
 * from bond electrons, charge, radicals and, for the heavier atoms, implicit hydrogens. Oxygen
 * uses a small charge table around a base of 2. Sulfur and heavier atoms choose a base of 2, 4 or
 * 6 from how many electrons are used, with separate rules for neutral, negative and positive
 * charge. The aromatic entry point fixes the charge at 0, counts aromatic bonds, and sends every
 * non-oxygen atom to a sulfur variant with special cases for exactly two aromatic bonds.
 */
package beldetia.core.calculations.valencecheck;

import beldetia.struc.BondType;

public final class FreeValenceElectronCountForColumn16 {

    private static final int VALENCE = 2;

    private FreeValenceElectronCountForColumn16() {
    }

    public static <AtomReference> Valence checkValencefor16Group(
        MoleculeWithValence<AtomReference> molecule, AtomReference ref
    ) throws ValenceColumnException {
        final int bondingElectronCount = ValenceCalculatorUtil.calcElectronsInBonds(molecule, ref);
        final int charge = molecule.getCharge(ref);
        final int radical = molecule.getRadicalCount(ref);
        Valence freeValence;
        // More than two radicals, or a negative bond count, is an error. It is checked before the
        // switch, so it takes precedence over the column exception.
        if (bondingElectronCount < 0 || radical > VALENCE) {
            return Valence.createValenceError();
        }
        final int atno = molecule.getAtomicNumber(ref);
        switch (atno) {
            case 8:
                freeValence = checkValenceForO(bondingElectronCount, charge, radical);
                break;
            case 16:
            case 34:
            case 52:
            case 84:
                freeValence = checkValenceForS(molecule, ref, bondingElectronCount,
                    charge, radical, molecule.getImplicitHCount(ref));
                break;
            default:
                throw new ValenceColumnException("Calling column 16 for atom number: " + atno);
        }
        return freeValence;
    }

    /**
     * For a neutral atom, used counts of 0, above 6, 3 and 5 are matched first. Other counts fall
     * back to bands on real, the used count minus implicit hydrogens. With no implicit H, used 2,
     * 4 and 6 each give 0. Used 5 gives 1 with no implicit H and -1 with any.
     */
    private static <AtomReference> Valence checkValenceForS(
        MoleculeWithValence<AtomReference> molecule, AtomReference atom,
        int bondingElectrons, int charge, int radical, int implicitHCount
    ) {
        int freeValence = 0;
        int usedElectrons = bondingElectrons + radical;
        int real = usedElectrons - implicitHCount;
        if (charge == 0) {
            if (usedElectrons == 0) {
                freeValence = 2;
            } else if (usedElectrons > 6) {
                if (real > 4) {
                    freeValence = 6 - usedElectrons;
                } else if (real > 2) {
                    freeValence = 4 - usedElectrons;
                } else {
                    freeValence = 2 - usedElectrons;
                }
            } else if (usedElectrons == 3) {
                freeValence = -1;
            } else if (usedElectrons == 5) {
                if (implicitHCount > 0) {
                    freeValence = -1;
                } else {
                    freeValence = 1;
                }
            } else if (radical > 0 && real == 2) {
                freeValence = 2 - usedElectrons;
            } else if (real < 3) {
                freeValence = 2 - usedElectrons;
            } else {
                freeValence = usedElectrons % 2;
            }
        } else if (charge < 0) {
            if (charge < -2) {
                return Valence.createValenceError();
            }
            // Charge -2 starts from 0 and charge -1 from 1, and used electrons are then
            // subtracted. If the result is -4 or lower and exactly two double-bonded oxygens are
            // attached, 4 is added back. For example, charge -1 with used 5 gives -4, which
            // becomes 0 with two such oxygens.
            freeValence = charge == -2 ? 0 : 1;
            freeValence = freeValence - usedElectrons;
            if (freeValence <= -4) {
                final int doubleBondedOxygenCount = ValenceCalculatorUtil.numberOfSpecificLigandWithSpecificBondType(molecule,
                    atom, 8, BondType.DOUBLE);
                if (doubleBondedOxygenCount == 2) {
                    freeValence += 4;
                }
            }
        } else {
            if (charge > 6) {
                return Valence.createValenceError();
            }
            // Charge 5 or 6 always uses base 6. Charge 3 or 4 uses base 6 only when used plus
            // charge exceeds 4, and base 4 otherwise.
            if (charge > 4) {
                freeValence = 6 - charge - usedElectrons;
            } else if (charge > 2) {
                if (usedElectrons + charge > 4) {
                    freeValence = 6 - charge - usedElectrons;
                } else {
                    freeValence = 4 - charge - usedElectrons;
                }
            } else {
                // For charge 1 or 2 the band is chosen on the used count without implicit
                // hydrogens, and those hydrogens are subtracted again at the end. For example, S+
                // with used 3 and 1 implicit H drops to 2; 2+1 = 3 selects base 4, giving 4-1-2 =
                // 1 and then 0.
                usedElectrons = usedElectrons - implicitHCount;
                if (usedElectrons + charge > 4) {
                    freeValence = 6 - charge - usedElectrons;
                } else if (usedElectrons + charge > 2) {
                    freeValence = 4 - charge - usedElectrons;
                } else {
                    freeValence = 2 - charge - usedElectrons;
                }
                freeValence = freeValence - implicitHCount;
            }
        }
        return Valence.createExactValence(freeValence);
    }

    /**
     * Charge 0 or 6 leaves impHNo unchanged, and a negative charge is added to it (O- with one
     * bond electron gives -1 + 1 = 0). Charge 5 subtracts 1 and charge 2 adds 2. Charges 1, 3 and
     * 4 add charge % 2, so O+ with three bond electrons gives -1 + 1 = 0. A charge above 6 is an
     * error.
     */
    private static Valence checkValenceForO(
        int bondingElectrons, int charge, int radical
    ) {
        int freeValence = 0;
        int impHNo = VALENCE - bondingElectrons - radical;
        if (charge == 0 || charge == VALENCE * 3) {
            freeValence = impHNo;
        } else if (charge < 0) {
            freeValence = charge + impHNo;
        } else {
            if (charge > 6) {
                return Valence.createValenceError();
            }
            if (charge == VALENCE + 3) {
                freeValence = impHNo - 1;
            } else if (charge == VALENCE) {
                freeValence = impHNo + VALENCE;
            } else {
                freeValence = impHNo + charge % VALENCE;
            }
        }
        return Valence.createExactValence(freeValence);
    }

    /**
     * Calls getLigandCount again on every pass of the loop; only ligands joined by an AROMATIC
     * bond are counted.
     */
    private static <AtomReference> int countAromaticBonds(
        MoleculeWithValence<AtomReference> molecule, final AtomReference ref
    ) {
        int numOfAromBonds = 0;
        for (int i = 0; i < molecule.getLigandCount(ref); i++) {
            if (molecule.getLigandBondType(ref, i) == BondType.AROMATIC) {
                numOfAromBonds++;
            }
        }
        return numOfAromBonds;
    }

    /**
     * Any atomic number other than 8 takes the sulfur-style branch, so this path raises no column
     * exception.
     */
    public static <AtomReference> Valence checkAromaticValencefor16Group(
        MoleculeWithValence<AtomReference> molecule, final AtomReference atom
    ) {
        final int bondingElectronCount = ValenceCalculatorUtil.calcAromaticElectronsInBonds(molecule, atom);
        // The charge is already taken into the corrected column (N-), so it is ignored.
        final int charge = 0;
        final int radical = molecule.getRadicalCount(atom);
        final int implicitHCount = molecule.getImplicitHCount(atom);
        if (bondingElectronCount < 0 || radical > VALENCE) {
            return Valence.createValenceError();
        }
        Valence freeValence;
        final int atno = molecule.getAtomicNumber(atom);
        final int numOfAromBonds = countAromaticBonds(molecule, atom);
        if (atno == 8) {
            freeValence = checkValenceForO(bondingElectronCount, charge, radical);
        } else {
            freeValence = checkAromaticValenceForS(molecule, atom,
                bondingElectronCount, charge, radical, implicitHCount, numOfAromBonds);
        }
        return freeValence;
    }

    /**
     * Follows checkValenceForS except for two cases keyed on exactly two aromatic bonds. A neutral
     * used count of 5 then gives -1 whatever the implicit hydrogens, and charge 1 or 2 always
     * takes base 4. Since the public entry here passes charge 0, only the neutral rules are
     * reached from it.
     */
    private static <AtomReference> Valence checkAromaticValenceForS(
        MoleculeWithValence<AtomReference> molecule, AtomReference atom,
        int bondingElectrons, int charge, int radical, int implicitHCount, int numOfAromBonds
    ) {
        int freeValence = 0;
        int usedElectrons = bondingElectrons + radical;
        int real = usedElectrons - implicitHCount;
        if (charge == 0) {
            if (usedElectrons == 0) {
                freeValence = 2;
            } else if (usedElectrons > 6) {
                if (real > 4) {
                    freeValence = 6 - usedElectrons;
                } else if (real > 2) {
                    freeValence = 4 - usedElectrons;
                } else {
                    freeValence = 2 - usedElectrons;
                }
            } else if (usedElectrons == 3) {
                freeValence = -1;
            } else if (usedElectrons == 5) {
                if (numOfAromBonds == 2) {
                    freeValence = -1;
                } else if (implicitHCount > 0) {
                    freeValence = -1;
                } else {
                    freeValence = 1;
                }
            } else if (radical > 0 && real == 2) {
                freeValence = 2 - usedElectrons;
            } else if (real < 3) {
                freeValence = 2 - usedElectrons;
            } else {
                // Used 4 with real 4 falls through to parity and gives 0, while used 6 caught
                // earlier as real-based would also give 0.
                freeValence = usedElectrons % 2;
            }
        } else if (charge < 0) {
            if (charge < -2) {
                return Valence.createValenceError();
            }
            freeValence = charge == -2 ? 0 : 1;
            freeValence = freeValence - usedElectrons;
            if (freeValence <= -4) {
                final int doubleBondedOxygenCount = ValenceCalculatorUtil.numberOfSpecificLigandWithSpecificBondType(molecule,
                    atom, 8, BondType.DOUBLE);
                if (doubleBondedOxygenCount == 2) {
                    freeValence += 4;
                }
            }
        } else {
            if (charge > 6) {
                return Valence.createValenceError();
            }
            if (charge > 4) {
                freeValence = 6 - charge - usedElectrons;
            } else if (charge > 2) {
                if (usedElectrons + charge > 4) {
                    freeValence = 6 - charge - usedElectrons;
                } else {
                    freeValence = 4 - charge - usedElectrons;
                }
            } else {
                usedElectrons = usedElectrons - implicitHCount;
                // With two aromatic bonds, charge 1 and used 2 after removing hydrogens gives
                // 4-1-2 = 1 before the final hydrogen subtraction.
                if (numOfAromBonds == 2) {
                    freeValence = 4 - charge - usedElectrons;
                } else if (usedElectrons + charge > 4) {
                    freeValence = 6 - charge - usedElectrons;
                } else if (usedElectrons + charge > 2) {
                    freeValence = 4 - charge - usedElectrons;
                } else {
                    freeValence = 2 - charge - usedElectrons;
                }
                freeValence = freeValence - implicitHCount;
            }
        }
        return Valence.createExactValence(freeValence);
    }
}
