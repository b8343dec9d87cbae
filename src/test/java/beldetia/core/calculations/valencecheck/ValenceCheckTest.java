/*
 * Tests the valence check, which sets implicit H counts and flags valence errors, across the
 * valence check states. The hs helper renders each atom's implicit H count, followed by "!" on an
 * error, in atom order, so "3 0! 3" means three H, then none with an error, then three. The check
 * helper clears every H count before setting the state, so its result shows what the check under
 * that state computes rather than what reading produced.
 */
package beldetia.core.calculations.valencecheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import beldetia.formats.MolImporter;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph.ValenceCheckState;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class ValenceCheckTest {

    private static Molecule read(String smiles) throws IOException {
        return new MolImporter(new ByteArrayInputStream(smiles.getBytes(StandardCharsets.UTF_8)), "smiles").read();
    }

    /** Implicit H counts, "!" marks a valence error. */
    private static String hs(Molecule m) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < m.getAtomCount(); i++) {
            MolAtom a = m.getAtom(i);
            sb.append(i > 0 ? " " : "").append(a.getImplicitHcount()).append(a.hasValenceError() ? "!" : "");
        }
        return sb.toString();
    }

    /** Reads the SMILES, drops all its H and checks it again in the given state. */
    private static String check(String smiles, ValenceCheckState state) throws IOException {
        Molecule m = read(smiles);
        for (int i = 0; i < m.getAtomCount(); i++) {
            m.getAtom(i).setImplicitHcount(0);
        }
        m.setValenceCheckState(state);
        return hs(m);
    }

    @Test
    public void readMoleculeGetsImplicitHAndErrors() throws IOException {
        Molecule m = read("CC(C)(C)(C)C");
        // The central carbon has five carbon neighbours, so it gets no H and an error.
        assertEquals("3 0! 3 3 3 3", hs(m));
        m.getAtom(0).setImplicitHcount(0);
        m.valenceCheck();
        // After atom 0's count is cleared, valenceCheck restores it to 3 and leaves the error in
        // place.
        assertEquals("3 0! 3 3 3 3", hs(m));
        // In pyridine the N, atom 3, gets no H.
        assertEquals("1 1 1 0 1 1", check("c1ccncc1", ValenceCheckState.AMBIGUOUS_AROMATIC_ATOMS_IGNORED));
        // The ambiguous pyrrole N is left alone in ignore mode and gets its H in full mode.
        Molecule pyrrole = read("c1ccnc1");
        assertEquals("1 1 1 0 1", hs(pyrrole));
        pyrrole.setValenceCheckState(ValenceCheckState.FULL);
        assertEquals("1 1 1 1 1", hs(pyrrole));
    }

    @Test
    public void singleAtomCheckFollowsState() throws IOException {
        Molecule m = read("c1ccnc1");
        MolAtom n = m.getAtom(3);
        ValenceCheckFactory.createValenceChecker().checkValence(n);
        // The molecule is still in the state it was read with, so the lone check leaves the
        // pyrrole N at 0.
        assertEquals(0, n.getImplicitHcount());
        m.setValenceCheckState(ValenceCheckState.FULL);
        n.setImplicitHcount(0);
        ValenceCheckFactory.createValenceChecker().checkValence(n);
        // The count is cleared before the second check, so the 1 comes from the check under FULL.
        assertEquals(1, n.getImplicitHcount());
        try {
            // An atom that belongs to no molecule makes the check throw
            // UnsupportedOperationException.
            ValenceCheckFactory.createValenceChecker().checkValence(new MolAtom(6));
            fail();
        } catch (UnsupportedOperationException expected) {
        }
    }

    @Test
    public void aromaticSystems() throws IOException {
        // In imidazole, atom 2 (n) gets no H and atom 4 (n1) gets one.
        assertEquals("1 1 0 1 1", check("c1cncn1", ValenceCheckState.FULL));
        // In naphthalene the two fusion carbons, atoms 3 and 8, get no H.
        assertEquals("1 1 1 0 1 1 1 1 0 1", check("c1ccc2ccccc2c1", ValenceCheckState.FULL));
        // In the pyridone, the exocyclic O and its ring carbon get 0 and the ring N gets 1.
        assertEquals("0 0 1 1 1 1 1", check("O=c1ccccn1", ValenceCheckState.FULL));
        // Both pyrrole-like N of the porphine ring get an H.
        assertEquals("1 1 0 1 0 1 1 0 1 0 1 1 0 1 0 1 1 0 1 0 1 1 0 0",
                check("c1cc2cc3ccc(cc4ccc(cc5ccc(cc1n2)n5)n4)n3", ValenceCheckState.FULL));
        // The Kekulé pairing decides: B and N keep their H in 1,2-azaborine, in 1,3-azaborine the
        // carbon between them needs a partner, so both lose it.
        assertEquals("1 1 1 1 1 1", hs(stateOf(read("c1cc[bH][nH]c1"), ValenceCheckState.FULL)));
        assertEquals("1 1 0 1 0 1", hs(stateOf(read("c1c[bH]c[nH]c1"), ValenceCheckState.FULL)));
        // No Hückel number: an error in full mode only.
        assertEquals("0! 0! 0! 0!", check("c1ccc1", ValenceCheckState.FULL));
        assertEquals("1 1 1 1", check("c1ccc1", ValenceCheckState.AMBIGUOUS_AROMATIC_ATOMS_IGNORED));
    }

    @Test
    public void bracketAtomsKeepTheirHydrogens() throws IOException {
        // Bracket atoms keep their written H even when it is too many: [CH5] keeps 5 and is
        // flagged.
        assertEquals("5!", hs(read("[CH5]")));
        Molecule methyl = read("[CH3]");
        assertEquals("3", hs(methyl));
        // [CH3] keeps 3 H and is given a RAD1 radical.
        assertEquals(MolAtom.RAD1, methyl.getAtom(0).getRadical());
        assertEquals("0", hs(read("[O]")));
    }

    private static Molecule stateOf(Molecule m, ValenceCheckState state) {
        m.setValenceCheckState(state);
        return m;
    }

    @Test
    public void chargedAtoms() throws IOException {
        for (ValenceCheckState s : new ValenceCheckState[] {ValenceCheckState.FULL, ValenceCheckState.AMBIGUOUS_AROMATIC_ATOMS_IGNORED}) {
            // Each case is run under both states. The charged ring N of N-methylpyridinium gets 0,
            // while the methyl gets 3.
            assertEquals("3 0 1 1 1 1 1", check("C[n+]1ccccc1", s));
            assertEquals("0 0 1 1 1 1 1", check("[O-][n+]1ccccc1", s));
            // With its H cleared, the N of c1cc[n+]cc1 gets one H back.
            assertEquals("1 1 1 1 1 1", check("c1cc[n+]cc1", s));
            assertEquals("1 1 1 0 1 1", check("c1cc[o+]cc1", s));
            assertEquals("1 1 1 1 1 1", check("c1cc[b-]cc1", s));
        }
        // In these anions and in tropylium every carbon ends with 1 H, and the pyrrolide N− gets
        // 0.
        assertEquals("1 1 1 0 1", check("c1cc[n-]c1", ValenceCheckState.FULL));
        assertEquals("1 1 1 1 1", check("c1cc[c-]c1", ValenceCheckState.FULL));
        assertEquals("1 1 1 1 1 1 1", check("c1cc[cH+]ccc1", ValenceCheckState.FULL));
        // Pyridinium keeps the H that it is read with.
        assertEquals("1 1 1 1 1 1", hs(read("c1cc[nH+]cc1")));
        Molecule methane = read("C");
        methane.getAtom(0).setCharge(1);
        // A +1 charge set after reading gives the methane carbon 3 H.
        assertEquals("3", hs(methane));
    }

    @Test
    public void radicalsValencePropertyAndSpecialAtoms() throws IOException {
        Molecule m = new Molecule();
        MolAtom methyl = new MolAtom(6);
        methyl.setRadical(MolAtom.RAD1);
        MolAtom carbene = new MolAtom(6);
        carbene.setRadical(MolAtom.RAD2);
        m.add(methyl);
        m.add(carbene);
        // Atoms built by hand: the RAD1 carbon gets 3 H and the RAD2 carbon gets 2.
        assertEquals("3 2", hs(m));
        Molecule c3 = read("CCC");
        c3.getAtom(1).setValenceProp(3);
        // A valence property of 3 on the middle carbon of propane leaves room for 1 H.
        assertEquals("3 1 3", hs(c3));
        c3.getAtom(1).setValenceProp(1);
        // A valence of 1 is below its two bonds, so it gets 0 H and an error.
        assertEquals("3 0! 3", hs(c3));
        // A pseudo atom is taken as it is and keeps the ring of benzene intact.
        assertEquals("0 0 1 1 1 1 1", check("*c1ccccc1", ValenceCheckState.FULL));
        assertEquals("1 1 1 0 1 1", check("c1cc*cc1", ValenceCheckState.FULL));
    }
}
