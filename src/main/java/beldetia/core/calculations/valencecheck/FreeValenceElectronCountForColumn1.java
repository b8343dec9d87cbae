/*
 * Computes the free valence of hydrogen and of the alkali metals from bond electrons, charge and
 * radical count, and returns a valence error when any of these is out of range.
 */
package beldetia.core.calculations.valencecheck;

/**
 *
 * Freevalence counting for 1.st group atoms
 */
public final class FreeValenceElectronCountForColumn1 {
    
    private FreeValenceElectronCountForColumn1(){
    }
    
    public final static <AtomReference> Valence checkValencefor1Group( MoleculeWithValence<AtomReference> molecule,
     AtomReference atom) throws ValenceColumnException {
        final int atno = molecule.getAtomicNumber(atom);
        // Atomic numbers 3, 11, 19, 37, 55 and 87 share the metal rule; any number other than
        // these and 1 throws ValenceColumnException.
        switch (atno) {
            case 1:
                return checkValenceOfH(molecule,atom);
            case 3:
            case 11:
            case 19:
            case 37:
            case 55:
            case 87:
                return checkValenceOf1stGroupMetals(molecule,atom);
            default: 
                throw new ValenceColumnException("Bad atom number: "+atno);
    }
    }
    
    private static <AtomReference> Valence checkValenceOf1stGroupMetals(MoleculeWithValence<AtomReference> molecule,  AtomReference atom) {
        final int electronsInBonds = ValenceCalculatorUtil.calcElectronsInBonds(molecule,atom);
        // A negative bond electron count is an error, and it is checked before charge or radicals
        // are read.
        if (electronsInBonds < 0) {
            return Valence.createValenceError();}
        final int charge = molecule.getCharge(atom);
            
        // Only charges 0 and +1 pass, and at most one radical.
        if (!(0<=charge && charge <=1)) {
                return  Valence.createValenceError();
            }
        final int radical = molecule.getRadicalCount(atom);
            
        if (radical>1) {
                return  Valence.createValenceError();
            }
        final int freeValence;
        // An unbonded neutral metal with no radical gets 0 rather than 1. Otherwise the result is
        // subtracted from 1: a bond electron count of 1 gives 1-1-0-0 = 0, and charge +1 alone
        // gives 1-0-0-1 = 0.
        if (electronsInBonds ==0 && charge ==0 && radical ==0) {
            freeValence = 0;
        } else {
            freeValence = 1 - electronsInBonds - radical - charge;
        }
            
        return Valence.createExactValence(freeValence);
    }
    
    private static <AtomReference> Valence checkValenceOfH(MoleculeWithValence<AtomReference> molecule, AtomReference atom) {
        final int electronsInBonds = ValenceCalculatorUtil.calcElectronsInBonds(molecule,atom);
        if (electronsInBonds < 0) {
            return Valence.createValenceError();}
        // The charge is taken as an absolute value, so +1 and -1 each use up the single electron.
        final int  absCharge =Math.abs(molecule.getCharge(atom));
            
        if (absCharge>1) {
                return  Valence.createValenceError();
            }
        final int radical = molecule.getRadicalCount(atom);
            
        if (radical>1) {
                return  Valence.createValenceError();
            }
        final int freeValence = 1 - electronsInBonds - radical - absCharge;
        // A result of 1 means no bond electrons, charge or radical, and it is reported as an
        // error. A bond electron count of 1 gives 1-1-0-0 = 0.
        if (freeValence == 1) {
            return Valence.createValenceError();
        }
        return Valence.createExactValence(freeValence);
    }
}
