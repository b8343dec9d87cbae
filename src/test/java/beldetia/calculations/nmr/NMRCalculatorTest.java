/*
 * Tests the NMR calculator, its multiplets, exports, input checks, atom typing and solvent data.
 * The public calculate stops at a licence check, so the tests replay the steps that follow it
 * through reflection. prepare builds the molecule with explicit hydrogens, and vicinalJs fills the
 * coupling triangle. ethanolH1 assembles a 1H spectrum by hand from predicted shifts, and
 * NMRPredictionTest reuses it. Its multiplets come out in the order CH3, OH, CH2, and the
 * assertions index them in that order.
 */
package beldetia.calculations.nmr;

import beldetia.calculations.hydrogenize.Hydrogenize;
import beldetia.calculations.nmr.NMRSpectrum.Nucleus;
import beldetia.calculations.nmr.clustering.NMRCluster;
import beldetia.calculations.nmr.io.NMRExporter;
import beldetia.calculations.ui.nmr.solvents.NMRSolventDictionary;
import beldetia.calculator.CalculatorInputValidator.CalculatorError;
import beldetia.calculator.Command;
import beldetia.formats.MolImporter;
import beldetia.license.LicenseException;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

public class NMRCalculatorTest {

    /**
     * A 7 Hz coupling written in ppm at the 500 MHz frequency that ethanolH1 sets: 7 / 500 =
     * 0.014, the spacing the triplet and quartet peaks must show.
     */
    private static final double J = 7.0 / 500;

    /** Calls a private step of the calculator, as calculate does after its licence check. */
    private static void step(String name, Object... args) throws Exception {
        // The argument count picks the signature: one argument looks up name(Molecule), two look
        // up name(Molecule, double[][]).
        final Class<?>[] types = args.length == 1 ? new Class<?>[] {Molecule.class} : new Class<?>[] {Molecule.class, double[][].class};
        final Method method = NMRCalculator.class.getDeclaredMethod(name, types);
        method.setAccessible(true);
        // Each call runs on a new 1H calculator built for it; an exception thrown inside the step
        // reaches the caller wrapped in InvocationTargetException.
        method.invoke(new NMRCalculator.Builder().setNucleus(Nucleus.H1).build(), args);
    }

    /** The steps of NMRCalculator.calculate after its licence check, up to the molecule predicted. */
    private static Molecule prepare(String smiles, Nucleus nucleus) throws Exception {
        final Molecule m = MolImporter.parseSmiles(smiles).cloneMolecule();
        m.aromatize();
        m.calcHybridization();
        m.expandSgroups();
        // Only 1H prediction gets explicit hydrogens. Removing them and adding them back puts them
        // after the heavy atoms: for CCO, atoms 0-2 are C, C, O and 3-8 are the hydrogens, the
        // numbering the tests rely on.
        if (nucleus == Nucleus.H1) {
            Hydrogenize.removeHAtoms(m);
            step("addHydrogens", m);
            Hydrogenize.addHAtoms(m);
        }
        return m;
    }

    /** The vicinal couplings (Hz) that calculate estimates, in its lower triangle. */
    private static double[][] vicinalJs(Molecule m) throws Exception {
        // The triangle has one row fewer than there are atoms, and row i has i + 1 cells holding
        // atom i + 1 against atoms 0..i. The coupling of atoms a < b therefore sits at j[b -
        // 1][a]: for ethanol's H 3 and H 6 that is j[5][3].
        final double[][] j = new double[m.getAtomCount() - 1][];
        for (int i = 0; i < j.length; i++) {
            j[i] = new double[i + 1];
        }
        step("estimateVicinalJs", m, j);
        return j;
    }

    /**
     * Predicts one atom's chemical shift with the M5P predictor for the nucleus, focused on the
     * given atom index.
     */
    private static double shift(Molecule m, int atom, Nucleus nucleus) {
        return NMRShiftPredictorFactory.createM5PNMRShiftPredictor(nucleus).predict(new MoleculeWithFocusAtom(m, atom));
    }

    /** Ethanol's 1H spectrum built by hand from its shifts, with a fixed J between the H atoms 3-5 of C0 and 6-7 of C1. */
    public static NMRSpectrum ethanolH1(boolean coupled) throws Exception {
        final Molecule m = prepare("CCO", Nucleus.H1);
        final NMRSpectrum s = new NMRSpectrum(m, Nucleus.H1);
        final List<Shift> shifts = new ArrayList<>();
        final List<Multiplet> ms = new ArrayList<>();
        // Groups of equivalent hydrogens: the OH hydrogen 8, CH2's 6 and 7, and CH3's 3, 4 and 5.
        // Each group becomes one multiplet at the shift predicted for its first atom, and every
        // member gets a Shift with that value.
        for (int[] group : new int[][] {{8}, {6, 7}, {3, 4, 5}}) {
            // With coupled false the couplings are still stored, yet the CH3 group then shows a
            // single peak, as splitsAndMergesMultiplets checks.
            final Multiplet multiplet = new Multiplet(coupled);
            multiplet.setShift(shift(m, group[0], Nucleus.H1));
            for (int a : group) {
                shifts.add(new Shift(a, multiplet.getShift()));
                multiplet.addAtom(a);
                final double[] row = new double[m.getAtomCount()];
                for (int b = 3; b < 8; b++) {
                    // J couples a CH3 hydrogen (below 6) only to a CH2 hydrogen (6 or 7). For a =
                    // 3 and b = 6 the sides differ and the cell gets J; for a = 3 and b = 4 they
                    // match and it stays 0. The OH row (a = 8) is all zero, and b never reaches 8.
                    row[b] = a < 8 && (a < 6) != (b < 6) ? J : 0;
                }
                multiplet.addCouplingConstants(row);
            }
            // A half width of 1 Hz in ppm at 500 MHz, far below J = 0.014, so the split lines stay
            // apart.
            multiplet.setHalfWidth(1.0 / 500);
            multiplet.generateMultiplet();
            ms.add(multiplet);
        }
        // The sort gives the order the tests index by: CH3 at 0, OH at 1, CH2 at 2.
        Collections.sort(ms, new MultipletComparator());
        s.setShifts(shifts.toArray(new Shift[0]));
        s.setMultiplets(ms.toArray(new Multiplet[0]));
        s.setHalfWidth(1.0 / 500);
        s.setFrequency(500);
        s.setDomainMin(-0.5);
        s.setDomainMax(10.5);
        s.computeFunctionScale();
        return s;
    }

    @Test
    public void predictsEthanolBehindTheLicenceCheck() throws Exception {
        final Molecule ethanol = MolImporter.parseSmiles("CCO");
        // The default calculator fails at its licence check here, so the remaining assertions run
        // the replayed steps instead.
        assertThrows(LicenseException.class, () -> new NMRCalculator.Builder().build().calculate(ethanol));

        final Molecule h = prepare("CCO", Nucleus.H1);
        // Two carbons, one oxygen and six hydrogens.
        assertEquals(9, h.getAtomCount());
        // CH3-CH2 rotates freely: each pair takes the Karplus average over the three rotamers,
        // (3 * (7.76 / 2 + 1.40)) / 3 = 5.28 Hz
        final double[][] j = vicinalJs(h);
        // Rows b - 1 for the CH2 hydrogens 6 and 7, columns a for the CH3 hydrogens 3 to 5: all
        // six pairs.
        for (int a = 3; a < 6; a++) {
            for (int b = 6; b < 8; b++) {
                assertEquals(5.28, j[b - 1][a], 0.1);
            }
        }
        // j[7][6] pairs the OH hydrogen 8 with CH2 hydrogen 6.
        assertEquals(0, j[8 - 1][6], 0); // no H-C-O-H coupling
        // the ring bonds of toluene do not rotate: its ortho H (10-14) are eclipsed, 8.06 Hz each
        final double[][] t = vicinalJs(prepare("Cc1ccccc1", Nucleus.H1));
        for (int a = 10; a < 14; a++) {
            // t[a][a] is the coupling of hydrogen a + 1 with hydrogen a, so a = 10..13 walks the
            // neighbouring ring pairs 10-11 up to 13-14.
            assertEquals(8.06, t[a][a], 0.02);
        }
        // isopropyl acetate's CH (H 10): its six couplings from the geometry differ by about 1e-4 Hz, still a septet
        final Molecule ipa = prepare("CC(C)OC(C)=O", Nucleus.H1);
        final double[][] k = vicinalJs(ipa);
        // Unfolds the triangle into hydrogen 10's full row. Atoms below 10 come from row 9, atoms
        // above it from column 10 of row b - 1, and its own cell stays 0; for example, b = 11
        // reads k[10][10].
        final double[] row = new double[ipa.getAtomCount()];
        for (int b = 0; b < row.length; b++) {
            row[b] = b < 10 ? k[9][b] : b > 10 ? k[b - 1][10] : 0;
        }
        final Multiplet septet = new Multiplet(true);
        septet.addAtom(10);
        septet.addCouplingConstants(row);
        // The row holds Hz as vicinalJs returns them, and the width 1.0 is on that scale. The tiny
        // spread between the six couplings must not split the seven lines.
        septet.setHalfWidth(1.0);
        septet.generateMultiplet();
        assertEquals(7, septet.getLocalMaximumPlaces().length);
    }

    @Test
    public void splitsAndMergesMultiplets() throws Exception {
        final Multiplet[] ms = ethanolH1(true).getMultiplets();
        assertEquals(1, ms[1].getLocalMaximumPlaces().length); // OH, 2.0 ppm
        final double[] triplet = ms[0].getLocalMaximumPlaces();
        final double[] quartet = ms[2].getLocalMaximumPlaces();
        assertEquals(3, triplet.length);
        assertEquals(4, quartet.length);
        assertArrayEquals(new int[] {3, 4, 5}, ms[0].getAtomIndices());
        // Neighbouring peaks sit exactly J apart in ppm.
        assertEquals(J, triplet[1] - triplet[0], 1e-12);
        assertEquals(J, quartet[3] - quartet[2], 1e-12);
        // Binomial intensities: the triplet's middle line is twice an outer one (1:2:1), and the
        // quartet's inner lines are three times the outer ones (1:3:3:1).
        assertEquals(2, ms[0].getValueAt(triplet[1]) / ms[0].getValueAt(triplet[0]), 0.1);
        assertEquals(3, ms[2].getValueAt(quartet[1]) / ms[2].getValueAt(quartet[0]), 0.2);
        // the intensities add up to the member count (3 for CH3, 2 for CH2), times the spectrum's scale
        assertEquals((ms[0].getIntegralValueAt(10) - ms[0].getIntegralValueAt(-10)) / 3,
            (ms[2].getIntegralValueAt(10) - ms[2].getIntegralValueAt(-10)) / 2, 1e-6);
        // Built uncoupled, CH3 shows one maximum instead of three.
        assertEquals(1, ethanolH1(false).getMultiplets()[0].getLocalMaximumPlaces().length);
    }

    @Test
    public void exportsJcampAndReadsItBack() throws Exception {
        final NMRSpectrum s = ethanolH1(true);
        // The default builder's formatter writes JCAMP-DX text, whose first record is the title.
        final String jcamp = new NMRCalculator.Builder().build().getFormatter().convert(s).getText();
        assertTrue(jcamp.startsWith("##TITLE=1H NMR spectrum\n"));
        // Reading the text back must give the same peaks and unit.
        final MeasuredNMRSpectrum read = MeasuredNMRSpectrum.read(new StringReader(jcamp));
        assertEquals(NMRSpectrum.Unit.ppm, read.getUnit());
        assertArrayEquals(s.getLocalMaximumPlaces(), read.getLocalMaximumPlaces(), 1e-7);
        // The grid runs from ethanolH1's domainMin -0.5 to its domainMax 10.5; x[777] is one
        // sample point compared with the computed function.
        final double[] x = read.getXValues();
        assertEquals(-0.5, x[0], 1e-9);
        assertEquals(10.5, x[x.length - 1], 1e-9);
        assertEquals(s.getValueAt(x[777]), read.getYValues()[777], 1e-6);
        // without a peak table the peaks are the local maxima of the data
        final double[] picked = MeasuredNMRSpectrum.read(new StringReader(jcamp.replaceAll("##PEAK TABLE[^#]*", ""))).getLocalMaximumPlaces();
        assertArrayEquals(s.getLocalMaximumPlaces(), picked, x[1] - x[0]);

        // With format sdf, the 1H property lists the multiplet shifts in multiplet order,
        // separated by colons.
        final String sdf = new NMRCalculator.Builder().setFormat("sdf").build().getFormatter().convert(s).getText();
        assertTrue(sdf, sdf.contains("> <1H>\n1.22:2.00:3.69\n"));
        final Molecule exported = NMRExporter.exportToMol(s);
        // exportToMol stores each atom's shift as a string property named after the nucleus; for
        // hydrogen 6 it must equal the shift predicted again on the exported molecule.
        assertEquals(String.valueOf(shift(exported, 6, Nucleus.H1)), exported.getAtom(6).getProperty("1H"));
    }

    @Test
    public void writesShiftsAsMrvAndPresetsTheSolventShifts() throws Exception {
        final NMRSpectrum s = ethanolH1(true);
        final String mrv = new NMRCalculator.Builder().setFormat("mrv").build().getFormatter().convert(s).getText();
        final MolImporter importer = new MolImporter(new ByteArrayInputStream(mrv.getBytes(StandardCharsets.UTF_8)));
        final Molecule read = importer.read();
        // The mrv export keeps the structure with its hydrogens: ethanol's nine atoms have eight
        // bonds.
        assertEquals(8, read.getBondCount());
        // The molecule property lists the multiplet shifts, and each atom property holds that
        // atom's own shift exactly (delta 0).
        assertEquals("1.22:2.00:3.69", read.getProperty("1H"));
        for (Shift shift : s.getShifts()) {
            assertEquals(shift.getShift(), Double.parseDouble((String) read.getAtom(shift.getAtomIndex()).getProperty("1H")), 0);
        }
        // as calculate reads them: a hydrogen takes the 1H value of its heavy atom
        final Molecule cdcl3 = NMRSolventDictionary.getSolvent("CDCl<sub>3</sub>").cloneMolecule();
        Hydrogenize.addHAtoms(cdcl3);
        // After addHAtoms, atom 4 is a hydrogen whose first ligand carries the 1H value; the 13C
        // value sits on atom 1.
        assertEquals("7.26", cdcl3.getAtom(4).getLigands()[0].getProperty("1H"));
        assertEquals("77.16", cdcl3.getAtom(1).getProperty("13C"));
    }

    @Test
    public void checksTheInput() throws Exception {
        // h checks input for 1H and c is built with the defaults; each check returns its errors in
        // a fixed order and is empty when the molecule passes.
        final NMRCalculator h = new NMRCalculator.Builder().setNucleus(Nucleus.H1).build();
        final NMRCalculator c = new NMRCalculator.Builder().build();
        // A carbon with five carbon neighbours breaks valence.
        assertEquals(Arrays.asList(CalculatorError.VALENCE), c.check(MolImporter.parseSmiles("CC(C)(C)(C)C")));
        assertEquals(Collections.emptyList(), h.check(MolImporter.parseSmiles("C")));
        // Carbon tetrachloride has no hydrogen for h, and water has no carbon for c.
        assertEquals(Arrays.asList(CalculatorError.NO_H_ATOM), h.check(MolImporter.parseSmiles("ClC(Cl)(Cl)Cl")));
        assertEquals(Arrays.asList(CalculatorError.NO_C_ATOM), c.check(MolImporter.parseSmiles("O")));
        final List<CalculatorError> query = c.check(MolImporter.parseSmiles("C*"));
        assertEquals(Arrays.asList(CalculatorError.QUERY), query);
        // Pseudo atom 4, bonded to carbon 0, takes the last valence of CCl3, so the molecule has
        // both a pseudo atom and no hydrogen; PSEUDOATOM is reported before NO_H_ATOM.
        final Molecule pseudo = MolImporter.parseSmiles("C(Cl)(Cl)Cl");
        pseudo.add(new MolAtom(MolAtom.PSEUDO));
        pseudo.add(new MolBond(pseudo.getAtom(4), pseudo.getAtom(0)));
        assertEquals(Arrays.asList(CalculatorError.PSEUDOATOM, CalculatorError.NO_H_ATOM), h.check(pseudo));
        // getErrorMessage writes one line per error in list order, each ending in a newline.
        assertEquals("The molecule contains pseudo atoms.\nThe molecule has no hydrogen atom.\n",
                h.getErrorMessage(h.check(pseudo)));
    }

    @Test
    public void classifiesNMRTypes() throws Exception {
        final NMRCluster cluster = new NMRCluster();
        // Acetic acid with hydrogens: atoms 0-3 are C, C, O, O, then 4-6 sit on the methyl carbon
        // and 7 on oxygen 2.
        final Molecule h = prepare("CC(O)=O", Nucleus.H1);
        // a hydrogen is classed by its first ligand; the oxygens fit no type
        final double[] expected = {23, 30, Double.MAX_VALUE, Double.MAX_VALUE, 100, 100, 100, 101};
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], cluster.convert(new MoleculeWithFocusAtom(h, i)), 0);
        }
        final Molecule m = MolImporter.parseSmiles("CCc1ccccc1C=CC#C");
        // Types by index: 0-1 the ethyl carbons, 2-7 the ring, 8-9 the C=C and 10-11 the C#C, each
        // compared exactly.
        final double[] types = {23, 22, 10, 11, 11, 11, 11, 10, 31, 31, 40, 40};
        for (int i = 0; i < types.length; i++) {
            assertEquals(types[i], cluster.convert(new MoleculeWithFocusAtom(m, i)), 0);
        }
        // An index past the last atom gives NaN rather than an exception.
        assertEquals(Double.NaN, cluster.convert(new MoleculeWithFocusAtom(m, 99)), 0);
        // A new instance gives methane's lone carbon the no-type value as well.
        assertEquals(Double.MAX_VALUE, cluster.getNewInstance().convert(new MoleculeWithFocusAtom(MolImporter.parseSmiles("C"), 0)), 0);
        // The central carbon gets different types with three carbon neighbours and with four.
        assertEquals(21, cluster.convert(new MoleculeWithFocusAtom(MolImporter.parseSmiles("CC(C)C"), 1)), 0);
        assertEquals(20, cluster.convert(new MoleculeWithFocusAtom(MolImporter.parseSmiles("CC(C)(C)C"), 1)), 0);
    }

    @Test
    public void readsTheSolvents() {
        final List<String> names = NMRSolventDictionary.getSolventNames();
        // Six names, already in sorted order, keyed with the HTML markup.
        assertEquals(6, names.size());
        final List<String> sorted = new ArrayList<>(names);
        Collections.sort(sorted);
        assertEquals(sorted, names);
        assertTrue(names.contains("CDCl<sub>3</sub>"));
        assertEquals(4, NMRSolventDictionary.getSolvent("CDCl<sub>3</sub>").getAtomCount());
        // Plain CHCl3 is not a key; an unknown name returns null before any licence is checked,
        // while a known name throws.
        assertNull(NMRSolventDictionary.getSolvent("CHCl3"));
        assertNull(NMRSolventDictionary.getSolventSpectrum("CHCl3", Nucleus.H1));
        assertThrows(LicenseException.class, () -> NMRSolventDictionary.getSolventSpectrum(names.get(0), Nucleus.H1));
    }

    @Test
    public void commandPresetsNameANucleus() throws Exception {
        // The Command annotation on calculate(Molecule) carries option strings, and each
        // space-separated n=<nucleus> token in them is collected.
        final Command command = NMRCalculator.class.getMethod("calculate", Molecule.class).getAnnotation(Command.class);
        assertNotNull(command);
        final List<Nucleus> presets = new ArrayList<>();
        for (String options : command.options()) {
            for (String option : options.split(" ")) {
                for (Nucleus n : Nucleus.values()) {
                    if (option.equals("n=" + n)) {
                        presets.add(n);
                    }
                }
            }
        }
        // Exactly two presets, C13 first and then H1.
        assertEquals(Arrays.asList(Nucleus.C13, Nucleus.H1), presets);
    }
}
