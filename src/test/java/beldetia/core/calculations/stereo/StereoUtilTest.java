/*
 * Tests StereoUtil's search for candidate stereo atoms and its hidden stereo centres. It also
 * checks that stereo parity survives SMILES export, SDF and mol round trips, 2D cleaning and the
 * removal of explicit H. The read helper parses a SMILES string with MolImporter, so atom indices
 * follow the order in which atoms appear in the SMILES.
 */
package beldetia.core.calculations.stereo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import beldetia.calculations.clean.Cleaner;
import beldetia.calculations.hydrogenize.Hydrogenize;
import beldetia.common.util.IntVector;
import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class StereoUtilTest {

	private static MoleculeGraph read(String smiles) throws Exception {
		return new MolImporter(new ByteArrayInputStream(smiles.getBytes(StandardCharsets.UTF_8)), "smiles").read();
	}

	@Test
	public void possibleAtomCenteredStereoAtoms() throws Exception {
		// In butan-2-ol only atom 1, the carbon carrying the O, is a candidate.
		assertArrayEquals(new int[] {1}, StereoUtil.getPossibleAtomCenteredStereoAtoms(read("CC(O)CC")));
		// ring cis/trans pair is kept, a lone ring candidate and a double bond pair are not
		assertArrayEquals(new int[] {1, 4}, StereoUtil.getPossibleAtomCenteredStereoAtoms(read("CC1CCC(C)CC1")));
		assertArrayEquals(new int[0], StereoUtil.getPossibleAtomCenteredStereoAtoms(read("CC1CCCCC1")));
		assertArrayEquals(new int[0], StereoUtil.getPossibleAtomCenteredStereoAtoms(read("CC=CC")));
		// allene ends; a SMILES gives no parity
		assertArrayEquals(new int[] {1, 3}, StereoUtil.getPossibleAtomCenteredStereoAtomsWithNoParity(read("CC=C=CC")));
	}

	@Test
	public void smilesChiralityIsKeptAsParityAndWrittenBack() throws Exception {
		MoleculeGraph r = read("C[C@H](O)CC"), s = read("C[C@@H](O)CC");
		// Both @ forms set a parity, so neither atom is still without one, and the two parities
		// differ.
		assertArrayEquals(new int[0], StereoUtil.getPossibleAtomCenteredStereoAtomsWithNoParity(r));
		assertArrayEquals(new int[0], StereoUtil.getPossibleAtomCenteredStereoAtomsWithNoParity(s));
		assertNotEquals(r.getLocalParity(1), s.getLocalParity(1));
		assertEquals("C[C@H](O)CC", MolExporter.exportToFormat((Molecule) r, "smiles"));
		assertEquals("C[C@@H](O)CC", MolExporter.exportToFormat((Molecule) s, "smiles"));
	}

	@Test
	public void stereoKeptThroughMolfileDecalinAndRemovingH() throws Exception {
		// 0D SDF written and read back (ring closures, an explicit H); decalin's fusion atoms written
		for (String s : new String[] {"O[C@@H]1CCCC[C@H]1C", "CC1(C)[C@@H]2CC[C@@]1(C)C(=O)C2", "[H][C@](C)(O)CC",
				"[C@@H]12CCCC[C@H]1CCCC2", "[C@@H]12CCCC[C@@H]1CCCC2"}) {
			// Each SMILES is written as SDF and read back with the format detected, and must give
			// the identical SMILES string.
			String sdf = MolExporter.exportToFormat((Molecule) read(s), "sdf");
			assertEquals(s, MolExporter.exportToFormat(new MolImporter(new ByteArrayInputStream(sdf.getBytes(StandardCharsets.UTF_8))).read(), "smiles"));
		}
		// a wedged 2D cis-decalin mol file, written back as SMILES and cleaned in 2D, stays cis
		Molecule flat = (Molecule) read("[C@@H]12CCCC[C@@H]1CCCC2");
		// Cleaning in 2D gives the mol file coordinates; the stereo must come through both the mol
		// file and a second clean.
		Cleaner.clean(flat, 2, null);
		Molecule mol = new MolImporter(new ByteArrayInputStream(MolExporter.exportToFormat(flat, "mol").getBytes(StandardCharsets.UTF_8))).read();
		assertEquals("[C@@H]12CCCC[C@@H]1CCCC2", MolExporter.exportToFormat(mol, "smiles"));
		Cleaner.clean(mol, 2, null);
		assertEquals("[C@@H]12CCCC[C@@H]1CCCC2", MolExporter.exportToFormat(mol, "smiles"));
		Molecule h = (Molecule) read("[H][C@](C)(O)CC");
		Hydrogenize.removeHAtoms(h);
		// Removing the H shifts the chiral carbon from index 1 to 0. [H][C@](C)(O)CC and
		// C[C@@H](O)CC differ only by a swap of the first two neighbours, so they describe the
		// same centre and their parities must match.
		assertEquals(read("C[C@@H](O)CC").getLocalParity(1), h.getLocalParity(0));
	}

	@Test
	public void hiddenStereoCenterOfPentanetriol() throws Exception {
		IntVector centres = new IntVector();
		centres.add(1);
		centres.add(3);
		// With atoms 1 and 3 given as centres in pentane-2,3,4-triol, the middle carbon, atom 2,
		// is the one reported as a hidden centre.
		assertArrayEquals(new int[] {2},
				StereoUtil.getHiddenStereoCenters(read("CC(C(C(C)O)O)O"), centres).toArray());
	}
}
