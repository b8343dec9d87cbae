package beldetia.marvin.io.formats.smiles;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.smarts.Smarts;

import java.io.IOException;

/**
 * Reads a SMILES or SMARTS string as a query molecule: one atom per pattern atom (its element
 * where the pattern names one) and the string itself as the query, kept in the property
 * {@link #QUERY}, which {@code Substructure3DSearch} matches with all its query features.
 */
public class SmilesImport {

    /** The name of the molecule property that holds the query string. */
    public static final String QUERY = "SMARTS";

    /** Fills the molecule from the string; throws IOException if it is not a valid pattern. */
    public void readMol(String s, Molecule m) throws IOException {
        IAtomContainer q = SilentChemObjectBuilder.getInstance().newAtomContainer();
        if (!Smarts.parse(q, s)) {
            throw new IOException("Cannot read " + s + ": " + Smarts.getLastErrorMesg());
        }
        m.setValenceCheckState(MoleculeGraph.ValenceCheckState.OFF);
        for (IAtom a : q.atoms()) {
            m.add(new MolAtom(a.getAtomicNumber() == null ? 0 : a.getAtomicNumber()));
        }
        for (IBond b : q.bonds()) {
            m.add(new MolBond(m.getAtom(q.indexOf(b.getBegin())), m.getAtom(q.indexOf(b.getEnd()))));
        }
        m.setProperty(QUERY, s);
    }
}
