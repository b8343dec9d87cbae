/*
 * Tests the microspecies calculator: species lists, pH distributions, sorting and limits, the
 * large model for many ionizable sites, input errors, formatter output and command presets.
 * calculate stops at a licence check, so behind repeats the steps after it. These are the input
 * check, an aromaticity flag, standardization and an Ionizer bounded by the builder's ion limit.
 * Then the small or large model runs, chosen on the ionizer's overflow and called by reflection.
 * smiles turns a microspecies result into SMILES strings for comparison.
 */
package beldetia.calculations.pka;

import beldetia.calculations.pka.MicrospeciesCalculator.Builder;
import beldetia.calculator.CalculatorInputValidator.CalculatorError;
import beldetia.calculator.CalculatorFormatter;
import beldetia.calculator.Command;
import beldetia.calculator.Parameter;
import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.license.LicenseException;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import org.junit.Test;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

public class MicrospeciesCalculatorTest {

    /** Nine amines: one ionizable atom more than the default ion limit. */
    private static final String POLYAMINE = "NCCNCCNCCNCCNCCNCCNCCNCCN";

    /** The steps of MicrospeciesCalculator.calculate after its licence check. */
    private static PHDistributions behind(Builder b, String smiles) throws Exception {
        final MicrospeciesCalculator c = b.build();
        final Molecule molecule = MolImporter.parseSmiles(smiles);
        final List<CalculatorError> errors = c.check(molecule);
        // An input that fails the check stops here, with the calculator's own error text as the
        // message.
        if (!errors.isEmpty()) {
            throw new IllegalArgumentException(c.getErrorMessage(errors));
        }
        boolean aromatic = false;
        // Notes whether the parsed input has any aromatic bond; the models take this to keep
        // aromatic or Kekulé bonds in the species.
        for (int i = 0; i < molecule.getBondCount(); i++) {
            aromatic |= molecule.getBond(i).getType() == MolBond.AROMATIC;
        }
        final Molecule calcMolecule = c.getStandardMoleculeCalculator().calculate(molecule);
        final Ionizer ionizer = new Ionizer();
        // The ionizer enumerates species up to this many ions and flags an overflow when the
        // molecule has more ionizable sites.
        ionizer.setMaxIons(b.getMaxIonCountForDefaultModel());
        ionizer.setMolecule(calcMolecule);
        ionizer.calcMicroSpecies();
        // The large model runs only when the builder allows it and the ionizer overflowed.
        // Otherwise the small model runs, and it fails by itself when there are too many sites.
        final boolean large = b.isUseLargeModel() && ionizer.getIonOverflowStatus();
        final Method m = large
                ? MicrospeciesCalculator.class.getDeclaredMethod("calculateWithLargeModel", Molecule.class, Molecule.class, Ionizer.class, boolean.class)
                : MicrospeciesCalculator.class.getDeclaredMethod("calculateWithSmallModel", Molecule.class, Ionizer.class, boolean.class);
        m.setAccessible(true);
        try {
            return (PHDistributions) (large ? m.invoke(c, molecule, calcMolecule, ionizer, aromatic) : m.invoke(c, molecule, ionizer, aromatic));
        } catch (InvocationTargetException e) {
            // Unwraps the reflection wrapper, so tests see the step's own exception, such as an
            // IllegalArgumentException and its message.
            throw (Exception) e.getCause();
        }
    }

    private static List<String> smiles(PHDistributions d) throws Exception {
        final List<String> l = new ArrayList<>();
        // Casts to MicrospeciesDistribution, so it serves only results of that kind.
        for (Molecule m : ((MicrospeciesDistribution) d).getMicrospecies()) {
            l.add(MolExporter.exportToFormat(m, "smiles"));
        }
        return l;
    }

    @Test
    public void aceticAcidMicrospeciesBehindTheLicenceCheck() throws Exception {
        final Molecule acid = MolImporter.parseSmiles("CC(O)=O");
        // Both the calculation and the static charge helper fail the licence check here.
        assertThrows(LicenseException.class, () -> new Builder().setPH(7.4).build().calculate(acid));
        assertThrows(LicenseException.class, () -> MicrospeciesCalculator.calcMacrospeciesCharge(acid, 7.4));

        final MicrospeciesDistribution d = (MicrospeciesDistribution) behind(new Builder().setPH(7.4), "CC(O)=O");
        assertEquals(Arrays.asList("CC([O-])=O", "CC(O)=O"), smiles(d));
        // At pH 7.4 acetate dominates; the major species carries its percentage as a two-decimal
        // string property named after the pH.
        assertArrayEquals(new double[] {99.77, 0.23}, d.getDistributions(), 0.01);
        assertEquals("99.77", d.getMajorMicrospecies().getProperty("DISTR[pH=7.4]"));
        // At pH 4.76 the two forms come out even, 50 each.
        assertArrayEquals(new double[] {50, 50}, behind(new Builder().setPH(4.76), "CC(O)=O").getDistributions(), 1e-9);

        // No pH: the species in the ionizer's order, the neutral form first, and no distributions.
        final MicrospeciesDistribution all = (MicrospeciesDistribution) behind(new Builder(), "[NH3+]CC([O-])=O");
        assertEquals(Arrays.asList("NCC(O)=O", "[NH3+]CC(O)=O", "NCC([O-])=O", "[NH3+]CC([O-])=O"), smiles(all));
        assertNull(all.getDistributions());
        assertNull(all.getMajorMicrospecies());
    }

    @Test
    public void sortingLimitsAndAromaticity() throws Exception {
        final PHDistributions glycine = behind(new Builder().setPH(7.4), "NCC(O)=O");
        // With a pH set, the species are sorted by falling percentage, with the zwitterion first.
        assertEquals(Arrays.asList("[NH3+]CC([O-])=O", "[NH3+]CC(O)=O", "NCC([O-])=O", "NCC(O)=O"), smiles(glycine));
        final double[] d = glycine.getDistributions();
        assertTrue(d[0] > 99.6 && d[0] > d[1] && d[1] > d[2] && d[2] > d[3]);
        // setLimit(2) caps the count at two; setPercentLimit(1) drops every species under 1
        // percent, leaving only the zwitterion above 99.6.
        assertEquals(2, behind(new Builder().setPH(7.4).setLimit(2), "NCC(O)=O").getCount());
        assertEquals(1, behind(new Builder().setPH(7.4).setPercentLimit(1), "NCC(O)=O").getCount());

        // The species keep aromatic bonds only when the input had them.
        assertEquals(Arrays.asList("c1ccncc1", "c1cc[nH+]cc1"), smiles(behind(new Builder().setPH(7.4), "c1ccncc1")));
        assertEquals(Arrays.asList("C1=CC=NC=C1", "C1=CC=[NH+]C=C1"), smiles(behind(new Builder().setPH(7.4), "C1=CC=NC=C1")));
    }

    @Test
    public void largeModelForMoreSitesThanTheLimit() throws Exception {
        // Nine sites exceed the default limit of 8, so the large model returns macrospecies: one
        // per total charge from 0 to 9, ten in all, with charge 9 first.
        final MacrospeciesDistribution d = (MacrospeciesDistribution) behind(new Builder().setPH(7.4), POLYAMINE);
        assertEquals(10, d.getCount());
        assertEquals(9, d.getMacrospeciesCharge()[0]);
        assertEquals(8, d.getMacrospeciesCharge()[1]);
        assertTrue(d.getDistributions()[0] > 99 && d.getDistributions()[0] > d.getDistributions()[1]);
        // With the large model turned off, the overflow becomes an error naming the count, the
        // limit and the option.
        assertEquals("Too many ionizable atoms: 9, the limit is 8; the large model (-u true) handles it",
                assertThrows(IllegalArgumentException.class, () -> behind(new Builder().setPH(7.4).setUseLargeModel(false), POLYAMINE)).getMessage());
        // The major microspecies of the top macrospecies has all nine nitrogens protonated.
        assertEquals("[NH3+]CC[NH2+]CC[NH2+]CC[NH2+]CC[NH2+]CC[NH2+]CC[NH2+]CC[NH2+]CC[NH3+]",
                MolExporter.exportToFormat(d.getMajorMicrospecies(), "smiles"));
        assertEquals(1, behind(new Builder().setPH(7.4).setPercentLimit(1), POLYAMINE).getCount());
        // A lower ion limit still overflows and gives the same ten macrospecies.
        assertEquals(10, behind(new Builder().setPH(7.4).setMaxIonCountForDefaultModel(4), POLYAMINE).getCount());
        // A limit of 9 removes the overflow, so the small model lists every microspecies: each of
        // the nine nitrogens charged or not, 2^9 = 512, all let through by setLimit(1000).
        assertEquals(512, behind(new Builder().setPH(7.4).setMaxIonCountForDefaultModel(9).setLimit(1000), POLYAMINE).getCount());

        final IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> behind(new Builder(), POLYAMINE));
        // Macrospecies need a pH; without one this input fails with a message giving the ion limit
        // and the ion count.
        assertEquals("Macrospecies cannot be calculated without setting pH ionLimit: 8 ioncount: 9", e.getMessage());
    }

    @Test
    public void inputErrors() throws Exception {
        assertEquals("Multi-fragment molecules are not supported.",
                assertThrows(IllegalArgumentException.class, () -> behind(new Builder().setPH(7.4), "CC(O)=O.CCN")).getMessage());
        assertEquals("The molecule has a valence error.\n",
                assertThrows(IllegalArgumentException.class, () -> behind(new Builder().setPH(7.4), "CC(C)(C)(C)C")).getMessage());
        // The standardization to the dominant tautomer asks for the tautomer plugin's licence.
        final MicrospeciesCalculator c = new Builder().setConsiderTautomerization(true).build();
        assertThrows(LicenseException.class, () -> c.getStandardMoleculeCalculator().calculate(MolImporter.parseSmiles("Oc1ccccn1")));
    }

    @Test
    public void formatterOutputs() throws Exception {
        final PHDistributions acid = behind(new Builder().setPH(7.4), "CC(O)=O");
        final CalculatorFormatter smiles = new Builder().build().getFormatter();
        // The default formatter needs a header and joins the species into one dot-separated
        // SMILES; format smiles puts one species per line.
        assertTrue(smiles.needHeader());
        assertEquals("CC([O-])=O\nCC(O)=O", new Builder().setFormat("smiles").build().getFormatter().convert(acid).getText());
        assertEquals("CC([O-])=O.CC(O)=O", smiles.convert(acid).getText());
        // no species reaches the percent limit
        assertEquals("", smiles.convert(behind(new Builder().setPH(4.76).setPercentLimit(60), "CC(O)=O")).getText());

        final CalculatorFormatter sdf = new Builder().setFormat("sdf:-a").build().getFormatter();
        final String text = sdf.convert(behind(new Builder().setPH(7.4), "CC(O)=O")).getText();
        // sdf:-a needs no header, and each record carries its own distribution property.
        assertTrue(!sdf.needHeader());
        assertTrue(text.contains("> <DISTR[pH=7.4]>\n99.77\n") && text.contains("> <DISTR[pH=7.4]>\n0.23\n"));

        final PHDistributions macro = behind(new Builder().setPH(7.4).setLimit(2), POLYAMINE);
        // A macrospecies result prints charge, a tab and the percentage on each line, here limited
        // to two lines.
        assertEquals("9\t99.70\n8\t0.30", smiles.convert(macro).getText());
    }

    @Test
    public void commandsPresetBuilderParameters() throws Exception {
        final List<String> keys = new ArrayList<>();
        // Collects the long and short names of every Builder field annotated with Parameter.
        for (Field f : Builder.class.getDeclaredFields()) {
            final Parameter p = f.getAnnotation(Parameter.class);
            if (p != null) {
                keys.addAll(Arrays.asList(p.name(), p.shortName()));
            }
        }
        final List<String> names = new ArrayList<>();
        for (String method : new String[] {"calculate", "calculateMajorMsOrAllMs"}) {
            final Command command = MicrospeciesCalculator.class.getMethod(method, Molecule.class).getAnnotation(Command.class);
            names.add(command.name()[0]);
            final List<String> presets = new ArrayList<>();
            presets.addAll(Arrays.asList(command.options()));
            presets.addAll(Arrays.asList(command.defaults()));
            presets.addAll(Arrays.asList(command.exclude()));
            // Options, defaults and excludes are joined and split on runs of spaces. The key
            // before '=' in each token must name a Builder parameter, so renaming a parameter
            // breaks a preset.
            for (String option : String.join(" ", presets).trim().split(" +")) {
                assertTrue(option, keys.contains(option.split("=")[0]));
            }
        }
        // The first command name of each of the two methods.
        assertEquals(Arrays.asList("msdistr2", "majorms2"), names);
    }
}
