package beldetia.core.calculations.valencecheck;

import beldetia.struc.BondType;

import java.util.List;

/**
 * Interface-layer for molecule with valence stuff.
 */
public interface MoleculeWithValence<AtomReference> {

    /**
     * Returns a list of all atom references in the graph.
     */
    List<AtomReference> getAtomReferenceList();

    /**
     * Returns the count of atoms connected to the given atom.
     */
    int getLigandCount(AtomReference atom);

    /**
     * Returns those atoms which are connected to the given atom.
     */
    AtomReference[] getLigands(AtomReference a);

    /**
     * Returns those bond types modeling the connections to the given atom.
     */
    BondType[] getLigandBondTypes(AtomReference a);

    /**
     * Returns those atom numbers which are connected to the given atom.
     */
    int[] getLigandAtnos(AtomReference a);

    /**
     * Iterate ligands.
     */
    AtomReference getLigand(AtomReference a, int index);

    /**
     * Iterate ligand bond types.
     */
    BondType getLigandBondType(AtomReference a, int index);

    /**
     * Iterate atom numbers.
     */
    int getLigandAtno(AtomReference a, int index);

    /**
     * Returns the formal charge of the given atom.
     */
    int getCharge(AtomReference atom);

    /**
     * Returns the atom number of the given atom.
     */
    int getAtomicNumber(AtomReference atom);

    /**
     * Returns the radical count of the given atom.
     */
    int getRadicalCount(AtomReference atom);

    /**
     * Returns the value of the special valence property of the given atom.
     */
    int getValenceProperty(AtomReference atom);

    /**
     * Returns the number of implicit hydrogens attached to the given atom.
     */
    int getImplicitHCount(AtomReference atom);

    /**
     * Returns the number of potential attachment points which are not interpreted as hydrogens.
     */
    int getFreeAttachmentPoints(AtomReference atom);

    /**
     * Returns true if the given atom has a query property at atomic level.
     */
    boolean hasQueryProp(AtomReference atom);

    /**
     * Returns true if the given atom is in any ring.
     */
    boolean isAtomInRing(AtomReference atom);

    /**
     * Returns true if the given atom needs no further check.
     */
    boolean isAcceptedSpecialLigand(AtomReference atom);

}
