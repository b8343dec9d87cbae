package beldetia.calculations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import beldetia.calculations.clean.Cleaner;
import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.license.LicenseException;
import beldetia.marvin.calculations.TautomerizationPlugin;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.function.Consumer;

import org.junit.Test;

public class TautomerizationTest {

    /** The engine as the plugin sets it up: standardized input, then the options. */
    private static Tautomerization engine(String smiles, Consumer<Tautomerization> options) throws Exception {
        Molecule m = MolImporter.parseSmiles(smiles);
        new TautomerizationPlugin().standardize(m);
        Tautomerization t = new Tautomerization();
        options.accept(t);
        t.setMolecule(m);
        return t;
    }

    private static List<String> all(String smiles, Consumer<Tautomerization> options) throws Exception {
        Tautomerization t = engine(smiles, options);
        t.createDACouples();
        return results(t);
    }

    private static List<String> results(Tautomerization t) throws Exception {
        List<String> l = new ArrayList<String>();
        for (int i = 0; i < t.getTCount(); i++) {
            l.add(smiles(t.getTMolecule(i)));
        }
        return l;
    }

    private static String smiles(Molecule m) throws Exception {
        return MolExporter.exportToFormat(m, "smiles");
    }

    private static final Consumer<Tautomerization> DEFAULTS = t -> { };

    @Test
    public void pluginRefusesAndTheDistributionBehindItSumsTo100() throws Exception {
        TautomerizationPlugin p = new TautomerizationPlugin();
        Properties params = new Properties();
        params.setProperty("distribution", "true");
        p.setParameters(params);
        p.setMolecule(MolImporter.parseSmiles("Oc1ccccn1"));
        try {
            p.run();
            fail("the licence handler refuses");
        } catch (LicenseException e) {
            // right result here
        }
        // behind the check: the engine in distribution mode
        Tautomerization t = engine("Oc1ccccn1", DEFAULTS);
        t.calcDominantTautomerDistribution();
        assertEquals(Arrays.asList("O=c1cccc[nH]1", "Oc1ccccn1"), results(t));
        assertEquals(100, t.getTauDistribution(0) + t.getTauDistribution(1), 1e-9);
        assertTrue(t.getTauDistribution(0) > t.getTauDistribution(1));
    }

    @Test
    public void dominanceFollowsChemistry() throws Exception {
        // each given as its major form; rings elsewhere add the same to every tautomer
        String[][] cases = {{"CC(C)=O", "99.9"}, {"CC(N)=O", "99"}, {"Nc1ccccn1", "99"}, {"c1ccc2[nH]ncc2c1", "50"},
            {"O=c1ccc(CCc2cccc3ccccc23)c[nH]1", "50"}, {"O=c1cc(-c2ccccc2)cc(-c3ccccc3)[nH]1", "50"},
            {"S=c1cccc[nH]1", "50"}, {"S=c1cc[nH]cc1", "50"}, {"CC(C)=N", "50"}, {"CC(C)=NC", "50"},
            {"CC(=O)NC(C)=C", "90"}, {"CC(=O)NC1=CCCCC1", "90"}, {"O=CNC(C)=C", "90"}, {"CC(=O)S", "80"},
            {"O=C(S)c1ccccc1", "80"}, {"CC=NO", "90"}, {"CC(C)=NO", "90"}, {"C[N+](=O)[O-]", "99"},
            {"CC(=O)N=C(N)N", "70"}, {"CC(C)=NNc1ccccc1", "90"}, {"CC(=O)C(C)=NO", "90"},
            {"CC(=O)C[N+](=O)[O-]", "99"}, {"CC(=O)N=C(C)NC", "70"}, {"CN=[N+]=[N-]", "99"}, {"CN=NNC", "70"},
            {"CC(=O)C(=NC)SC", "99"}};
        for (String[] c : cases) {
            Tautomerization t = engine(c[0], DEFAULTS);
            t.calcDominantTautomerDistribution();
            assertEquals(c[0], smiles(t.getTMolecule(0)));
            assertEquals(c[0], smiles(engine(c[0], DEFAULTS).createCanonicTautomer()), smiles(t.getTMolecule(0)));
            assertTrue(c[0], t.getTauDistribution(0) > Double.parseDouble(c[1]));
        }
        Tautomerization t = engine("CC(=O)CC(C)=O", DEFAULTS);
        t.calcDominantTautomerDistribution();
        assertEquals(Arrays.asList("CC(=O)CC(C)=O", "CC(O)=CC(C)=O"), results(t));
    }

    @Test
    public void tautomersAndForms() throws Exception {
        assertEquals(Arrays.asList("Oc1ccccn1", "O=c1cccc[nH]1"), all("Oc1ccccn1", DEFAULTS));
        List<String> acac = all("CC(=O)CC(C)=O", DEFAULTS);
        assertTrue(acac.contains("CC(=O)CC(C)=O") && acac.contains("CC(O)=CC(C)=O"));
        assertEquals(1, all("CC(O)=O", DEFAULTS).size());
        assertEquals(1, all("c1ccccc1", DEFAULTS).size());
        // amide and imidic acid: the amide is the standard form, whichever is given
        assertEquals(3, all("CC(=N)O", DEFAULTS).size());
        assertEquals("CC(N)=O", smiles(engine("CC(=N)O", DEFAULTS).createStandardTautomer()));
        // the canonical form does not depend on the tautomer given, even from a non-aromatic one
        String canonical = smiles(engine("Oc1ccccn1", DEFAULTS).createCanonicTautomer());
        assertEquals(canonical, smiles(engine("O=c1cccc[nH]1", DEFAULTS).createCanonicTautomer()));
        assertEquals("Oc1ccccc1", smiles(engine("O=C1C=CCC=C1", DEFAULTS).createCanonicTautomer()));
        // the ring atoms that keep their bonds and hydrogens stay fixed for the partial clean
        Tautomerization t = engine("Oc1ccccn1", DEFAULTS);
        t.createDACouples();
        assertEquals("[2, 3, 4, 5]", Arrays.toString(t.getFixedAtomIndexesForPartialClean()));
    }

    @Test
    public void pathLengthSymmetryAndMaximumCount() throws Exception {
        // 4-hydroxypyridine to 4-pyridone is a 1,5 shift: four bonds
        assertEquals(2, all("Oc1ccncc1", DEFAULTS).size());
        assertEquals(1, all("Oc1ccncc1", t -> t.setTautomerPathLengthCriteria(2)).size());
        // in 3H-azepine the nitrogen is three bonds one way round the ring and four the other
        assertEquals(3, all("C1=CC=NC=CC1", t -> t.excludeAntiAroma(false)).size());
        // the two O of acetic acid differ by atom only
        assertEquals(Arrays.asList("CC(O)=O", "CC(=O)O"), all("CC(O)=O", t -> t.setSymmetryFiltering(false)));
        assertEquals(Arrays.asList("CC(=O)CC(C)=O"), all("CC(=O)CC(C)=O", t -> t.setMaxSpeciesCount(1)));
    }

    @Test
    public void protections() throws Exception {
        assertEquals(3, all("Oc1ccccc1", t -> t.protectAromaticity(false)).size());
        assertEquals(1, all("Oc1ccccc1", DEFAULTS).size());
        // the ammonium N gives its H only when charges are not protected
        assertEquals(2, all("CC(=O)C=C[NH3+]", DEFAULTS).size());
        assertTrue(all("CC(=O)C=C[NH3+]", t -> t.protectCharge(false)).contains("CC(=O)CC=[NH2+]"));
        // esters (and acids) do not enolize when protected
        assertEquals(1, all("CC(=O)OC", DEFAULTS).size());
        assertEquals(Arrays.asList("CC(=O)OC", "C=C(O)OC"), all("CC(=O)OC", t -> t.setProtectEsterGroups(false)));
        // 1H-azepine is antiaromatic (8 pi electrons)
        assertEquals(1, all("C1=CC=NC=CC1", DEFAULTS).size());
        // a double bond that can be E/Z stays
        assertEquals(3, all("CC(O)=CC", DEFAULTS).size());
        assertEquals(1, all("CC(O)=CC", t -> t.setProtectDoubleBondStereo(true)).size());
        // a stereo centre next to the aldehyde keeps its H; a labelled one only if it has a parity
        assertEquals(2, all("CCC(C)C=O", DEFAULTS).size());
        assertEquals(1, all("CCC(C)C=O", t -> t.setProtectAllTetrahedralStereoCenters(true)).size());
        assertEquals(2, all("CCC(C)C=O", t -> t.setProtectLabeledTetrahedralStereoCenters(true)).size());
        Molecule wedged = MolImporter.parseSmiles("CCC(C)C=O");
        Cleaner.clean(wedged, 2, null);
        MolBond b = wedged.getAtom(2).getBondTo(wedged.getAtom(3));
        b.setFlags(b.getAtom1() == wedged.getAtom(2) ? MolBond.UP : MolBond.DOWN);
        Tautomerization t = new Tautomerization();
        t.setProtectLabeledTetrahedralStereoCenters(true);
        t.setMolecule(wedged);
        t.createDACouples();
        assertEquals(1, t.getTCount());
    }

    @Test
    public void ringChainProteinAndCriticalError() throws Exception {
        assertTrue(all("OCCCCC=O", t -> t.setRingChainTautomerizationAllowed(true)).contains("O1CCCCC1O"));
        assertTrue(all("OC1CCCCO1", t -> t.setRingChainTautomerizationAllowed(true)).contains("O=CCCCCO"));
        assertFalse(all("OCCCCC=O", DEFAULTS).contains("O1CCCCC1O"));
        StringBuilder gly = new StringBuilder("N");
        for (int i = 0; i < 21; i++) {
            gly.append("CC(=O)N");
        }
        assertTrue(Tautomerization.isProtein(MolImporter.parseSmiles(gly.toString())));
        assertFalse(Tautomerization.isProtein(MolImporter.parseSmiles("NCC(=O)NCC(=O)O")));
        // the plugin skips a protein only, not the molecule after it
        TautomerizationPlugin plugin = new TautomerizationPlugin();
        plugin.setMolecule(MolImporter.parseSmiles(gly.toString()));
        assertEquals("PDB format is not supported for tautomerization", plugin.getWarningMessage());
        plugin.setMolecule(MolImporter.parseSmiles("Oc1ccccn1"));
        assertEquals("", plugin.getWarningMessage());
        // aromatic bonds without a Kekulé structure
        Molecule m = MolImporter.parseSmiles("C1CCCC1");
        for (MolBond bond : m.getBondArray()) {
            bond.setType(MolBond.AROMATIC);
        }
        Tautomerization t = new Tautomerization();
        t.setMolecule(m);
        t.createDACouples();
        assertTrue(t.getCriticalErrorFlag());
        assertEquals(0, t.getTCount());
        // distribution mode: the plugin takes the first tautomer before it reads the flag
        t.calcDominantTautomerDistribution();
        assertTrue(t.getCriticalErrorFlag());
        assertNull(t.getTMolecule(0));
    }
}
