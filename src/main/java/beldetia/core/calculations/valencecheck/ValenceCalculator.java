package beldetia.core.calculations.valencecheck;

import beldetia.struc.BondType;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.PeriodicSystem;

import java.util.Iterator;
import java.util.List;

/**
 * The entry point for valence checking. The application of the methods can be done either for individual atoms or for the whole molecule. If
 * an atom of the parameter list does not occur in the parameter molecule graph then it is not considered.
 * Notes:
 * - structures containing bridged atoms need extra attention: bridged hydrogens should be explicit, bridged other atoms
 * can bring a cyclic system apart from an aromatic ring when transforming a non-kekule input molecule
 * - dative bonds can not be examined, exception is thrown
 */
public class ValenceCalculator implements ValenceCheckIFace {

    /**
     * False by default, so ambiguous aromatic atoms are evaluated.
     */
    private boolean isAromaticIgnored = false;

    /**
     * Calculates with ambiguous aromatic atoms.
     */
    public ValenceCalculator() {
    }

    /**
     * @param ignoreAmbiguousAromaticAtoms If true all the ambiguously aromatic atoms are ignored, otherwise they are handled based on those rules that claim that already 1 radical electron and an additional negative charge make the atom stable. Note that such atoms are handled as from 13 to 17 column groups, not as 16 group.
     */
    public ValenceCalculator(boolean ignoreAmbiguousAromaticAtoms) {
        this.isAromaticIgnored = ignoreAmbiguousAromaticAtoms;
    }

    public void setIgnoreAmbiguousAromaticAtoms(boolean ignoreAmbiguousAromaticAtoms) {
        this.isAromaticIgnored = ignoreAmbiguousAromaticAtoms;
    }

    /**
     * Checks run in order: special atom, then explicit valence property, then aromatic or column
     * rules.
     */
    public <AtomReference> Valence calculateFreeValenceElectronCount(MoleculeWithValence<AtomReference> molecule,
            AtomReference atom)
            throws
            ValenceException {
        // Special atoms are exact 0 before any property or bond is read.
        if(ValenceCalculatorUtil.isSpecialAtom(molecule, atom)) {
            return Valence.createExactValence(0);
        }
        int valenceProp = molecule.getValenceProperty(atom);
        // A negative property means none is set. A non-negative one overrides all element rules.
        if (valenceProp < 0) {
            try {
                // Aromatic atoms go to the aromatic calculator because the column rules assume no
                // aromatic bonds.
                if (isAromatic(molecule, atom)) {
                    // TODO: this is a problem when a multiatom aromatic group is handled.
                    return AromaticValenceCalculator.freeValenceElectronCountForAtom(molecule, atom,
                            isAromaticIgnored, molecule.getAtomReferenceList().size()); // expensive to calculate free valence for whole molecule!
                } else {
                    return getNonAromaticValence(molecule, atom);
                }
            } catch (ValenceColumnException ve) {
                // A column mismatch is rethrown as a general valence exception.
                throw new ValenceException("Error in valence calculation.", ve);
            }
        } else {
            return FreeValenceElectronCountForValenceProp.checkValenceForValenceProp(molecule, atom);
        }
    }

    private <AtomReference> Valence getNonAromaticValence(MoleculeWithValence<AtomReference> molecule, AtomReference atom) throws ValenceColumnException {
        int atno = molecule.getAtomicNumber(atom);
        // Any column not listed yields AMBIGUOUS.
        switch (PeriodicSystem.getColumn(atno)) {
            case 1:
                return FreeValenceElectronCountForColumn1.checkValencefor1Group(molecule, atom);
            case 2:
                return FreeValenceElectronCountForColumn2.checkValencefor2Group(molecule, atom);
            case 13:
                return FreeValenceElectronCountForColumn13.checkValencefor13Group(molecule, atom);
            case 14:
                return FreeValenceElectronCountForColumn14.checkValencefor14Group(molecule, atom);
            case 15:
                return FreeValenceElectronCountForColumn15.checkValencefor15Group(molecule, atom);
            case 16:
                return FreeValenceElectronCountForColumn16.checkValencefor16Group(molecule, atom);
            case 17:
                return FreeValenceElectronCountForColumn17.checkValenceFor17Group(molecule, atom);
            case 18:
                return FreeValenceElectronCountForColumn18.checkValenceFor18Group(molecule, atom);
        }
        return Valence.createAmbiguousValence();
    }

    /**
     * Returns one entry per atom of the reference list, following the same check order as the
     * single-atom method.
     */
    public <AtomReference> ValenceCollection<AtomReference> calculateFreeValenceElectronCount(MoleculeWithValence<AtomReference> molecule) throws ValenceException {
        List<AtomReference> referenceList = molecule.getAtomReferenceList();
        HashMapValenceCollection<AtomReference> toReturn = new HashMapValenceCollection<AtomReference>(referenceList.size(), 1.0f);
        Iterator<AtomReference> i = referenceList.listIterator();
        while (i.hasNext()) {
            AtomReference a = i.next();
            // Atoms already filled, e.g. by an earlier aromatic system, are skipped so each system
            // is computed once.
            if (!toReturn.contains(a)) {
                if(ValenceCalculatorUtil.isSpecialAtom(molecule, a)) {
                    toReturn.addValence(a, Valence.createExactValence(0));
                } else {
                    int valenceProp = molecule.getValenceProperty(a);
                    if (valenceProp >= 0) {
                        Valence valence = FreeValenceElectronCountForValenceProp.checkValenceForValenceProp(molecule, a);
                        toReturn.addValence(a, valence);
                    } else {
                        if (isAromatic(molecule, a)) {
                            try {
                                if (!isAromaticIgnored) {
                                    // The whole aromatic system is computed at once and merged.
                                    // Its entries replace earlier ones for the same atoms.
                                    HashMapValenceCollection<AtomReference> arom = AromaticValenceCalculator.freeValenceElectronCountForSystem(molecule, a, referenceList.size()); // it is a hashmap type, so atoms will be differentiated if they are not from an aromatic or ambiguous group.
                                    toReturn.addAll(arom);
                                } else {
                                    // In ignore mode each aromatic atom is computed on its own.
                                    Valence valence = AromaticValenceCalculator.freeValenceElectronCountForAtom(molecule, a, true, referenceList.size());
                                    toReturn.addValence(a, valence);
                                }
                            } catch (ValenceColumnException e) {
                                throw new ValenceException("Error in valence calculation.", e);
                            }
                        } else {
                            try {
                                toReturn.addValence(a, getNonAromaticValence(molecule, a));
                            } catch (ValenceColumnException e) {
                                throw new ValenceException("Error in valence calculation.", e);
                            }
                        }
                    }
                }
            }
        }
        return toReturn;
    }

    /**
     * A single aromatic bond is enough to treat the atom as aromatic.
     */
    private <AtomReference> boolean isAromatic(MoleculeWithValence<AtomReference> molecule, AtomReference atom) {
        int ligandCount = molecule.getLigandCount(atom);
        for (int i = 0; i < ligandCount; i++) {
            if (molecule.getLigandBondType(atom, i) == BondType.AROMATIC) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void checkValence(MolAtom a) {
        MoleculeGraph m = a.getParent();
        if (m == null) { // Molecule.getAtom can return a MolAtom with no parent
            throw new UnsupportedOperationException("ValenceCheck is not supported for selection");
        }
        MoleculeGraph.ValenceCheckState checkState = m.getValenceCheckState();
        if (checkState != MoleculeGraph.ValenceCheckState.OFF) {
            // ignore ambiguous aromatic atoms on-the-fly
            setIgnoreAmbiguousAromaticAtoms(checkState == MoleculeGraph.ValenceCheckState.AMBIGUOUS_AROMATIC_ATOMS_IGNORED);
            try {
                // The graph addresses atoms by index, so the index serves as the atom reference.
                int ind = m.indexOf(a);
                Valence v = calculateFreeValenceElectronCount(m, ind);
                // Implicit hydrogens are set from the computed valence.
                a.setImplicitHBasedOnValence(v);
            } catch (ValenceException ve) {
            }
        }
    }

    @Override
    public void checkValence(MoleculeGraph m) {
        if (m.getValenceCheckState() != MoleculeGraph.ValenceCheckState.OFF) {
            // The state selects whether ambiguous aromatic atoms are ignored.
            setIgnoreAmbiguousAromaticAtoms(m.getValenceCheckState() == MoleculeGraph.ValenceCheckState.AMBIGUOUS_AROMATIC_ATOMS_IGNORED);
            try {
                ValenceCollection<Integer> vcoll = calculateFreeValenceElectronCount(m);
                // Keys are atom indices in m.
                for (int a : vcoll.getContainedAtoms()) {
                    m.getAtom(a).setImplicitHBasedOnValence(vcoll.getValence(a));
                }
            } catch (ValenceException ve) {
            }
        }
    }

}
