/*
 * Runs one library call chosen by the first argument on the input given in the second, and prints
 * what it returns: atom valences, possible stereo centres, query hits, rdfile properties, an
 * abbreviation group, name conversion, tautomers, or MMFF94 typing and energies. read turns a file
 * path or SMILES text into molecules for most calls and for the other hosts. mmff and rms produce
 * the force field output, and hits drives the hit display tool. Bad usage ends with status 1, and
 * input, licence or plugin failures with status 2.
 */
import beldetia.calculations.clean.Cleaner;
import beldetia.core.calculations.stereo.StereoUtil;
import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.sss.SearchConstants;
import beldetia.sss.search.MolSearchOptions;
import beldetia.license.LicenseException;
import beldetia.marvin.io.formats.name.NameImport;
import beldetia.marvin.calculations.TautomerizationPlugin;
import beldetia.calculations.hydrogenize.Hydrogenize;
import beldetia.marvin.modelling.mm.mmff94.MMFF94;
import beldetia.marvin.modelling.mm.mmff94.MMFFMolecule;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.util.HitColoringAndAlignmentOptions;
import beldetia.util.HitDisplayTool;
import beldetia.util.abbrevgroup.AbbrevGroupStorage;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * The library example: the first word picks the call, the rest is the input (a file or a SMILES).
 * Prints what the call returns.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        // Every call needs at least a call name and an input, and any further words are optional
        // modes.
        if (args.length < 2) {
            System.err.println("usage: Example valence|stereo|rdfile|abbrev|name|tautomers <file, SMILES or name> [canonical|major|distribution]\n"
                    + "       Example mmff <file or SMILES> [opt]\n"
                    + "       Example hits <query> <target file or SMILES> [align|similarity]");
            System.exit(1);
        }
        try {
            switch (args[0]) {
                case "valence":
                    for (Molecule m : read(args[1])) {
                        // The full valence check is set before the loop reads each atom's implicit
                        // hydrogen count and valence error flag.
                        m.setValenceCheckState(MoleculeGraph.ValenceCheckState.FULL);
                        for (int i = 0; i < m.getAtomCount(); i++) {
                            MolAtom a = m.getAtom(i);
                            System.out.println(i + " " + a.getSymbol() + " H" + a.getImplicitHcount()
                                    + (a.hasValenceError() ? " valence error" : ""));
                        }
                    }
                    break;
                case "stereo":
                    for (Molecule m : read(args[1])) {
                        System.out.println("stereo atoms: "
                                + Arrays.toString(StereoUtil.getPossibleAtomCenteredStereoAtoms(m)));
                        System.out.println("with no parity: "
                                + Arrays.toString(StereoUtil.getPossibleAtomCenteredStereoAtomsWithNoParity(m)));
                    }
                    break;
                case "hits":
                    hits(args);
                    break;
                case "rdfile":
                    // Unlike the other calls, rdfile needs an actual file, which is opened
                    // directly with the rdfile format. Records are read until read returns null.
                    try (MolImporter mi = new MolImporter(new FileInputStream(args[1]), "rdfile")) {
                        for (Molecule m; (m = mi.read()) != null; ) {
                            for (String k : m.properties().getKeys()) {
                                System.out.println(k + " = " + m.getProperty(k));
                            }
                            System.out.println("atoms: " + m.getAtomCount());
                        }
                    }
                    break;
                case "abbrev":
                    // The storage loads from this resource path, and its three calls run in order:
                    // prepare, start the preload, then wait for it with joinPreload, so the lookup
                    // below happens only after loading.
                    AbbrevGroupStorage storage = new AbbrevGroupStorage("/beldetia/marvin/templates/default.abbrevgroup");
                    storage.prepareLoading();
                    storage.startPreload();
                    storage.joinPreload();
                    Molecule g = storage.getAbbrevGroup(args[1]);
                    // For a missing abbreviation a notice is printed and the loop condition then
                    // skips the atom list, while the list of all names is printed either way.
                    if (g == null) {
                        System.out.println("nothing found for " + args[1]);
                    }
                    for (int i = 0; g != null && i < g.getAtomCount(); i++) {
                        MolAtom a = g.getAtom(i);
                        // An atom with an empty symbol is shown as *, with its coordinates given
                        // to three decimals.
                        System.out.printf("%d %s %.3f %.3f%n", i, a.getSymbol().isEmpty() ? "*" : a.getSymbol(),
                                a.getX(), a.getY());
                    }
                    System.out.println("names: " + storage.getAbbreviationNames());
                    break;
                case "name":
                    // An argument that is not an existing file is taken as a single name and
                    // printed as the molecule's name and its SMILES. The break then leaves the
                    // switch.
                    if (!new File(args[1]).isFile()) {
                        Molecule m = new NameImport().importName(args[1]);
                        System.out.println(m.getName() + " " + MolExporter.exportToFormat(m, "smiles"));
                        break;
                    }
                    // A file is read with the name format and its ignoreErrors option, and each
                    // record prints its atom count together with the importer's exception
                    // property.
                    try (MolImporter mi = new MolImporter(new FileInputStream(args[1]), "name:ignoreErrors")) {
                        for (Molecule m; (m = mi.read()) != null; ) {
                            System.out.println(m.getName() + " " + m.getAtomCount() + " atoms, Exception: "
                                    + m.getProperty(NameImport.EXCEPTION));
                        }
                    }
                    break;
                case "tautomers":
                    TautomerizationPlugin tp = new TautomerizationPlugin();
                    Properties params = new Properties();
                    // The optional third word is set as a plugin parameter with the value true,
                    // and the parameters are set once for all the molecules.
                    if (args.length > 2) {
                        params.setProperty(args[2], "true");
                    }
                    tp.setParameters(params);
                    for (Molecule m : read(args[1])) {
                        try {
                            tp.setMolecule(m);
                            tp.run();
                        } catch (LicenseException e) {
                            System.err.println(e.getClass().getSimpleName() + ": " + e.getMessage());
                            System.exit(2);
                        }
                        for (int i = 0; i < tp.getStructureCount(); i++) {
                            // Each structure is printed as the plugin's result string. Its
                            // dominant distribution share in percent is appended only when the
                            // third word is distribution.
                            System.out.println(tp.getResultAsString("structure", i, tp.getStructure(i))
                                    + (args.length > 2 && args[2].equals("distribution")
                                    ? " " + tp.getDominantTautomerDistribution(i) + " %" : ""));
                        }
                    }
                    break;
                case "mmff":
                    for (Molecule m : read(args[1])) {
                        // Only the exact third word opt turns on optimization.
                        mmff(m, args.length > 2 && args[2].equals("opt"));
                    }
                    break;
                default:
                    System.err.println("unknown call: " + args[0]);
                    System.exit(1);
            }
        } catch (IOException | LicenseException | PluginException e) {
            System.err.println(e.getClass().getSimpleName() + ": " + e.getMessage());
            System.exit(2);
        }
    }

    /**
     * Prints the MMFF94 type and partial charge of each atom, the energy and the gradient's RMS;
     * with opt, optimizes and prints the energy before and after and the molecule as SDF.
     */
    static void mmff(Molecule m, boolean opt) throws Exception {
        // Explicit hydrogens are added, and a molecule with fewer than three dimensions is cleaned
        // to 3D, before the force field is set up.
        Hydrogenize.addHAtoms(m);
        if (m.getDim() < 3) {
            Cleaner.clean(m, 3, null);
        }
        MMFF94 ff = new MMFF94();
        // When init returns false, the call only prints a notice and returns.
        if (!ff.init(m)) {
            System.out.println("MMFF94 cannot handle " + m.getName());
            return;
        }
        MMFFMolecule mm = ff.getMMFFMolecule();
        for (int i = 0; i < m.getAtomCount(); i++) {
            // Each row holds the atom index, symbol, numeric MMFF type, type label and partial
            // charge, all taken by index from the force field's molecule.
            System.out.printf("%d %s %d %s %.3f%n", i, mm.getMolecule().getAtom(i).getSymbol(), mm.getAtomTypes()[i],
                    mm.getLabelOfAtom(i), mm.getPartialAtomCharges()[i]);
        }
        System.out.printf("energy %.4f kcal/mol, gradient RMS %.4f%n", ff.getEnergy(), rms(ff.getForceFieldGradient()));
        if (opt) {
            // The energy is saved before optimize changes the coordinates. optimize reports
            // whether it converged, and the final coordinates are then written to standard output
            // as SDF.
            double before = ff.getEnergy();
            boolean converged = ff.optimize();
            System.out.printf("optimized (%s): energy %.4f -> %.4f kcal/mol, gradient RMS %.4f%n",
                    converged ? "converged" : "not converged", before, ff.getEnergy(), rms(ff.getForceFieldGradient()));
            new MolExporter(System.out, "sdf").write(ff.getMoleculeWithLastUsedCoordinates());
        }
    }

    private static double rms(double[] g) {
        // Gives the root mean square of the components. For {3, 4} this is the square root of (9 +
        // 16) / 2 = 12.5, about 3.536, and an empty array gives 0 / 0, which is NaN.
        return Math.sqrt(Arrays.stream(g).map(x -> x * x).sum() / g.length);
    }

    /** Reads all molecules of a file, or the argument itself as SMILES. */
    static Molecule[] read(String input) throws IOException {
        File f = new File(input);
        // An existing file is read as a file, and any other text is read from its UTF-8 bytes as
        // molecule data, such as a SMILES string.
        InputStream is = f.isFile() ? new FileInputStream(f)
                : new ByteArrayInputStream(input.getBytes(StandardCharsets.UTF_8));
        try (MolImporter mi = new MolImporter(is)) {
            List<Molecule> l = new ArrayList<>();
            // Molecules are collected until read returns null, so an input with no molecules gives
            // an empty array.
            for (Molecule m; (m = mi.read()) != null; ) {
                l.add(m);
            }
            return l.toArray(new Molecule[0]);
        }
    }

    /** Prints the hits of the query in each target: atom indexes, marked atoms and bonds. */
    static void hits(String[] args) throws Exception {
        // The optional fourth word selects the mode: align, similarity, or anything else for a
        // plain substructure search.
        String mode = args.length > 3 ? args[3] : "";
        // Only the first molecule of the query input is used.
        Molecule query = read(args[1])[0];
        HitColoringAndAlignmentOptions options = new HitColoringAndAlignmentOptions();
        options.setColoringEnabled(true);
        options.setAlignmentMode(mode.equals("align") ? 1 : 0);
        MolSearchOptions searchOptions = new MolSearchOptions(
                mode.equals("similarity") ? SearchConstants.SIMILARITY : SearchConstants.SUBSTRUCTURE);
        HitDisplayTool tool = new HitDisplayTool(options, searchOptions, null, query);
        // In align mode a query or target with dimension 0 is cleaned to 2D, so that there are
        // coordinates to compare.
        if (query.getDim() == 0 && mode.equals("align")) {
            Cleaner.clean(query, 2, null);
        }
        for (Molecule target : read(args[2])) {
            if (target.getDim() == 0 && mode.equals("align")) {
                Cleaner.clean(target, 2, null);
            }
            tool.setTarget(target);
            Molecule[] hits = tool.getHits(mode.equals("align") ? -1 : 0); // aligned: the best hit only
            if (mode.equals("similarity")) {
                // In similarity mode only the first hit's similarity property is printed, and the
                // marking code is skipped.
                System.out.println("similarity: " + hits[0].getProperty("similarity"));
                continue;
            }
            System.out.println(hits.length == 0 ? "no hit" : hits.length + " hit(s)");
            for (int h = 0; h < hits.length; h++) {
                // Entry q of idx is the target atom index matched by query atom q, which is how
                // the align printout below pairs them.
                int[] idx = tool.getHitIndexes().get(h);
                StringBuilder atoms = new StringBuilder(), bonds = new StringBuilder();
                for (int i = 0; i < hits[h].getAtomCount(); i++) {
                    // An atom or bond counts as marked when its set sequence equals the tool's hit
                    // set, and marked bonds are printed as atom index pairs such as 2-5.
                    if (hits[h].getAtom(i).getSetSeq() == HitDisplayTool.HIT_ATOM_SET) {
                        atoms.append(' ').append(i);
                    }
                }
                for (MolBond b : hits[h].getBondArray()) {
                    if (b.getSetSeq() == HitDisplayTool.HIT_BOND_SET) {
                        bonds.append(' ').append(hits[h].indexOf(b.getAtom1())).append('-')
                                .append(hits[h].indexOf(b.getAtom2()));
                    }
                }
                System.out.println("hit " + h + ": " + Arrays.toString(idx));
                System.out.println("  marked atoms:" + atoms + "\n  marked bonds:" + bonds);
                // In align mode each matched target atom's coordinates are printed beside those of
                // its query atom, so the fit of the alignment can be read off.
                for (int q = 0; q < idx.length && mode.equals("align"); q++) {
                    MolAtom a = hits[h].getAtom(idx[q]);
                    System.out.printf("  atom %d at %.3f %.3f (query atom %d at %.3f %.3f)%n", idx[q], a.getX(),
                            a.getY(), q, query.getAtom(q).getX(), query.getAtom(q).getY());
                }
            }
        }
    }
}
