import beldetia.core.calculations.stereo.StereoUtil;
import beldetia.formats.MolImporter;
import beldetia.license.LicenseException;
import beldetia.marvin.calculations.TautomerizationPlugin;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Properties;

/**
 * The library example: the first word picks the call, the rest is the input (a file or a SMILES).
 * Prints what the call returns.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: Example valence|stereo|tautomers <file or SMILES> [canonical|major|distribution]");
            System.exit(1);
        }
        try {
            switch (args[0]) {
                case "valence":
                    for (Molecule m : read(args[1])) {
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
                case "tautomers":
                    TautomerizationPlugin tp = new TautomerizationPlugin();
                    Properties params = new Properties();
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
                            System.out.println(tp.getResultAsString("structure", i, tp.getStructure(i))
                                    + (args.length > 2 && args[2].equals("distribution")
                                    ? " " + tp.getDominantTautomerDistribution(i) + " %" : ""));
                        }
                    }
                    break;
                default:
                    System.err.println("unknown call: " + args[0]);
                    System.exit(1);
            }
        } catch (java.io.IOException e) {
            System.err.println(e.getClass().getSimpleName() + ": " + e.getMessage());
            System.exit(2);
        }
    }

    /** Reads all molecules of a file, or the argument itself as SMILES. */
    static Molecule[] read(String input) throws java.io.IOException {
        File f = new File(input);
        InputStream is = f.isFile() ? new FileInputStream(f)
                : new ByteArrayInputStream(input.getBytes(StandardCharsets.UTF_8));
        try (MolImporter mi = new MolImporter(is)) {
            java.util.List<Molecule> l = new java.util.ArrayList<>();
            for (Molecule m; (m = mi.read()) != null; ) {
                l.add(m);
            }
            return l.toArray(new Molecule[0]);
        }
    }
}
