/*
 * Tests conformation generation: ConformationPlugin from the command line and through its API, and
 * MoleculeLoader skipping bad records. It also covers ConformationMatch's selection rules and
 * energy window, the Dreiding gradient against numerical differences, MD keeping its temperature
 * and cooling bonds and angles, and the plugin's time limit. Butane is read from
 * examples/butane.mol, and rotamers builds its gauche forms by turning the 0-1-2-3 dihedral by
 * ±120°. The read, energy and lowestDihedral helpers load SDF output, parse each conformation's
 * ENERGY property and measure the lowest-energy conformation's backbone dihedral.
 */
package beldetia.marvin.calculations;

import beldetia.calculations.Geometry;
import beldetia.formats.MolImporter;
import beldetia.marvin.alignment.DihedralRotator;
import beldetia.marvin.modelling.gui.MoleculeLoader;
import beldetia.marvin.modelling.linalg.GradientOptimization;
import beldetia.marvin.modelling.linalg.internals.InternalCoordinate;
import beldetia.marvin.modelling.linalg.internals.InternalCoordinateSystem;
import beldetia.marvin.modelling.mm.Dreiding;
import beldetia.marvin.modelling.newmd.MD;
import beldetia.marvin.modelling.newmd.MDSettings;
import beldetia.marvin.modelling.struc.ConformationMatch;
import beldetia.struc.Molecule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.function.Consumer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

public class ConformationPluginTest {

    static final String BUTANE = "examples/butane.mol";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static List<Molecule> read(File f) throws Exception {
        List<Molecule> l = new ArrayList<>();
        try (MolImporter mi = new MolImporter(new FileInputStream(f))) {
            // Records are read until read returns null at the end of the file.
            for (Molecule m; (m = mi.read()) != null; ) {
                l.add(m);
            }
        }
        return l;
    }

    static double energy(Molecule m) {
        // parseDouble throws if the ENERGY property is absent or is not a number.
        return Double.parseDouble(m.getProperty(ConformationMatch.ENERGY));
    }

    /** The lowest energy conformation's C-C-C-C dihedral in degrees (absolute). */
    static double lowestDihedral(List<Molecule> confs) {
        // get throws on an empty list, so callers must pass at least one conformation.
        Molecule low = confs.stream().min((a, b) -> Double.compare(energy(a), energy(b))).get();
        Geometry g = new Geometry();
        g.setMolecule(low);
        // The absolute value lets both gauche signs compare alike, and anti is near 180.
        return Math.abs(g.dihedral(0, 1, 2, 3));
    }

    @Test(timeout = 30000)
    public void commandLine() throws Exception {
        String out = tmp.getRoot() + "/out", log = tmp.getRoot() + "/log.txt";
        ConformationPlugin.main(new String[] {"-ff", "mmff94", "-opt", "-countlimit", "30", "-timelimit", "20", "-o", out, "-log", log, BUTANE});
        // Output for the first input molecule goes to the out prefix followed by _1.sdf.
        List<Molecule> confs = read(new File(out + "_1.sdf"));
        assertTrue(confs.size() >= 2); // anti and gauche
        for (Molecule m : confs) {
            // 14 atoms is C4H10 with all H explicit, in 3D.
            assertEquals(14, m.getAtomCount());
            assertEquals(3, m.getDim());
        }
        assertEquals(180, lowestDihedral(confs), 5);
        assertTrue(new String(Files.readAllBytes(new File(log).toPath())).contains("Elapsed time is:"));
        // -ci selects among the conformations of a file without simulating
        ConformationPlugin.main(new String[] {"-ff", "mmff94", "-ci", out + "_1.sdf", "-mc", "2", "-o", out + "ci"});
        // -mc 2 keeps two of the conformations read from the file.
        assertEquals(2, read(new File(out + "ci_1.sdf")).size());
        // a missing file is named and the run ends instead of waiting for a matcher
        PrintStream err = System.err;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // System.err is captured and restored in finally, even if main throws.
        System.setErr(new PrintStream(buf, true));
        try {
            ConformationPlugin.main(new String[] {"-o", out + "none", tmp.getRoot() + "/nosuch.mol"});
        } finally {
            System.setErr(err);
        }
        assertTrue(buf.toString().contains("Cannot read " + tmp.getRoot() + "/nosuch.mol"));
        // The run still writes the output file, but with no records.
        assertEquals(0, read(new File(out + "none_1.sdf")).size());
    }

    @Test
    public void badRecordIsSkipped() throws Exception {
        File smi = tmp.newFile("in.smi"), sdf = tmp.newFile("in.sdf");
        Files.write(smi.toPath(), "CCCC butane\nC1CC bad\nCCO ethanol\n".getBytes());
        String mol = new String(Files.readAllBytes(new File(BUTANE).toPath()));
        // The SDF holds butane, a record with a header and M  END but no counts line, and butane
        // renamed to next. A third file is left empty.
        Files.write(sdf.toPath(), (mol + "$$$$\nbad\n\nM  END\n$$$$\n" + mol.replace("butane", "next")).getBytes());
        MoleculeLoader ml = new MoleculeLoader(new String[] {smi.getPath(), sdf.getPath(), tmp.newFile().getPath()});
        List<String> names = new ArrayList<>();
        for (Molecule m; (m = ml.next()) != null; ) {
            names.add(m.getName());
        }
        // The bad SMILES and the bad SDF record are skipped and the empty file adds nothing.
        assertEquals(Arrays.asList("butane", "ethanol", "butane", "next"), names);
    }

    @Test
    public void api() throws Exception {
        ConformationPlugin cp = new ConformationPlugin();
        cp.setMolecule(MolImporter.parseSmiles("CCCC")); // no H atoms, no coordinates
        cp.setOpt(true);
        cp.setCountlimit(30);
        List<Molecule> confs = Arrays.asList(cp.getConformations());
        assertTrue(confs.size() >= 2);
        // The result carries all H and coordinates: 14 atoms.
        assertEquals(14, confs.get(0).getAtomCount());
        assertEquals(180, lowestDihedral(confs), 5);
        cp.setMol(MolImporter.parseSmiles("CC"));
        // Ethane has a single conformation.
        assertEquals(1, cp.getConformationCount());
        cp.setMol(MolImporter.parseSmiles("Cl")); // two atoms, cooled: no motion but the rotation
        assertEquals(1, cp.getConformationCount());
    }

    /** anti, gauche+, gauche-: 3D butane with explicit H. */
    static Molecule[] rotamers() {
        Molecule anti = new MoleculeLoader(BUTANE).next();
        Molecule[] r = {anti, anti.cloneMolecule(), anti.cloneMolecule()};
        new DihedralRotator(r[1]).rotateBy(2 * Math.PI / 3, 0, 1, 2, 3);
        new DihedralRotator(r[2]).rotateBy(-2 * Math.PI / 3, 0, 1, 2, 3);
        return r;
    }

    /** Runs the matcher on Dreiding-optimized structures; the setup sets its rules. */
    static int match(Molecule[] structures, Consumer<ConformationMatch> setup) {
        Iterator<Molecule> it = Arrays.asList(structures).iterator();
        // The supplier hands out clones until the array is used up and then null, so optimizing
        // never changes the array's shared rotamer objects.
        ConformationMatch cm = new ConformationMatch(() -> it.hasNext() ? it.next().cloneMolecule() : null, null);
        cm.setFf(new Dreiding());
        cm.setOpt(true);
        setup.accept(cm);
        cm.run();
        int n = cm.getRemainingConformations().length;
        // Once run has finished nothing is pending, and the kept count is returned.
        assertEquals(0, cm.getRemainingConformations().length);
        assertEquals(n, cm.getConformations().length);
        return n;
    }

    @Test
    public void selectionRules() {
        Molecule[] r = rotamers();
        Molecule[] gga = {r[1], r[2], r[0], r[0]};
        // g+, g−, anti, anti: the repeated anti matches the first one, which leaves 3.
        assertEquals(3, match(gga, cm -> { }));
        // A match limit of 2.0 makes all the rotamers match one another.
        assertEquals(1, match(gga, cm -> cm.setMatchLimit(2.0)));
        // the gauche forms are dropped once the lower anti form shows the window is exceeded
        assertEquals(1, match(gga, cm -> cm.setEnergyWindow(0.1)));
        assertEquals(2, match(gga, cm -> cm.setCountLimit(2)));
        assertEquals(1, match(gga, cm -> cm.setMaxNumberOfConformations(1)));
        assertEquals(1, match(gga, cm -> cm.setCountLimit(1)));
        // With automatic set, the count limit of 1 no longer cuts the result, and all 3 distinct
        // forms stay.
        assertEquals(3, match(gga, cm -> { cm.setCountLimit(1); cm.setAutomatic(true); }));
        // With a match limit of -1 no structures are merged, so all 4 are kept.
        assertEquals(4, match(gga, cm -> { cm.setCountLimit(1); cm.setHasConformations(true); cm.setMatchLimit(-1); }));
        // raw: no energy window, compared with the last kept structure only
        Molecule[] aga = {r[0], r[1], r[0]};
        assertEquals(2, match(aga, cm -> { }));
        // In raw mode the second anti is compared only with the gauche kept just before it, so it
        // is kept too.
        assertEquals(3, match(aga, cm -> { cm.setEnergyWindow(0.1); cm.setRaw(true); }));
    }

    @Test
    public void energyWindowHandsOverFinalConformationsOnly() {
        Molecule[] r = rotamers();
        Iterator<Molecule> it = Arrays.asList(r[1], r[0]).iterator(); // gauche, then the lower anti
        List<Molecule> out = new ArrayList<>();
        ConformationMatch[] cm = new ConformationMatch[1];
        // The matcher sits in a one-element array so that the supplier lambda can refer to it. The
        // supplier collects whatever the matcher has released each time it is asked for a
        // structure.
        cm[0] = new ConformationMatch(() -> {
            out.addAll(Arrays.asList(cm[0].getRemainingConformations())); // polled during the run
            return it.hasNext() ? it.next().cloneMolecule() : null;
        }, null);
        cm[0].setFf(new Dreiding());
        cm[0].setEnergyWindow(0.5);
        cm[0].run();
        out.addAll(Arrays.asList(cm[0].getRemainingConformations()));
        // Over the whole run only one conformation is handed over, and it is anti: the gauche form
        // was never released before being dropped.
        assertEquals(1, out.size());
        assertEquals(180, lowestDihedral(out), 5);
    }

    @Test
    public void dreidingGradientAndConformers() throws Exception {
        Molecule[] r = rotamers();
        double[] e = new double[2];
        for (int i = 0; i < 2; i++) {
            Dreiding d = new Dreiding();
            assertTrue(d.init(r[i]));
            double[] x0 = d.getVariables().clone(), x = x0.clone(), numeric = new double[x.length];
            for (int k = 0; k < x.length; k++) {
                // 0.2·sin(3k) moves each variable by a different amount, so no coordinate sits at
                // a minimum where the gradient would vanish.
                x[k] += 0.2 * Math.sin(3 * k); // away from any minimum
            }
            for (int k = 0; k < x.length; k++) { // central differences of the energy
                double[] y = x.clone();
                y[k] += 1e-5;
                d.setVariables(y);
                double ep = d.getEnergy();
                y[k] -= 2e-5;
                d.setVariables(y);
                // Central difference: (E(x+h) − E(x−h)) / 2h with h = 1e-5.
                numeric[k] = (ep - d.getEnergy()) / 2e-5;
            }
            d.setVariables(x);
            // The variables are restored to the displaced point before the analytic gradient is
            // compared with the numerical one.
            assertArrayEquals(numeric, d.getForceFieldGradient(), 1e-5);
            d.setVariables(x0);
            assertTrue(new GradientOptimization(d).run());
            e[i] = d.getEnergy();
        }
        // After optimization gauche lies about 0.78 above anti, within 0.1.
        assertEquals(0.78, e[1] - e[0], 0.1); // gauche above anti
    }

    @Test
    public void mdKeepsTheTemperature() throws Exception {
        MDSettings s = new MDSettings();
        s.setTemperature(300);
        // equipartition: with the bonds and angles cooled, the mean potential energy above the minimum
        // is that of the motions cooling leaves: butane's three torsions, 3/2 kT; benzene's nine motions
        // out of the ring's plane, 9/2 kT, also with the redundant set; without cooling, water's three
        // vibrations, 3/2 kT
        Molecule[] mols = {new MoleculeLoader(BUTANE).next(), MolImporter.parseSmiles("c1ccccc1"),
                MolImporter.parseSmiles("O"), MolImporter.parseSmiles("c1ccccc1")};
        // These are the degrees of freedom left to each run: three torsions for butane, nine
        // out-of-plane motions for benzene, three vibrations for water.
        int[] free = {3, 9, 3, 9};
        for (int k = 0; k < 4; k++) {
            // Only water (k = 2) runs without cooling, and only the second benzene (k = 3) uses
            // the redundant set.
            s.setCoolInternals(k != 2);
            s.setNaturals(k < 3);
            MD md = new MD(s, mols[k]);
            Dreiding d = new Dreiding();
            Molecule first = md.next();
            double sum = 0;
            int n = 40;
            for (int i = 0; i < n; i++) {
                // The first snapshot is reused for i = 0, so the n energies come from n snapshots
                // in all.
                d.init(i == 0 ? first : md.next());
                sum += d.getEnergy();
            }
            // Each snapshot advances MD.STEPS_PER_SNAPSHOT steps, so 40 snapshots means 40 times
            // that many steps.
            assertEquals(n * MD.STEPS_PER_SNAPSHOT, md.getCount());
            d.init(first);
            new GradientOptimization(d).run();
            // The expected excess is free/2·R·T with R = 0.0019872 kcal/(mol·K): 3/2·0.0019872·300
            // ≈ 0.89 for butane. The tolerance grows with the freedom: 0.4 for 3 motions and
            // 0.4·√3 ≈ 0.69 for 9.
            assertEquals(free[k] / 2.0 * 0.0019872 * 300, sum / n - d.getEnergy(), 0.4 * Math.sqrt(free[k] / 3.0));
        }
        // A null molecule gives a null first snapshot.
        assertEquals(null, new MD(s, null).next());
    }

    /** 20 snapshots of butane at 900 K: the largest change of a bond length, and the last x of atom 0. */
    static double[] cooling(boolean cool, boolean naturals) {
        MDSettings s = new MDSettings();
        s.setTemperature(900);
        s.setCoolInternals(cool);
        s.setNaturals(naturals);
        MD md = new MD(s, new MoleculeLoader(BUTANE).next());
        InternalCoordinateSystem ics = new InternalCoordinateSystem();
        // Butane, C4H10, has 13 bonds, so there is one slot per bond length.
        double[] first = new double[13];
        double spread = 0;
        Molecule m = null;
        for (int n = 0; n < 20; n++) {
            ics.setM(m = md.next());
            InternalCoordinate[] bonds = ics.getInternalsForType(1);
            for (int k = 0; k < bonds.length; k++) {
                // The first snapshot records the reference lengths, and later snapshots measure
                // the largest departure from them.
                first[k] = n == 0 ? bonds[k].getValue() : first[k];
                spread = Math.max(spread, Math.abs(bonds[k].getValue() - first[k]));
            }
        }
        return new double[] {spread, m.getAtom(0).getX()};
    }

    @Test
    public void mdCoolsBondsAndAngles() {
        double[] natural = cooling(true, true);
        // Cooling must at least halve the largest change in bond length at 900 K.
        assertTrue(natural[0] < 0.5 * cooling(false, true)[0]);
        // Switching to the redundant set must change the trajectory, so the last x of atom 0
        // differs.
        assertNotEquals(natural[1], cooling(true, false)[1], 1e-6); // the redundant set
    }

    @Test(timeout = 10000)
    public void timeLimitStopsTheRun() throws Exception {
        ConformationPlugin cp = new ConformationPlugin();
        cp.setMol(new MoleculeLoader(BUTANE).next());
        // The count limit is far beyond reach, so only the time limit can end the run, and the
        // call must come back in under 3000 ms.
        cp.setCountlimit(1000000);
        cp.setTimeLimit(1);
        long t = System.currentTimeMillis();
        assertTrue(cp.call().equals(Boolean.TRUE));
        assertTrue(System.currentTimeMillis() - t < 3000);
    }
}
