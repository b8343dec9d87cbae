/*
 * Computes the free valence electron count of a halogen atom (atomic numbers 9, 17, 35, 53, 85)
 * from its bonding electrons, formal charge and radical count, and returns an exact Valence or a
 * local error. The public entry rejects other elements with ValenceColumnException, then branches
 * on charge and radical. Only the neutral, radical-free case goes to a helper, which recognises
 * oxoacid patterns and all-halogen or all-fluorine hypervalent forms. The oxoacid arithmetic lives
 * in its own method.
 */
package beldetia.core.calculations.valencecheck;

import beldetia.struc.BondType;

/**
 * Handles the calculation of valence for an atom in column 17 (halogens). The atom
 * can possess an attached radical, so it is capable to form one complete valence shell.
 * Prerequisite: the molecule does not contain aromatic bond.
 */
public final class FreeValenceElectronCountForColumn17 {

    private static final int VALENCE = 1;

    /**
     * Halogen atomic numbers in ascending order; the three-bond check relies on this order,
     * because it counts ligands only of halogens lighter than the atom itself.
     */
    private static final int[] HALOGENS = {9, 17, 35, 53, 85};

    private FreeValenceElectronCountForColumn17() {
    }

    public static <AtomReference> Valence checkValenceFor17Group(MoleculeWithValence<AtomReference> molecule, AtomReference ref) throws ValenceColumnException {
        int atno = molecule.getAtomicNumber(ref);
        if (!(atno == 9 || atno == 17 || atno == 35 || atno == 53 || atno == 85)) {
            throw new ValenceColumnException("Calling column 17 for atom number: " + atno);
        }

        int bondingElectronCount = ValenceCalculatorUtil.calcElectronsInBonds(molecule, ref);

        int charge = molecule.getCharge(ref);

        int radical = molecule.getRadicalCount(ref);
        // Radical electrons count as used alongside bonding electrons, so an anion with one bond
        // and no radical gives a free count of -1.
        int usedElectrons = bondingElectronCount + radical;

        int freeValence = 0;
        if (charge < 0) {
            if (charge != -1) {
                return Valence.createValenceError();
            }
            // Only a single negative charge is accepted; the anion's free count is minus all used
            // electrons, e.g. a fluoride with no bonds or radical gives 0.
            freeValence = -usedElectrons;
        } else {
            if (charge == 0) {
                if (radical == 0) {
                    freeValence = checkHalogensNoRadicalNoCharge(bondingElectronCount, molecule, ref);
                } else if (radical == 1) {
                    // A neutral atom with one radical already fills its shell, so every bond makes
                    // the count negative, e.g. one bond gives -1.
                    freeValence = 0 - bondingElectronCount;
                } else {
                    return Valence.createValenceError();
                }
            } else if (charge == 1) {
                // A cation counts as exactly saturated only when its bonding electrons, less its
                // implicit hydrogens, are exactly two; any other count is a local error.
                if (bondingElectronCount - molecule.getImplicitHCount(ref) == 2) {
                    return Valence.createExactValence(0);
                } else {
                    return Valence.createValenceError();
                }
            } else if (charge > 1) {
                return Valence.createValenceError();
            }
        }
        return Valence.createExactValence(freeValence);
    }

    /**
     * Calculates the free valence electron count of a neutral halogen without radical.
     * Halogen oxoacids (at least one singly and one doubly bonded oxygen) are handled separately;
     * otherwise the result depends on the bonding electron count and on the halogen and oxygen ligands.
     * Iodine can have 7 bonds if all of them are fluorine ligands.
     **/
    private static <AtomReference> int checkHalogensNoRadicalNoCharge(int bondingElectronCount, MoleculeWithValence<AtomReference> molecule, AtomReference ref) {
        // The -1 default stays the result for five or seven bonding electrons when none of the
        // ligand patterns below matches.
        int result = -1;

        int currentAtomNumber = molecule.getAtomicNumber(ref);

        int numberOfSingleBondOxygen = ValenceCalculatorUtil.numberOfSpecificLigandWithSpecificBondType(molecule, ref, 8, BondType.SINGLE);
        int numberOfDoubleBondOxygen = ValenceCalculatorUtil.numberOfSpecificLigandWithSpecificBondType(molecule, ref, 8, BondType.DOUBLE);
        // Any mix of single- and double-bonded oxygen goes to the oxoacid formula, whatever the
        // bonding electron count.
        if (numberOfSingleBondOxygen > 0 && numberOfDoubleBondOxygen > 0) {
            result = checkHalogenOxoacid(numberOfDoubleBondOxygen, bondingElectronCount);
        } else {
            if (bondingElectronCount == 0) {
                // A bare neutral halogen has one free electron, and one bond saturates it to 0.
                result = 1;
            } else if (bondingElectronCount == 1) {
                result = 0;
            } else if (bondingElectronCount == 3) {
                // With three bonds, three single-bonded ligands of one lighter halogen give 0,
                // e.g. chlorine with three fluorines; otherwise the entries that are not lighter
                // set the result to 1 - 3 = -2.
                for (int i = 0; i < HALOGENS.length; i++) {
                    if (HALOGENS[i] < currentAtomNumber) {
                        int numOfHalogenLigands = ValenceCalculatorUtil.numberOfSpecificLigandWithSpecificBondType(molecule, ref, HALOGENS[i], BondType.SINGLE);
                        if (numOfHalogenLigands == 3) {
                            return 0;
                        }
                    } else {
                        result = 1 - bondingElectronCount;
                    }
                }

                if (numberOfSingleBondOxygen == 1 && numberOfDoubleBondOxygen == 1 && currentAtomNumber > 9) {
                    result = 0;
                }
            } else if (bondingElectronCount == 5) {
                // Five single-bonded fluorines saturate the atom to 0; other five-bond patterns
                // keep -1.
                int numOfFluorLigands = ValenceCalculatorUtil.numberOfSpecificLigandWithSpecificBondType(molecule, ref, 9, BondType.SINGLE);
                if (numOfFluorLigands == 5) {
                    result = 0;
                }

                if (numberOfSingleBondOxygen == 1 && numberOfDoubleBondOxygen == 2 && currentAtomNumber > 9) {
                    result = 0;
                }
            } else if (bondingElectronCount == 7) {
                // Seven bonds are accepted only for iodine with seven single-bonded fluorine
                // ligands.
                if (currentAtomNumber == 53) {
                    int numOfFluorLigands = ValenceCalculatorUtil.numberOfSpecificLigandWithSpecificBondType(molecule, ref, 9, BondType.SINGLE);
                    if (numOfFluorLigands == 7) {
                        result = 0;
                    }
                }

                if (numberOfSingleBondOxygen == 1 && numberOfDoubleBondOxygen == 3 && currentAtomNumber > 9) {
                    result = 0;
                }
            } else {
                // Remaining counts such as 2, 4 or 6 give 1 minus the count, e.g. 1 - 2 = -1.
                result = 1 - bondingElectronCount;
            }
        }
        return result;
    }

    /**
     * Adds a fixed 1 plus two per double-bonded oxygen to the negated bonding count; chlorine with
     * one single and two double oxygen bonds has 5 bonding electrons and gives -5 + 1 + 4 = 0.
     */
    private static int checkHalogenOxoacid(int doubleO, int usedElectrons) {
        //here are iodine, chlorine, etc. are also handled
        int electonsInO = 1 + doubleO * 2;
        return -usedElectrons + electonsInO;
    }
}
