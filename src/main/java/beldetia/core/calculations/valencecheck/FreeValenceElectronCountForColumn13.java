/*
 * Computes free valence for boron and for aluminium, gallium, indium and thallium, starting from a
 * fixed valence of 3 and subtracting bond electrons, charge and radical terms. Boron converts its
 * charge through a separate rule, the heavier elements have their own rules for unbonded atoms,
 * and the aromatic variant subtracts only aromatic bond electrons and radicals.
 */
package beldetia.core.calculations.valencecheck;

public final class FreeValenceElectronCountForColumn13 {

    private FreeValenceElectronCountForColumn13() {

    }

    /**
     *
     * Freevalence counting for 13 atom
     * @param <AtomReference> atom reference type
     * @param molecule MoleculeWithValence reference
     * @param atom atom reference
     */
    public static <AtomReference> Valence checkValencefor13Group(MoleculeWithValence<AtomReference> molecule, AtomReference atom) throws ValenceColumnException {

        int valence = getValenceOfAtom();
        int bond = ValenceCalculatorUtil.calcElectronsInBonds(molecule,atom);
        int charge = molecule.getCharge(atom);
        int radical = molecule.getRadicalCount(atom);

        // The bond check runs after charge and radicals are read but before dispatch, so it
        // applies to every element in the column.
        if(bond<0)return Valence.createValenceError();

        Valence freeValence = null;

        // Any atomic number other than 5, 13, 31, 49 or 81 throws ValenceColumnException.
        switch(molecule.getAtomicNumber(atom)) {
            case 5:
                freeValence = checkValenceOfB(valence,bond,charge,radical);
                break;
            case 13:
            case 31:
            case 49:
            case 81:
                freeValence = checkValenceOfAlGaInTl(valence,bond,charge,radical);
                break;
            default:
                throw new ValenceColumnException("Calling column 13 for atom" +
                                                 molecule.getAtomicNumber(atom));
        }//switch atno
        return freeValence;
   }
    private static Valence checkValenceOfB(int valence,int bond,int charge,int radical) {
        int impHNo;
        int impHFromCharge = setImpHFromCharge(charge);

        // An error is returned when the charge is 4 or more or -6 or less (impHFromCharge above
        // 3), or when there are more than three radicals.
        if(impHFromCharge > 3) {
            return Valence.createValenceError();
        }
        if(radical > 3) {
            return Valence.createValenceError();
        }

        // For example, charge -1 gives impHFromCharge -1, so an unbonded anion gets 3-0+1-0 = 4;
        // charge +1 gives 3 minus bond electrons minus 1 minus radicals.
        impHNo = valence - bond - impHFromCharge - radical;

        return Valence.createExactValence(impHNo);
    }

    private static int getValenceOfAtom() {
        return 3;
    }

    private static int setImpHFromCharge(int charge) {
        int impHFromCharge = 0;
        if(charge > 0) {
            impHFromCharge = charge;
        } else if(charge < 0) {
            // A negative charge maps to its magnitude minus 2: -1 gives -1, -2 gives 0 and -3
            // gives 1.
            impHFromCharge = Math.abs(charge) - 2;
        } else {
            impHFromCharge = 0;
        }
        return impHFromCharge;
    }

    private static Valence checkValenceOfAlGaInTl(int valence,int bond,int charge,int radical) {
         int impHNo;

		if(bond == 0){
			// For unbonded atoms, a negative charge, a charge above 3, or charge plus radicals
			// above 3 is an error.
			if((charge < 0) || ( charge > 3) || (radical + charge > 3)){
				return Valence.createValenceError();
			}
			else{
				if((charge == 0) && (radical == 0)){
					return Valence.createExactValence(0);
				}
				else if((charge != 0) && (radical == 0)){
					// With no radical, charge +2 is an error while +1 or +3 give 0.
					if(charge == 2){
						return Valence.createValenceError();
					}
					else{
						return Valence.createExactValence(0);
					}
				}
				else if((radical != 0) && (charge == 0)){
					return Valence.createExactValence(valence - radical);
				}
				else if((radical != 0) && (charge != 0)){
					// With both radicals and charge, the result is 3 minus both; for example, one
					// radical and charge +1 give 1.
					return Valence.createExactValence(valence - radical - charge);
				}
				else
					return Valence.createValenceError();
			}
		}else{
			// Bonded atoms accept charges from -1 upward. For example, a bond electron count of 3
			// with charge -1 gives 3-3+1-0 = 1; lower charges are errors.
			if(charge >= -1){
				impHNo = valence - bond - charge - radical;
				 return Valence.createExactValence(impHNo);
            } else
                return Valence.createValenceError();
	}
    }

    public static <AtomReference> Valence checkAromaticValencefor13Group(
    int correction,MoleculeWithValence<AtomReference> molecule,
     AtomReference atom) {

        final int valence = getValenceOfAtom();
        // The result is 3 minus the aromatic bond electrons and radicals, and more than three
        // radicals is an error.
        final int bondingElectronCount = ValenceCalculatorUtil.calcAromaticElectronsInBonds(molecule,atom);
        final int radical = molecule.getRadicalCount(atom);
        final int usedElectrons = bondingElectronCount + radical;
        if(radical > 3) {
            return Valence.createValenceError();
        }
        return Valence.createExactValence(valence - usedElectrons);
    }
}
