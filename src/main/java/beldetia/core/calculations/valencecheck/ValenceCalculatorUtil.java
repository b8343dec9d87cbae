/*
 * Sorts atoms by how many electrons they can add to a delocalized system, and counts the electrons
 * an atom uses in its bonds. Each atom is mapped to a corrected column. Third-period atomic
 * numbers are folded down by 8. A charged atom is then shifted by its charge, and a neutral atom
 * is lowered by the exocyclic double-bond correction from exocyclicBondCorrection and ligandCheck.
 * Columns 5 to 8 choose a boron-, carbon-, nitrogen- or oxygen-like rule, and any other column
 * gives the empty error array. getBasicValence follows the same path and also pairs the result
 * with a Valence from the matching group checker.
 */
package beldetia.core.calculations.valencecheck;

import beldetia.struc.BondType;
import beldetia.struc.PeriodicSystem;

/**
 * Provides utility functions for performing the valence check
 * algorithm. 
 */
class ValenceCalculatorUtil
{

    /**
     * The empty array is the error result, so callers detect failure by a length of zero. This
     * array and the ones below are returned directly, not copied, so every caller shares the same
     * instances and none may write into them.
     */
    private static int valenceError[] = new int[0];

    private static int zero[] = {0};

    private static int one[] = {1};

    private static int two[] = {2};

    /**
     * An array with two entries lists every electron count the atom may contribute, and the choice
     * is left to the caller.
     */
    private static int oneOrTwo[] = {1,2};

    private static int zeroOrOne[] = {0,1};

    /**
     * Returns the candidate electron counts for one atom, or the empty error array. An atom is
     * rejected before any column is computed if its charge magnitude is above 1, its ligands plus
     * radicals exceed three, or its atomic number is above 16.
     */
    static <AtomReference> int[] getPossibleDelocElectronCount(
        MoleculeWithValence<AtomReference> molecule,
        AtomReference atom)
    {
        int charge = molecule.getCharge(atom);
        int ligandCount = molecule.getLigandCount(atom);
        int radical = molecule.getRadicalCount(atom);
        // charge * charge > 1 tests for a charge magnitude above 1, so only charges -1, 0 and +1
        // pass.
        if ((charge * charge > 1) ||
            ((ligandCount + radical) > 3) ||
            (molecule.getAtomicNumber(atom) > 16))
        {
            return valenceError;
        }
        int[] result = null;
        int correctedColumnNumber = getCorrectedColumnNumber(
            molecule, atom);
        // Example: a neutral nitrogen with three ligands and a double bond to oxygen gets
        // correction -1, so column 6 and one electron. N+ gives 7 - 1 = 6, and C- gives 6 + 1 = 7,
        // so C- is handled like nitrogen.
        switch (correctedColumnNumber)
        {
            case 5:
                result = calculateBoronLikeDelocalizedElectronCount(
                    molecule, atom);
                break;
            case 6:
                result = one;
                break;
            case 7:
                result = calculateNitrogenLikeDelocalizedElectronCount(
                    molecule, atom);
                break;
            case 8:
                result = calculateOxygenLikeDelocalizedElectronCount(
                    molecule, atom);
                break;
            // A -1000 correction from ligandCheck always ends here, because no column below 5 is
            // handled.
            default:
                result = valenceError;
                break;
        }
        return result;
    }

    private static <AtomReference> int[]
    calculateNitrogenLikeDelocalizedElectronCount(
        MoleculeWithValence<AtomReference> molecule,
        AtomReference atom)
    {
        // Three ligands or any radical fix the count at two. With fewer ligands and no radical,
        // both one and two are possible.
        if ((molecule.getLigandCount(atom) == 3) ||
            (molecule.getRadicalCount(atom) != 0))
        {
            return two;
        }

        return oneOrTwo;
    }

    private static <AtomReference> int[]
    calculateOxygenLikeDelocalizedElectronCount(
        MoleculeWithValence<AtomReference> molecule,
        AtomReference atom)
    {
        int ligandCount = molecule.getLigandCount(atom);
        int radical = molecule.getRadicalCount(atom);
        // Every caller admits at most three ligands plus radicals, so this branch means exactly
        // three. It is accepted only for an atomic number above 10 with exactly one double-bonded
        // oxygen ligand. Example: neutral sulfur with =O and two other ligands gives two.
        if ((ligandCount + radical) > 2)
        {
            int atno = molecule.getAtomicNumber(atom);
            if (atno > 10)
            {
                int doubleBondedOxygenCount = numberOfSpecificLigandWithSpecificBondType(
                    molecule, atom, 8, BondType.DOUBLE);
                if (doubleBondedOxygenCount == 1)
                {
                    return two;
                }
            }

            return valenceError;
        }

        return two;
    }

    private static <AtomReference> int[]
    calculateBoronLikeDelocalizedElectronCount(
        MoleculeWithValence<AtomReference> molecule,
        AtomReference atom)
    {
        // Three ligands or any radical fix the count at zero; otherwise zero or one are both
        // possible.
        if ((molecule.getLigandCount(atom) == 3) ||
            (molecule.getRadicalCount(atom) != 0))
        {
            return zero;
        }

        return zeroOrOne;
    }

    /**
     * Subtracting 8 maps Al, Si, P and S (13 to 16) onto columns 5 to 8, while 9 to 12 fold to 1
     * to 4, which no rule handles. A charged atom moves one column against its charge, and only a
     * neutral atom takes the exocyclic correction.
     */
    private static <AtomReference> int getCorrectedColumnNumber(
        MoleculeWithValence<AtomReference> molecule,
        AtomReference atom)
    {
        int atno = molecule.getAtomicNumber(atom);
        int charge = molecule.getCharge(atom);
        if (atno > 8)
        {
            atno = atno - 8;
        }
        if (charge == 0)
        {
            return atno + exocyclicBondCorrection(molecule, atom);
        }
        else
        {
            return atno - charge;
        }
    }

    /**
     * Returns the first non-zero ligandCheck result among the double bonds, with ring membership
     * ignored, so the ligand order of the molecule decides between several qualifying ligands.
     * Returns 0 if no double bond qualifies.
     */
    private static <AtomReference> int exocyclicBondCorrection(
        MoleculeWithValence<AtomReference> molecule,
        AtomReference atom)
    {
        //atom with 2 or less ligands can not give correction
        int ligands = molecule.getLigandCount(atom);
        if (ligands > 2)
        {
            int atno = molecule.getAtomicNumber(atom);
            for (int i = 0 ; i < ligands; i++)
            {
                AtomReference ligand = molecule.getLigand(atom, i);
                if (molecule.getLigandBondType(atom, i) == BondType.DOUBLE )
                {
                    int correction = ligandCheck(
                        molecule, atno, ligand, true);
                    if (correction != 0)
                    {
                        return correction;
                    }
                }
            }
        }
        return 0;
    }

    /**
     * Returns -1, -1000 or 0 for a central atom of unfolded atomic number atno and one of its
     * ligands. For N or P, oxygen gives -1 and any other ligand gives -1000. For C or Si, oxygen
     * gives -1. N, P or S also give -1, and so does an accepted special ligand above the element
     * count, but both only when ignoreAmbiguous is true or the ligand is outside a ring. A
     * rejected special ligand gives -1000. All other cases give 0.
     */
    static <AtomReference> int ligandCheck(
        MoleculeWithValence<AtomReference> molecule,
        int atno,
        AtomReference ligand,
        boolean ignoreAmbiguous)
    {
        int ligandAtno = molecule.getAtomicNumber(ligand);
        
        if (atno == 7 || atno == 15)
        {
            return ligandAtno == 8
                ? -1
                : -1000;
        }
        else if (atno == 6 || atno == 14)
        {
            if (ligandAtno == 8)
            {
                return -1;
            }
            
            if ( (ligandAtno == 7 || ligandAtno == 15 || ligandAtno == 16)
                && (ignoreAmbiguous || !molecule.isAtomInRing(ligand)))
            {
                return -1;
            }

            if (ligandAtno > PeriodicSystem.getElementCount())
            {
                if (molecule.isAcceptedSpecialLigand(ligand) == true
                    && (ignoreAmbiguous || !molecule.isAtomInRing(ligand)))
                {
                    return -1;
                }
                return -1000;
            }
        }
        return 0;
    }

    static <AtomReference> int calcElectronsInBonds(
        MoleculeWithValence<AtomReference> molecule,
        AtomReference atom)
    {
        // A negative free attachment count is passed back unchanged as the result.
        int freeAttachmentPoints = molecule.getFreeAttachmentPoints(atom);
        if (freeAttachmentPoints < 0)
        {
            return freeAttachmentPoints;
        }
        int electrons = 0;
        electrons += freeAttachmentPoints;
        // Example: two bonds of value 1 and two implicit hydrogens give 0 + 1 + 1 + 2 = 4.
        for (int i = 0; i < molecule.getLigandCount(atom); i++)
        {
            electrons += molecule.getLigandBondType(atom, i).getValue();
        }
        electrons += molecule.getImplicitHCount(atom);
        return electrons;
    }

    /**
     * Works like calcElectronsInBonds, except that aromatic bonds are replaced by the estimate
     * below and the exocyclic correction is added at the end.
     */
    static <AtomReference> int calcAromaticElectronsInBonds(
        MoleculeWithValence<AtomReference> molecule,
        AtomReference atom)
    {
        int freeAttachmentPoints = molecule.getFreeAttachmentPoints(atom);
        if (freeAttachmentPoints < 0)
        {
            return freeAttachmentPoints;
        }
        int electrons = 0;
        electrons += freeAttachmentPoints;
        int aromBondCount = 0;
        int singleBondCount = 0;
        int bondCount = molecule.getLigandCount(atom);
        for (int i = 0; i < bondCount; i++)
        {
            int bondValue
                = molecule.getLigandBondType(atom, i).getValue();
            // Bond values above 3 are never summed; only the aromatic ones are counted, and the
            // rest add nothing.
            if (bondValue >  3)
            {
                if (bondValue == BondType.AROMATIC.getValue())
                {
                    aromBondCount++;
                }
                continue;
            }
            if (bondValue == 1)
            {
                singleBondCount++;
            }
            electrons += bondValue;
        }
        // A lone aromatic bond adds 2 when it is the only bond, when the one other bond is single,
        // or, with three or more bonds, when exactly two are single; it adds 1 in every other
        // case.
        if (aromBondCount == 1)
        {
            if (bondCount == 1)
            {
                electrons += 2;
            }
            else if (bondCount == 2)
            {
                if (singleBondCount == 1)
                {
                    electrons += 2;
                }
                else
                {
                    electrons += 1;
                }
            }
            else
            {
                if (singleBondCount == 2)
                {
                    electrons += 2;
                }
                else
                {
                    electrons += 1;
                } 
            }
        }
        else if (aromBondCount > 1)
        {
            // Adds n + n/2 with integer division, so 2 aromatic bonds add 3 and 3 add 4. Example:
            // a ring carbon with two aromatic bonds and one hydrogen totals 3 + 1 = 4.
            electrons += aromBondCount + aromBondCount / 2;
        }
        electrons += molecule.getImplicitHCount(atom);
        // A -1000 correction leaves the total far below zero.
        electrons += exocyclicBondCorrection(molecule, atom);
        return electrons;
    }

    /**
     * Counts ligands whose bond to atom has exactly the given type and whose atomic number equals
     * ligandAtno.
     */
    static <AtomReference> int numberOfSpecificLigandWithSpecificBondType(
        MoleculeWithValence<AtomReference> molecule,
        AtomReference atom, int ligandAtno, BondType bondType)
    {
        int numOfSatisfyingLigands = 0;
        for (int i = 0; i < molecule.getLigandCount(atom); i++)
        {
            if ((molecule.getLigandBondType(atom, i) == bondType) &&
                (molecule.getAtomicNumber(
                    molecule.getLigand(atom, i)) == ligandAtno))
            {
                numOfSatisfyingLigands++;
            }
        }
        return numOfSatisfyingLigands;
    }

    /**
     * Returns true if the given atom is a special atom, i.e. its atomic
     * number is 0 or greater than the total number of possible elements.
     */
    protected static <AtomReference> boolean isSpecialAtom(
        MoleculeWithValence<AtomReference> molecule,
        AtomReference atom)
    {
        int atno = molecule.getAtomicNumber(atom);
        // Atomic number 0 counts as special, as does any number above the element count.
        return ((atno == 0) || (atno > PeriodicSystem.getElementCount()));
    }

    /**
     * Holds the candidate electron counts together with the Valence from the group checker for the
     * same column. The array is stored by reference.
     */
    public static class AromaticValenceInfo
    {
        private int[] valenceValue;

        private Valence valence;

        public AromaticValenceInfo(int[] valenceValue, Valence valence)
        {
            this.valenceValue = valenceValue;
            this.valence = valence;
        }

        public int[] getValenceValue()
        {
            return valenceValue;
        }

        public Valence getValence()
        {
            return valence;
        }
    }

    /**
     * Computes the same column as getPossibleDelocElectronCount, but inline, so that the exocyclic
     * correction is still available for the group 13 checker. An early rejection returns a local
     * valence error, while an unhandled column returns a general valence error.
     */
    static <AtomReference> AromaticValenceInfo getBasicValence(
        MoleculeWithValence<AtomReference> molecule, AtomReference atom)
        throws ValenceColumnException
    {
        int charge = molecule.getCharge(atom);
        int ligandCount = molecule.getLigandCount(atom);
        int radical = molecule.getRadicalCount(atom);
        if ((charge * charge > 1) ||
            ((ligandCount + radical) > 3) || (molecule.getAtomicNumber(atom) > 16))
        {
            return new AromaticValenceInfo(valenceError, Valence.createLocalValenceError());
        }
        int correctedColumnNumber = 0;
        int atNo = molecule.getAtomicNumber(atom);
        if (atNo > 8)
        {
            atNo = atNo - 8;
        }
        // The correction is computed for charged atoms too, but only a zero charge adds it to the
        // column. The column 13 checker receives it either way.
        int correction = exocyclicBondCorrection(molecule, atom);
        if (charge == 0)
        {
            correctedColumnNumber = atNo + correction;
        }
        else
        {
            correctedColumnNumber = atNo - charge;
        }
        int[] valenceValue = null;
        Valence valence = null;
        switch (correctedColumnNumber)
        {
            case 5:
                valenceValue = calculateBoronLikeDelocalizedElectronCount(molecule, atom);
                valence = FreeValenceElectronCountForColumn13.checkAromaticValencefor13Group(correction, molecule, atom);
                break;
            case 6:
                valenceValue = one;
                valence = FreeValenceElectronCountForColumn14.checkAromaticValencefor14Group(molecule, atom);
                break;
            case 7:
                valenceValue = calculateNitrogenLikeDelocalizedElectronCount(molecule, atom);
                valence = FreeValenceElectronCountForColumn15.checkAromaticValencefor15Group(molecule, atom);
                break;
            case 8:
                valenceValue = calculateOxygenLikeDelocalizedElectronCount(molecule, atom);
                valence = FreeValenceElectronCountForColumn16.checkAromaticValencefor16Group(molecule, atom);
                break;
            default:
                valenceValue = valenceError;
                valence = Valence.createValenceError();
                break;
        }

        return new AromaticValenceInfo(valenceValue, valence);
    }

}
