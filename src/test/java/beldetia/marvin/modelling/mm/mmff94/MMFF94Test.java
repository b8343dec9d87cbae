package beldetia.marvin.modelling.mm.mmff94;

import beldetia.calculations.clean.Cleaner;
import beldetia.calculations.hydrogenize.Hydrogenize;
import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.marvin.modelling.linalg.internals.InternalCoordinate;
import beldetia.marvin.modelling.linalg.internals.InternalCoordinateSystem;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import org.junit.After;
import org.junit.Test;

import javax.vecmath.Vector3d;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class MMFF94Test {

    /**
     * ethane, butane (anti), methanol, acetic acid, imidazolium, bent acetonitrile, butadiene and
     * benzonitrile (shaken by 0.1 &Aring;), tropone: 3D with explicit H.
     */
    static Map<String, Molecule> mols() throws IOException {
        Map<String, Molecule> m = new HashMap<>();
        try (MolImporter mi = new MolImporter(MMFF94Test.class.getResourceAsStream("mmff94.sdf"))) {
            for (Molecule x; (x = mi.read()) != null; ) {
                m.put(x.getName(), x);
            }
        }
        return m;
    }

    /** The force field of the molecule with its hydrogens as atoms, as its callers hand it over. */
    static MMFF94 ff(Molecule m) {
        Hydrogenize.addHAtoms(m);
        MMFF94 ff = new MMFF94();
        assertTrue(ff.init(m));
        return ff;
    }

    @After
    public void enableAll() {
        MMFF94.enableAllEnergyComp();
    }

    @Test
    public void typesAndPartialCharges() throws IOException {
        MMFFMolecule m = ff(mols().get("methanol")).getMMFFMolecule();
        assertArrayEquals(new int[] {1, 6, 5, 5, 5, 21}, m.getAtomTypes());
        assertArrayEquals(new double[] {0.28, -0.68, 0, 0, 0, 0.40}, m.getPartialAtomCharges(), 1e-9);
        assertEquals("CR", m.getLabelOfAtom(0));
        for (String smiles : new String[] {"CC", "CCCC"}) {
            for (double q : ff(MolImporter.parseSmiles(smiles)).getMMFFMolecule().getPartialAtomCharges()) {
                assertEquals(0, q, 1e-9);
            }
        }
        // benzene's carbons are aromatic (37), H on them HC (5)
        assertArrayEquals(new int[] {37, 37, 37, 37, 37, 37, 5, 5, 5, 5, 5, 5},
                ff(MolImporter.parseSmiles("c1ccccc1")).getMMFFMolecule().getAtomTypes());
        // pyrrole N (39) with its H (23), the carbons alpha (63) and beta (64) to it
        assertArrayEquals(new int[] {64, 64, 63, 39, 63, 5, 5, 5, 23, 5},
                ff(MolImporter.parseSmiles("c1cc[nH]c1")).getMMFFMolecule().getAtomTypes());
    }

    @Test
    public void energiesAgreeWithAnIndependentImplementation() throws IOException {
        // Open Babel 3.1.1, obenergy -ff MMFF94, on the same files
        Map<String, Molecule> m = mols();
        assertEquals(-4.73436, ff(m.get("ethane")).getEnergy(), 0.01);
        assertEquals(-5.07331, ff(m.get("butane")).getEnergy(), 0.01);
        assertEquals(0.66577, ff(m.get("methanol")).getEnergy(), 0.01);
        assertEquals(-20.53275, ff(m.get("acetic")).getEnergy(), 0.01);
    }

    @Test
    public void formalChargesOfChargedGroupsAddUpToTheIonCharge() throws IOException {
        // the structure decides the charges of sulfonate and phosphate O and thiolate S; guanidinium N has 1/3
        for (String smiles : new String[] {"CS(=O)(=O)[O-]", "COP(=O)([O-])OC", "C[S-]", "NC(N)=[NH2+]"}) {
            double sum = 0;
            for (double q : ff(MolImporter.parseSmiles(smiles)).getMMFFMolecule().getPartialAtomCharges()) {
                sum += q;
            }
            assertEquals(smiles, smiles.contains("+") ? 1 : -1, sum, 1e-9);
        }
    }

    @Test
    public void imidazoliumRingBondsAreNotSingleBonds() throws IOException {
        // Open Babel 3.1.1, obenergy -ff MMFF94
        assertEquals(29.09682, ff(mols().get("imidazolium")).getEnergy(), 0.01);
        // no aromatic atom in tropone's ring: its single bonds stay of class 1
        assertEquals(25.03756, ff(mols().get("tropone")).getEnergy(), 0.05);
    }

    @Test
    public void noTorsionType2AboutADoubleOrAromaticBond() throws IOException {
        // Open Babel 3.1.1, obenergy -ff MMFF94: the torsion term
        Map<String, Molecule> m = mols();
        double[] e = new double[2];
        for (int i = 0; i < 2; i++) {
            for (MMFFComponent c : ff(m.get(i == 0 ? "butadiene" : "benzonitrile")).getMMFFComponents(MMFF94.TORSION)) {
                e[i] += c.getEnergy();
            }
        }
        assertArrayEquals(new double[] {0.30228, 2.96885}, e, 0.01);
    }

    @Test
    public void noStretchBendAtALinearCentre() throws IOException {
        // Open Babel 3.1.1, obenergy -ff MMFF94
        assertEquals(7.87469, ff(mols().get("acetonitrile")).getEnergy(), 0.005);
    }

    @Test
    public void gradientIsTheEnergySlopeAndRotationKeepsTheEnergy() throws IOException {
        MMFF94 ff = ff(mols().get("acetic"));
        double[] x = ff.getVariables().clone();
        double[] g = ff.getForceFieldGradient().clone();
        double e = ff.getEnergy();
        for (int i = 0; i < x.length; i++) {
            double[] y = x.clone();
            y[i] += 1e-5;
            ff.setCrd(y);
            double ep = ff.getEnergy();
            y[i] -= 2e-5;
            ff.setCrd(y);
            assertEquals(g[i], (ep - ff.getEnergy()) / 2e-5, 1e-5);
        }
        double[] r = new double[x.length];
        for (int i = 0; i < x.length; i += 3) { // 90° about z, then shifted
            r[i] = -x[i + 1] + 3;
            r[i + 1] = x[i];
            r[i + 2] = x[i + 2] - 1;
        }
        ff.setVariables(r);
        assertEquals(e, ff.getEnergy(), 1e-9);
    }

    @Test
    public void optimizesAntiAndGaucheButane() throws Exception {
        Molecule anti = mols().get("butane");
        Molecule gauche = anti.cloneMolecule();
        rotate(gauche, 1, 2, new int[] {3, 11, 12, 13}, 2 * Math.PI / 3);
        MMFF94 ff = new MMFF94();
        assertTrue(ff.init(new Molecule[] {anti, gauche}));
        assertTrue(ff.optimizeAll());
        Molecule[] opt = ff.getMolecules(true);
        double ea = ff(opt[0]).getEnergy(), eg = ff(opt[1]).getEnergy();
        assertEquals(-5.08, ea, 0.02);
        assertEquals(0.8, eg - ea, 0.3);
        assertEquals(-5.07331, ff(anti).getEnergy(), 1e-4); // the input keeps its coordinates
        // 2D molecules are given 3D coordinates, and the list hands out the optimized ones
        Molecule[] flat = {MolImporter.parseSmiles("CCC"), MolImporter.parseSmiles("CCO")};
        for (Molecule m : flat) {
            Hydrogenize.addHAtoms(m);
            Cleaner.clean(m, 2, null);
        }
        assertTrue(ff.init(flat));
        ff.optimizeAll();
        for (Molecule m : ff.getMolecules(true)) {
            double[] g = ff(m).getForceFieldGradient();
            assertTrue(Math.sqrt(Arrays.stream(g).map(x -> x * x).sum() / g.length) < 0.1);
        }
    }

    @Test
    public void ethaneFromSmilesEndsStaggered() throws Exception {
        Molecule m = MolImporter.parseSmiles("CC");
        Cleaner.clean(m, 3, null);
        Hydrogenize.addHAtoms(m);
        MMFF94 ff = ff(m);
        assertTrue(ff.optimize());
        Molecule o = ff.getMoleculeWithLastUsedCoordinates();
        InternalCoordinate t = ff.getMMFFMolecule().getIntCoordSystem().getInternalsForType(3)[0];
        double deg = Math.abs(Math.toDegrees(t.getValue())) % 120;
        assertEquals(60, deg, 2);
        assertEquals(3, o.getDim());
    }

    @Test
    public void fragmentsTheBuilderRefusesAreCleaned() throws Exception {
        // Open Babel 3.1.1's MMFF94 minima of water and methane; a mixture and phosphates get finite energies,
        // phosphoric acid cleaned with every angle at its P tetrahedral
        String[] smiles = {"O", "C", "CCO.O", "COP(=O)(OC)OC", "OP(=O)(O)O"};
        double[] min = {0, 0.02638};
        for (int i = 0; i < smiles.length; i++) {
            Molecule m = MolImporter.parseSmiles(smiles[i]);
            Hydrogenize.addHAtoms(m);
            assertTrue(smiles[i], Cleaner.clean(m, 3, null));
            InternalCoordinateSystem ics = new InternalCoordinateSystem();
            ics.setM(m);
            for (InternalCoordinate a : ics.getInternalsForType(2)) {
                assertTrue(i < 4 || a.getAtomIndeces()[1] != 1 || a.getValue() > Math.toRadians(100));
            }
            MMFF94 ff = ff(m);
            assertTrue(smiles[i], ff.optimize() && Double.isFinite(ff.getEnergy()));
            if (i < min.length) {
                assertEquals(smiles[i], min[i], ff.getEnergy(), 0.01);
            }
        }
    }

    @Test
    public void ringsWithCarbonylsBesideAromaticBondsCleanFlat() throws Exception {
        // caffeine, theophylline, thymine, uracil
        for (String smiles : new String[] {"Cn1cnc2c1c(=O)n(C)c(=O)n2C", "Cn1c2nc[nH]c2c(=O)n(C)c1=O",
                "Cc1c[nH]c(=O)[nH]c1=O", "O=c1cc[nH]c(=O)[nH]1"}) {
            Molecule m = MolImporter.parseSmiles(smiles);
            assertTrue(Cleaner.clean(m, 3, null));
            for (int[] r : m.getCSSR()) {
                for (int i = 0; i < r.length; i++) {
                    Vector3d[] b = new Vector3d[3];
                    for (int j = 0; j < 3; j++) {
                        MolAtom p = m.getAtom(r[(i + j) % r.length]), q = m.getAtom(r[(i + j + 1) % r.length]);
                        b[j] = new Vector3d(q.getX() - p.getX(), q.getY() - p.getY(), q.getZ() - p.getZ());
                    }
                    Vector3d n1 = new Vector3d(), n2 = new Vector3d();
                    n1.cross(b[0], b[1]);
                    n2.cross(b[1], b[2]);
                    assertEquals(smiles, 0, Math.toDegrees(n1.angle(n2)), 5); // the ring torsion
                }
            }
        }
    }

    @Test
    public void cleansKeepTheStereo() throws Exception {
        // both butan-2-ols (the builder gives them alike), menthol, a glucopyranose (centres set right one by one),
        // cis-decalin (fusion centres), a centre without H (its OH reflected), morphine (a wrong centre with ring
        // bonds only), cocaine and bicyclo[3.2.2]nonan-6-ol (wrong bridgeheads, a right centre inside a bridge):
        // their fragments mirrored (scopolamine's then takes its epoxide O over, as a cyclopropane takes its CH2
        // with both H); also through MMFF94
        for (String smiles : new String[] {"C[C@H](O)CC", "C[C@@H](O)CC", "CC(C)[C@@H]1CC[C@@H](C)C[C@H]1O",
                "OC[C@H]1O[C@H](O)[C@H](O)[C@@H](O)[C@@H]1O", "[C@@H]12CCCC[C@@H]1CCCC2", "CC[C@@](C)(O)[C@H](C)Cl",
                "CN1CC[C@]23[C@@H]4[C@H]1CC5=C2C(=C(C=C5)O)O[C@H]3[C@H](C=C4)O",
                "CN1[C@H]2CC[C@@H]1[C@H]([C@H](C2)OC(=O)c1ccccc1)C(=O)OC", "O[C@H]1C[C@H]2CCC[C@@H]1CC2",
                "CN1[C@@H]2C[C@@H](C[C@H]1[C@H]3[C@@H]2O3)OC(=O)[C@H](CO)c4ccccc4",
                "C[C@@H](O)[C@H]1C[C@@H]1C"}) {
            Molecule m = MolImporter.parseSmiles(smiles);
            int[] parity = new int[m.getAtomCount()];
            for (int i = 0; i < parity.length; i++) {
                parity[i] = m.getLocalParity(i);
            }
            assertTrue(Cleaner.clean(m, 3, null));
            MMFF94 ff = ff(m.cloneMolecule());
            ff.optimize();
            Molecule o = ff.getMoleculeWithLastUsedCoordinates();
            for (int i = 0; i < parity.length; i++) {
                assertEquals(smiles + " atom " + i, parity[i], parity[i] == 0 ? 0 : m.getLocalParity(i));
                assertEquals(smiles + " atom " + i, parity[i], parity[i] == 0 ? 0 : o.getLocalParity(i));
            }
        }
        Molecule flat = MolImporter.parseSmiles("C[C@H](O)CC"); // the 2D clean's wedges go into a mol file
        assertTrue(Cleaner.clean(flat, 2, null));
        assertEquals(1, new MolImporter(new ByteArrayInputStream(MolExporter.exportToFormat(flat, "mol").getBytes()))
                .read().getLocalParity(1));
    }

    @Test
    public void eachTermSwitchedOffRemovesItsShare() throws IOException {
        Molecule m = mols().get("acetic");
        MMFF94 ff = ff(m);
        double total = ff.getEnergy();
        double sum = 0;
        for (int t = MMFF94.BOND_STRETCHING; t <= MMFF94.VAN_DER_WAALS; t++) {
            double share = 0;
            for (MMFFComponent c : ff.getMMFFComponents(t)) {
                share += c.getEnergy();
            }
            assertFalse(ff.getMMFFComponents(t).isEmpty());
            MMFF94 off = new MMFF94(); // a new instance enables all terms again
            MMFF94.disable(t);
            assertTrue(off.init(m));
            assertEquals(total - share, off.getEnergy(), 1e-9);
            MMFF94.enable(t);
            sum += share;
        }
        assertEquals(total, sum, 1e-9);
        // the pair terms of all atoms more than two bonds apart sum to the two non-bonded terms
        MMFF94 all = ff(m);
        BitSet[] close = all.getMMFFMolecule().getIntCoordSystem().getCloseAtoms();
        double pairs = 0;
        for (int i = 0; i < m.getAtomCount(); i++) {
            for (int j = close[i].nextClearBit(i); j < m.getAtomCount(); j = close[i].nextClearBit(j + 1)) {
                pairs += all.getLongRange_E(i, j);
            }
        }
        assertEquals(all.getMMFFComponents(MMFF94.COULOMB).get(0).getEnergy()
                + all.getMMFFComponents(MMFF94.VAN_DER_WAALS).get(0).getEnergy(), pairs, 1e-9);
    }

    @Test
    public void refusesUntypedAtomsAndMissingParameters() throws Exception {
        assertFalse(new MMFF94().init(MolImporter.parseSmiles("CB(C)C"))); // boron has no MMFF94 type
        MMFFMolecule m = new MMFFMolecule(MolImporter.parseSmiles("CB(C)C"));
        assertEquals(0, m.getAtomTypes()[1]);
        assertFalse(new MMFF94().init(MolImporter.parseSmiles("S=C=S"))); // no S=C bond parameters
        assertFalse(new MMFF94().init(new Molecule()));
        try {
            MMFF94.getParameters().getAngleHashMap().getParams(0, new int[] {0, 1, 2},
                    new MMFFMolecule(MolImporter.parseSmiles("S=C=S")));
            throw new AssertionError("no exception");
        } catch (MMFF94Exception e) {
            assertTrue(e.getMessage(), e.getMessage().contains("angle"));
        }
    }

    @Test
    public void refusesAnUntypedAtomWithoutBonds() throws Exception {
        assertFalse(new MMFF94().init(MolImporter.parseSmiles("C.[Xe]")));
    }

    /** Rotates the atoms about the axis from atom a to atom b. */
    static void rotate(Molecule m, int a, int b, int[] atoms, double angle) {
        MolAtom p = m.getAtom(a), q = m.getAtom(b);
        double[] k = {q.getX() - p.getX(), q.getY() - p.getY(), q.getZ() - p.getZ()};
        double l = Math.sqrt(k[0] * k[0] + k[1] * k[1] + k[2] * k[2]);
        for (int c = 0; c < 3; c++) {
            k[c] /= l;
        }
        double cos = Math.cos(angle), sin = Math.sin(angle);
        for (int i : atoms) {
            MolAtom t = m.getAtom(i);
            double[] v = {t.getX() - p.getX(), t.getY() - p.getY(), t.getZ() - p.getZ()};
            double d = k[0] * v[0] + k[1] * v[1] + k[2] * v[2];
            double[] x = {k[1] * v[2] - k[2] * v[1], k[2] * v[0] - k[0] * v[2], k[0] * v[1] - k[1] * v[0]};
            t.setXYZ(p.getX() + v[0] * cos + x[0] * sin + k[0] * d * (1 - cos),
                    p.getY() + v[1] * cos + x[1] * sin + k[1] * d * (1 - cos),
                    p.getZ() + v[2] * cos + x[2] * sin + k[2] * d * (1 - cos));
        }
    }
}
