/*
 * Derives free valence electron counts for a set of atoms joined by aromatic bonds by walking that
 * system outward from one atom. The basic valence info of each atom gives one or more possible
 * delocalized electron counts. Atoms with a single count are fixed, and atoms with two counts are
 * ambiguous and are registered in an AromaticGroupCollection. After the walk, the fixed total plus
 * a chosen contribution from the ambiguous atoms must be a Hückel number (4n+2), tried first from
 * implicit hydrogen counts and then by stepping through larger totals; if nothing fits, every atom
 * gets a global aromatic error.
 */
package beldetia.core.calculations.valencecheck;

import beldetia.struc.BondType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;

class AromaticValenceCalculator {
    
public static <AtomReference> Valence freeValenceElectronCountForAtom(MoleculeWithValence<AtomReference> molecule, AtomReference atom,boolean ignoreAmbiguous, int referenceSize) throws ValenceColumnException{           
            // Special atoms get an exact zero in both modes.
            if (ValenceCalculatorUtil.isSpecialAtom(molecule,atom)) {
                return Valence.createExactValence(0);
            } else {
                ValenceCalculatorUtil.AromaticValenceInfo basicValenceInfo = ValenceCalculatorUtil.getBasicValence(molecule,atom);                               
                int [] electronCounts = basicValenceInfo.getValenceValue();
                switch (electronCounts.length) {
                    // An empty count array means the atom has no usable basic valence.
                    case 0: return Valence.createValenceError();
                    case 1:
                        if (ignoreAmbiguous) {
                            // With ignoreAmbiguous set, a single count of 1 keeps the basic
                            // valence and any other single count adds one free electron.
                            int correction = electronCounts[0] == 1 ? 0 : 1;
                            return correctedValence(basicValenceInfo.getValence(),correction);                         
                        } else {                          
                            // Without ignoreAmbiguous, the whole system is solved with
                            // stopIfUndeterminable set to true, and only this atom's entry is
                            // taken from the result.
                            return freeValenceElectronCountForSystem(molecule,atom,true, referenceSize).getValence(atom);                          
                        }                           
                    default:
                       
                       if (ignoreAmbiguous) {
                           return Valence.createAmbiguousValence();
                       } else  {
                           return freeValenceElectronCountForSystem(molecule,atom,true, referenceSize).getValence(atom);                       
                       }
                }
                }
        }
        
public static <AtomReference> HashMapValenceCollection<AtomReference> freeValenceElectronCountForSystem(
    MoleculeWithValence<AtomReference> molecule,
     AtomReference startingAtom, int referenceSize) throws ValenceColumnException {
         // Public entry that passes stopIfUndeterminable as false, so the walk goes on valuing the
         // rest of the system after a special or erroneous atom.
         return freeValenceElectronCountForSystem(molecule,startingAtom,false, referenceSize);
     }
        
     private static <AtomReference> HashMapValenceCollection<AtomReference> freeValenceElectronCountForSystem(MoleculeWithValence<AtomReference> molecule,
     AtomReference startingAtom, boolean stopIfUndeterminable, int referenceSize) throws ValenceColumnException {
        AromaticGroupCollection<AtomReference> groups = new AromaticGroupCollection<AtomReference>(molecule);
        HashMapValenceCollection<AtomReference> result=new HashMapValenceCollection<AtomReference>(referenceSize, 1.0f);
        // An atom in touchedAtoms is never pushed again by the ligand helpers, and
        // getFromUntouchedStack skips it.
        HashMap<AtomReference,Boolean> touchedAtoms = new HashMap<AtomReference,Boolean>();
        // atomStack holds the current group, which grows through atoms that give one fixed
        // electron; their ligands are marked touched when pushed.
        Stack<AtomReference> atomStack = new Stack<AtomReference>();
        // Aromatic ligands of all other atoms go here without being marked, so an atom may appear
        // several times. An entry seeds a new group only when atomStack is empty and the atom is
        // still untouched.
        Stack<AtomReference> untouchedStack = new Stack<AtomReference>();
        
        // fixedDelocElectronCount sums the counts of single-count atoms. The two ambiguous sums
        // add the smaller and the larger count of each two-count atom. currentAmbigCount is the
        // ambiguous contribution implied by implicit hydrogens.
        int fixedDelocElectronCount = 0;
        int ambiguousMinCount = 0;
        int ambiguousMaxCount = 0; 
        int currentAmbigCount = 0;
        // Tells each new ambiguous group whether it was reached from a one-electron atom of the
        // current group; it is reset when a new group is seeded.
        boolean comingFromFixedOne = false;
        
        List<AtomReference> ambiguousAtoms = new ArrayList<AtomReference>();
        List<Valence> ambiguousValences = new ArrayList<Valence>();
        List<AtomReference> ambigWithOneElectron = new ArrayList<AtomReference>();
        
        // Turns false once any ambiguous atom has two or more implicit hydrogens and never turns
        // back, which forces the Hückel search after the walk.
        boolean implicitHSettingCanBeOk = true;
        
        atomStack.push(startingAtom);
        touchedAtoms.put(startingAtom,true);
        groups.startNewUnambiguousGroup();
        // Holds the basic valence of the last non-special atom processed and is passed on to
        // setResultFromAmbiguousSetting.
        Valence basicValence = null;
        while (!atomStack.isEmpty()) {
            AtomReference actAtom = atomStack.pop();
            // A special atom stops the system walk. Unless stopping is requested, its aromatic
            // neighbors and everything reachable from them are then valued one by one.
            if (ValenceCalculatorUtil.isSpecialAtom(molecule,actAtom)) {
                result.addValence(actAtom,Valence.createExactValence(0));
                if (!stopIfUndeterminable) {
                    addLigandsToStackAndTouched(molecule,actAtom,touchedAtoms,atomStack);
                    handleRestOfAromaticSystem(molecule,result,touchedAtoms,atomStack, referenceSize);
                }
                return result;
            } else {
                ValenceCalculatorUtil.AromaticValenceInfo basicValenceInfo = ValenceCalculatorUtil.getBasicValence(molecule,actAtom);                               
                int [] electronCounts = basicValenceInfo.getValenceValue();
                basicValence = basicValenceInfo.getValence();
                if (electronCounts.length ==1) {
                    Valence valence;
                    // A count of 1 keeps the basic valence and extends the current group through
                    // its neighbors. Any other single count adds one free electron and leaves its
                    // neighbors to seed later groups.
                    if (electronCounts[0] == 1) {
                        valence = basicValence;
                        comingFromFixedOne = true;
                        groups.addAtomToCurrentUnambiguousGroup(actAtom);
                        addLigandsToStackAndTouched(molecule,actAtom,touchedAtoms,atomStack);
                    } else {
                        valence = correctedValence(basicValence,1);
                        addLigandsToStack(molecule,actAtom,touchedAtoms,untouchedStack);
                    }
                        fixedDelocElectronCount += electronCounts[0];
                        result.addValence(actAtom,valence);
                } else if (electronCounts.length == 2) {
                    ambiguousAtoms.add(actAtom);
                    ambiguousValences.add(basicValence);
                    int min = Math.min(electronCounts[0], electronCounts[1]);
                    int max = Math.max(electronCounts[0], electronCounts[1]);
                    ambiguousMinCount += min;
                    ambiguousMaxCount += max;
                    
                    // For example, counts {2,1} give min 1, max 2 and heteroDelocElectronCount 2,
                    // so the atom is nitrogen-like; counts {0,1} give min 0 and
                    // heteroDelocElectronCount 0, so it is boron-like.
                    int heteroDelocElectronCount = (min == 1) ? max : min;
                    if (heteroDelocElectronCount == 0) {
                        groups.createBoronLikeAmbiguousGroup(actAtom,comingFromFixedOne);
                    } else {
                       
                        groups.createNitrogenLikeAmbiguousGroup(actAtom,comingFromFixedOne);
                    }
                    if (implicitHSettingCanBeOk ) {
                        // With no implicit hydrogen the atom is assumed to give one electron and
                        // is recorded in ambigWithOneElectron; with one hydrogen it is assumed to
                        // give heteroDelocElectronCount.
                        switch (molecule.getImplicitHCount(actAtom)) {
                            case 0: ambigWithOneElectron.add(actAtom);currentAmbigCount++;break;
                            case 1: currentAmbigCount += heteroDelocElectronCount;break;
                            default: implicitHSettingCanBeOk=false;
                        }
                    }
                    addLigandsToStack(molecule,actAtom,touchedAtoms,untouchedStack);
                    // This ambiguous valence is a placeholder that setResultFromAmbiguousSetting
                    // replaces once an assignment is accepted.
                    result.addValence(actAtom,Valence.createAmbiguousValence());
                } else {
                    // A count array of length zero or more than two gives a valence error and ends
                    // the walk the same way a special atom does.
                    result.addValence(actAtom,Valence.createValenceError());
                    if (!stopIfUndeterminable) {
                        addLigandsToStackAndTouched(molecule,actAtom,touchedAtoms,atomStack);
                        handleRestOfAromaticSystem(molecule,result,touchedAtoms,atomStack, referenceSize);
                    }
                    return result;
                }
                
            }//not specialAtom
            // When the current group is used up, the next untouched entry from untouchedStack
            // seeds a new unambiguous group; if none is left, the while loop ends.
            if (atomStack.isEmpty()) {
                AtomReference atom = getFromUntouchedStack(untouchedStack,touchedAtoms);
                if ( atom != null) {
                    atomStack.push(atom);
                    touchedAtoms.put(atom,true);
                    groups.startNewUnambiguousGroup();
                    comingFromFixedOne = false;
                }
            }
           
        }//while
        
        // The implicit-hydrogen assignment is accepted only if no ambiguous atom had two or more
        // hydrogens, the total is 4n+2, and the groups accept the chosen one-electron atoms.
        if (!(implicitHSettingCanBeOk && isHuckelNumber(fixedDelocElectronCount + currentAmbigCount) && groups.isValidConfiguration(ambigWithOneElectron))) {
            // Otherwise, ambiguous totals are tried from the smallest one that brings the system
            // to a Hückel number, in steps of four, up to the sum of the maxima. The first total
            // for which the groups find a set of one-electron atoms is used.
            int neededFromAmbiguousCount  = getNeededFromAmbiguousCount(fixedDelocElectronCount,ambiguousMinCount);
            while (neededFromAmbiguousCount <= ambiguousMaxCount) {
                
                List<AtomReference> calculatedAmbigWithOneElectron = groups.
                                                                          findAmbiguousAtomsGivingOneElectron(neededFromAmbiguousCount);
                if (calculatedAmbigWithOneElectron != null) {
                    setResultFromAmbiguousSetting(basicValence,result,ambiguousAtoms,ambiguousValences,calculatedAmbigWithOneElectron);
                    return result;
                }
                neededFromAmbiguousCount =
                    getNeededFromAmbiguousCount(fixedDelocElectronCount,neededFromAmbiguousCount+1);
            }
            // No total up to ambiguousMaxCount worked.
            addAromaticErrorToWholeSystem(result);
        } else {
            setResultFromAmbiguousSetting(basicValence,result,ambiguousAtoms,ambiguousValences,ambigWithOneElectron);
        }
        return result;       
    }
    
    private static  <AtomReference> void addLigandsToStack(MoleculeWithValence<AtomReference> molecule,AtomReference atom,
        HashMap<AtomReference,Boolean> touchedAtoms,
        Stack<AtomReference> atomStack) {
        AtomReference[] ligands = molecule.getLigands(atom);
        for (int i=0;i<ligands.length;i++) {
            // Only aromatic bonds are followed, and ligands are not marked touched here.
            if (molecule.getLigandBondType(atom,i) == BondType.AROMATIC) {
                if (!touchedAtoms.containsKey(ligands[i])) {
                    atomStack.push(ligands[i]);
                }
            }
        }
    }
    
    private static  <AtomReference> void addLigandsToStackAndTouched(MoleculeWithValence<AtomReference> molecule,AtomReference atom,
        HashMap<AtomReference,Boolean> touchedAtoms,
        Stack<AtomReference> atomStack) {
        AtomReference[] ligands = molecule.getLigands(atom);
        for (int i=0;i<ligands.length;i++) {
            if (molecule.getLigandBondType(atom,i) == BondType.AROMATIC ) {
                if (!touchedAtoms.containsKey(ligands[i])) {
                    atomStack.push(ligands[i]);
                    touchedAtoms.put(ligands[i],true);
                }
            }
        }
    }
     
    private static <AtomReference> void handleRestOfAromaticSystem(MoleculeWithValence<AtomReference> molecule,
        HashMapValenceCollection<AtomReference> result,
        HashMap<AtomReference,Boolean> touchedAtoms,
        Stack<AtomReference> atomStack, int referenceSize) throws ValenceColumnException {
        while (!atomStack.isEmpty()) {
            AtomReference atom = atomStack.pop();
            // Each remaining atom is valued on its own with ignoreAmbiguous false, which can run a
            // system walk from that atom. Its aromatic neighbors are then marked and stacked, so
            // the whole remainder is covered.
            result.addValence(atom,freeValenceElectronCountForAtom(molecule,atom,false, referenceSize));
                addLigandsToStackAndTouched(molecule,atom,touchedAtoms,atomStack);
        }
    }
    
    private static <AtomReference> void setResultFromAmbiguousSetting(Valence basicValence, HashMapValenceCollection<AtomReference> result, List<AtomReference> ambiguousAtoms, List<Valence> ambiguousValences, List<AtomReference> ambigWithOneElectron) throws ValenceColumnException {
        // Every ambiguous atom first gets its basic valence plus one. The atoms chosen to give one
        // electron are then lowered by one, which brings them back to the basic value.
        for (int i=0;i<ambiguousAtoms.size();i++) {
            AtomReference atom=ambiguousAtoms.get(i);
            Valence valence = ambiguousValences.get(i);
            result.addValence(atom,correctedValence(valence,1));
        }
        for (AtomReference atom:ambigWithOneElectron) {
            Valence valenceToCorrect = result.getValence(atom);
            result.addValence(atom,correctedValence(valenceToCorrect,-1));
        }
    }
    
    //
    //Hückel numbers: 4n+2
    //
    private static int getNeededFromAmbiguousCount(int fixedDelocElectronCount, int ambiguousMinCount) {
        // For example, fixed 4 and minimum 1 give 5; the next Hückel number is 6, so 1 extra is
        // needed and 2 is returned. Called again with 3, the total 7 needs 3 extra to reach 10, so
        // 6 is returned.
        int minElectronCount = fixedDelocElectronCount + ambiguousMinCount;
        
        int neededExtraFromAmbiguousCount = getNextHuckelValue(minElectronCount);
        
        return ambiguousMinCount  +  neededExtraFromAmbiguousCount;
        
    }
    
    private static int getNextHuckelValue(int minValue) {
        // Java's % keeps the sign of the dividend, so totals below 2 still work: minValue 0 gives
        // remainder -2, and the result 2 reaches the Hückel number 2.
        int remainder = (minValue - 2) % 4;
        return (4-remainder) % 4;
        
    }
    
    private static boolean isHuckelNumber(int value) {
        // A value of 0 fails because (0-2)%4 is -2.
        return ((value - 2) % 4) == 0;
    }
    
    private static <AtomReference> void  addAromaticErrorToWholeSystem(HashMapValenceCollection<AtomReference> result) {
        // Overwrites every valence collected so far, including fixed ones.
        Collection<AtomReference> atoms = result.getContainedAtoms();
        for (AtomReference atom:atoms) {
            result.addValence(atom,Valence.createGlobalAromaticValenceError());
        }
    }
    
    private static <AtomReference> AtomReference getFromUntouchedStack(Stack<AtomReference> untouchedStack,
        HashMap<AtomReference,Boolean> touchedAtoms) {
        while(!untouchedStack.isEmpty()) {
            // Popped entries are discarded whether or not they are returned, so already touched
            // duplicates are used up here.
            AtomReference atom = untouchedStack.pop();
            if (!touchedAtoms.containsKey(atom)) {
                return atom;
            }
        }
        return null;
    }
    
    private static Valence correctedValence(Valence valence,int correction){
        
        // If ValenceTypeException is thrown, the input valence is returned without the correction.
        try {
            return Valence.createExactValence(valence.getFreeValenceElectronCount()+correction);
        } catch (ValenceTypeException ex) {
            return valence;
        }
    }

}
