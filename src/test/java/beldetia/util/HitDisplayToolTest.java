/*
 * Tests HitDisplayTool, which searches targets with a fixed query and returns molecules for
 * display. Hit atoms and bonds are marked through set sequence numbers, the hit can be aligned
 * onto the query, and a similarity search adds a similarity property. The tool keeps the hit
 * indexes of its latest call, so each getHitIndexes check reads what the getHit or getHits call
 * just before it produced. The tool helper builds each tool from a search type, an alignment mode
 * and a coloring flag.
 */
package beldetia.util;

import static org.junit.Assert.*;

import beldetia.calculations.clean.Cleaner;
import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.sss.SearchConstants;
import beldetia.sss.search.MolSearchOptions;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import org.junit.Test;

public class HitDisplayToolTest {

    /**
     * The options carry coloring and alignment, and MolSearchOptions carries the search type. The
     * third constructor argument is passed as null.
     */
    private static HitDisplayTool tool(int type, int alignment, boolean coloring, Molecule query) {
        HitColoringAndAlignmentOptions o = new HitColoringAndAlignmentOptions();
        o.setColoringEnabled(coloring);
        o.setAlignmentMode(alignment);
        return new HitDisplayTool(o, new MolSearchOptions(type), null, query);
    }

    /**
     * Sorts a copy, so the order of the mapping does not matter and the tool's own array is left
     * unchanged.
     */
    private static int[] sorted(int[] a) {
        int[] s = a.clone();
        Arrays.sort(s);
        return s;
    }

    @Test
    public void benzeneInPhenolIsMarkedAndAbsentQueryHasNoHit() throws Exception {
        HitDisplayTool t = tool(SearchConstants.SUBSTRUCTURE, 0, true, MolImporter.parseSmiles("c1ccccc1"));
        Molecule hit = t.getHit(MolImporter.parseSmiles("Oc1ccccc1"));
        // In Oc1ccccc1 the O is atom 0 and the ring carbons are atoms 1 to 6, so benzene maps onto
        // 1..6.
        assertArrayEquals(new int[] {1, 2, 3, 4, 5, 6}, sorted(t.getHitIndexes().get(0)));
        assertEquals(HitDisplayTool.NON_HIT_ATOM_SET, hit.getAtom(0).getSetSeq());
        for (int i = 1; i <= 6; i++) {
            assertEquals(HitDisplayTool.HIT_ATOM_SET, hit.getAtom(i).getSetSeq());
        }
        // The O–C bond is outside the hit; the ring bond between atoms 2 and 3 is inside it.
        assertEquals(HitDisplayTool.NON_HIT_BOND_SET, hit.getAtom(0).getBond(0).getSetSeq());
        assertEquals(HitDisplayTool.HIT_BOND_SET, hit.getAtom(2).getBondTo(hit.getAtom(3)).getSetSeq());
        // the same tool on a second target
        assertNull(t.getHit(MolImporter.parseSmiles("C1CCCCC1")));
    }

    @Test
    public void chainQueryMatchesAromaticAtomsByElement() throws Exception {
        HitDisplayTool t = tool(SearchConstants.SUBSTRUCTURE, 0, true, MolImporter.parseSmiles("CO"));
        // Indexes are listed by query atom: query C (0) maps to ring atom 1 and query O (1) maps
        // to target O (0), giving {1, 0}.
        assertEquals(1, t.getHits(MolImporter.parseSmiles("Oc1ccccc1"), (Molecule) null, 0).length);
        assertArrayEquals(new int[] {1, 0}, t.getHitIndexes().get(0));
    }

    @Test
    public void bestHitAllHitsPlainCloneAndSwappedRoles() throws Exception {
        Molecule dichloro = MolImporter.parseSmiles("Clc1ccc(Cl)cc1");
        HitDisplayTool t = tool(SearchConstants.SUBSTRUCTURE, 0, true, MolImporter.parseSmiles("Clc1ccccc1"));
        // Chlorobenzene fits once for each Cl. In this SMILES the Cl atoms are 0 and 5, so each
        // hit's first index, that of the query Cl, is one of them.
        assertEquals(2, t.getHits(dichloro, (Molecule) null, 0).length);
        assertEquals(0, t.getHitIndexes().get(0)[0]);
        assertEquals(5, t.getHitIndexes().get(1)[0]);
        assertNotNull(t.getHit(dichloro));
        // getHit returns a single molecule and leaves one index list, where getHits left two.
        assertEquals(1, t.getHitIndexes().size());

        // neither coloring nor alignment: the target comes back once, unmarked
        t = tool(SearchConstants.SUBSTRUCTURE, 0, false, MolImporter.parseSmiles("Clc1ccccc1"));
        Molecule[] plain = t.getHits(dichloro, (Molecule) null, 0);
        assertEquals(1, plain.length);
        // With neither coloring nor alignment, no indexes are kept and every atom keeps the
        // non-hit set.
        assertNull(t.getHitIndexes());
        assertEquals(HitDisplayTool.NON_HIT_ATOM_SET, plain[0].getAtom(1).getSetSeq());

        // superstructure: the target is found in the query, which is displayed
        t = tool(SearchConstants.SUPERSTRUCTURE, 0, true, MolImporter.parseSmiles("Oc1ccccc1"));
        // For a superstructure search the roles swap: the indexes point into the query phenol, at
        // its ring atoms 1 to 6.
        t.getHit(MolImporter.parseSmiles("c1ccccc1"));
        assertArrayEquals(new int[] {1, 2, 3, 4, 5, 6}, sorted(t.getHitIndexes().get(0)));
    }

    @Test
    public void alignmentModes() throws Exception {
        // Runs all four cases: dimension 2 or 3, each with alignment mode 1 or 2.
        for (int dim = 2; dim <= 3; dim++) {
            for (int mode = 1; mode <= 2; mode++) {
                Molecule query = MolImporter.parseSmiles("c1ccccc1");
                Cleaner.clean(query, 2, null);
                query.setDim(dim);
                // The query is turned by 0.7 rad. In 2D (x, y) becomes (x·c − y·s + 5, x·s + y·c +
                // 3, 0). In 3D x moves by 5 while y and z are turned about the x axis and y moves
                // by 3.
                double c = Math.cos(0.7), s = Math.sin(0.7);
                for (MolAtom a : query.getAtomArray()) {
                    // turned in the plane (2D) or about the x axis (3D), and moved
                    a.setXYZ(dim == 2 ? a.getX() * c - a.getY() * s + 5 : a.getX() + 5,
                            dim == 2 ? a.getX() * s + a.getY() * c + 3 : a.getY() * c + 3, dim == 2 ? 0 : a.getY() * s);
                }
                Molecule target = MolImporter.parseSmiles("Oc1ccccc1");
                Cleaner.clean(target, 2, null);
                HitDisplayTool t = tool(SearchConstants.SUBSTRUCTURE, mode, true, query);
                Molecule hit = t.getHit(target);
                int[] idx = t.getHitIndexes().get(0);
                // the 2D target under a 3D query in mode 1 is turned in the plane, onto the query's projection
                boolean flat = dim == 3 && mode == 1;
                for (int q = 0; q < 6; q++) {
                    MolAtom a = hit.getAtom(idx[q]), b = query.getAtom(q);
                    // The 3D distance between each query atom and the hit atom it maps to.
                    double d = Math.hypot(Math.hypot(a.getX() - b.getX(), a.getY() - b.getY()), a.getZ() - (flat ? 0 : b.getZ()));
                    assertTrue("dim " + dim + " mode " + mode + ": " + d, d < (flat ? 0.4 : 0.1));
                }
                MolAtom o = hit.getAtom(0), c1 = hit.getAtom(1);
                // The O–C1 bond length is measured in 3D, so any z offset left by the alignment
                // counts.
                double bond = Math.hypot(Math.hypot(o.getX() - c1.getX(), o.getY() - c1.getY()), o.getZ() - c1.getZ());
                // the partial clean in 3D leaves the cleaned O in place while the ring carbons go back onto the query's 1.5 Å ring: 1.27
                assertEquals(dim == 3 && mode == 2 ? 1.27 : 1.5, bond, 0.05);
            }
        }
        // a 3D target read from an SDF, without wedges, keeps its stereo in mode 2: L-alanine under C(O)C
        Molecule ala = MolImporter.parseSmiles("N[C@@H](C)C(=O)O");
        // Atom 1 is the chiral carbon. Its parity is taken from the SMILES before the clean and
        // the file round trip, as the reference.
        int parity = ala.getLocalParity(1);
        Cleaner.clean(ala, 3, null);
        // Writing to SDF text and reading it back gives a target as read from a file.
        ala = new MolImporter(new ByteArrayInputStream(MolExporter.exportToFormat(ala, "sdf").getBytes())).read();
        Molecule query = MolImporter.parseSmiles("C(O)C");
        Cleaner.clean(query, 2, null);
        assertEquals(parity, tool(SearchConstants.SUBSTRUCTURE, 2, true, query).getHit(ala).getLocalParity(1));
        // a 2D tropine target read from a mol file keeps its three centres (C3 pseudo-asymmetric) in mode 2
        Molecule tropine = MolImporter.parseSmiles("CN1[C@@H]2CC[C@H]1C[C@@H](C2)O"), flat = tropine.cloneMolecule();
        Cleaner.clean(flat, 2, null);
        // A mol-file round trip gives the flat tropine a file-read 2D form.
        flat = new MolImporter(new ByteArrayInputStream(MolExporter.exportToFormat(flat, "mol").getBytes())).read();
        Molecule hit = tool(SearchConstants.SUBSTRUCTURE, 2, true, query).getHit(flat);
        // In this SMILES, atoms 2, 5 and 7 are the three carbons marked @ or @@.
        for (int i : new int[] {2, 5, 7}) {
            assertEquals("tropine atom " + i, tropine.getLocalParity(i), hit.getLocalParity(i));
        }
        // a 3D query in mode 2 keeps the three centres of an ent-menthol target from SMILES and from a 3D clean
        Molecule ring = MolImporter.parseSmiles("OC1CCCCC1"), ent = MolImporter.parseSmiles("CC(C)[C@H]1CC[C@H](C)C[C@@H]1O");
        Cleaner.clean(ring, 3, null);
        // dim takes only the values 0 (SMILES coordinates) and 3 (after a 3D clean).
        for (int dim = 0; dim <= 3; dim += 3) {
            // Cloning keeps ent unchanged as the parity reference.
            Molecule target = ent.cloneMolecule();
            if (dim == 3) {
                Cleaner.clean(target, 3, null);
            }
            hit = tool(SearchConstants.SUBSTRUCTURE, 2, true, ring).getHit(target);
            for (int i : new int[] {3, 6, 9}) {
                assertEquals("ent-menthol dim " + dim + " atom " + i, ent.getLocalParity(i), hit.getLocalParity(i));
            }
        }
    }

    @Test
    public void similarity() throws Exception {
        HitDisplayTool t = tool(SearchConstants.SIMILARITY, 0, false, MolImporter.parseSmiles("c1ccccc1"));
        // An identical target has similarity 1.
        assertEquals(1.0, Double.parseDouble(t.getHit(MolImporter.parseSmiles("c1ccccc1")).getProperty("similarity")), 1e-6);
        Molecule cyclohexane = MolImporter.parseSmiles("C1CCCCC1");
        assertTrue(Double.parseDouble(t.getHit(cyclohexane).getProperty("similarity")) < 1);
        // The target's dissimilarity property is used when present: 1 − 0.25 gives the string
        // "0.75".
        cyclohexane.setProperty("dissimilarity", "0.25");
        assertEquals("0.75", t.getHit(cyclohexane).getProperty("similarity"));
        cyclohexane.setProperty("dissimilarity", "far");
        // A dissimilarity that is not a number makes getHit throw a RuntimeException whose cause
        // is the NumberFormatException.
        try {
            t.getHit(cyclohexane);
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getCause() instanceof NumberFormatException);
        }
    }
}
