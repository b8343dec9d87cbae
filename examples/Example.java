import beldetia.calculations.clean.Cleaner;
import beldetia.calculations.hydrogenize.Hydrogenize;
import beldetia.core.calculations.stereo.StereoUtil;
import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.marvin.modelling.mm.mmff94.MMFF94;
import beldetia.marvin.modelling.mm.mmff94.MMFFMolecule;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * The library example: the first word picks the call, the rest is the input (a file or a SMILES).
 * Prints what the call returns.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: Example valence|stereo|mmff <file or SMILES> [opt]");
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
                case "mmff":
                    for (Molecule m : read(args[1])) {
                        mmff(m, args.length > 2 && args[2].equals("opt"));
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

    /**
     * Prints the MMFF94 type and partial charge of each atom, the energy and the gradient's RMS;
     * with opt, optimizes and prints the energy before and after and the molecule as SDF.
     */
    static void mmff(Molecule m, boolean opt) throws Exception {
        if (m.getDim() < 3) {
            Cleaner.clean(m, 3, null);
        }
        Hydrogenize.addHAtoms(m);
        MMFF94 ff = new MMFF94();
        if (!ff.init(m)) {
            System.out.println("MMFF94 cannot handle " + m.getName());
            return;
        }
        MMFFMolecule mm = ff.getMMFFMolecule();
        for (int i = 0; i < m.getAtomCount(); i++) {
            System.out.printf("%d %s %d %s %.3f%n", i, mm.getMolecule().getAtom(i).getSymbol(), mm.getAtomTypes()[i],
                    mm.getLabelOfAtom(i), mm.getPartialAtomCharges()[i]);
        }
        System.out.printf("energy %.4f kcal/mol, gradient RMS %.4f%n", ff.getEnergy(), rms(ff.getForceFieldGradient()));
        if (opt) {
            double before = ff.getEnergy();
            boolean converged = ff.optimize();
            System.out.printf("optimized (%s): energy %.4f -> %.4f kcal/mol, gradient RMS %.4f%n",
                    converged ? "converged" : "not converged", before, ff.getEnergy(), rms(ff.getForceFieldGradient()));
            new MolExporter(System.out, "sdf").write(ff.getMoleculeWithLastUsedCoordinates());
        }
    }

    private static double rms(double[] g) {
        return Math.sqrt(Arrays.stream(g).map(x -> x * x).sum() / g.length);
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
