/*
 * Turns a molecule into text. For SMILES and molfiles it first converts the molecule to a CDK
 * container; for mrv it builds the XML straight from the molecule's atoms, bonds and properties.
 * exportToFormat does the work for one molecule, while an exporter instance fixes one format and
 * appends each result to its UTF-8 stream, flushing after every molecule. Unknown formats and CDK
 * failures both surface as MolFormatException.
 */
package beldetia.formats;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import org.openscience.cdk.aromaticity.Kekulization;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.io.MDLV2000Writer;
import org.openscience.cdk.smiles.SmiFlavor;
import org.openscience.cdk.smiles.SmilesGenerator;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.function.Function;

/**
 * Writes molecules as SMILES, MDL mol, SDF (with the molecule properties as data fields) or mrv
 * molecule documents (one molecule each, with the molecule and atom properties).
 */
public class MolExporter implements Closeable {

    private final Writer writer;
    private final String format;

    /**
     * @param format "smiles", "mol", "sdf" or "mrv"
     */
    public MolExporter(OutputStream os, String format) throws IOException {
        writer = new OutputStreamWriter(os, StandardCharsets.UTF_8);
        this.format = format.toLowerCase();
    }

    /** Returns the molecule as text in the format. */
    public static String exportToFormat(Molecule m, String format) throws IOException {
        String f = format.toLowerCase();
        f = f.contains(":") ? f.substring(0, f.indexOf(':')) : f; // export options ("sdf:-a") are not used
        IAtomContainer ac = CDKConverter.toCDK(m);
        try {
            switch (f) {
                case "smiles":
                case "smi":
                    // Stereo keeps chirality, and UseAromaticSymbols writes the atoms that toCDK
                    // flags aromatic in lower case.
                    return new SmilesGenerator(SmiFlavor.Stereo | SmiFlavor.UseAromaticSymbols).create(ac);
                case "mol":
                case "sdf":
                    StringWriter sw = new StringWriter();
                    MDLV2000Writer w = new MDLV2000Writer(sw);
                    try {
                        // Kekulizing gives aromatic bonds orders that a molfile can hold. If no
                        // Kekulé form exists, the writer is told to write aromatic bond type 4
                        // instead.
                        Kekulization.kekulize(ac);
                    } catch (CDKException e) {
                        w.getSetting(MDLV2000Writer.OptWriteAromaticBondTypes).setSetting("true");
                    }
                    w.write(ac);
                    w.close();
                    if (f.equals("mol")) {
                        return sw.toString();
                    }
                    // SDF adds each property as a data field, made of "> <key>", its value and a
                    // blank line, and ends the record with "$$$$"; a property MW of 46.07 adds
                    // three lines.
                    StringBuilder sb = new StringBuilder(sw.toString());
                    for (String k : m.properties().getKeys()) {
                        sb.append("> <").append(k).append(">\n").append(m.getProperty(k)).append("\n\n");
                    }
                    return sb.append("$$$$\n").toString();
                case "mrv":
                    return toMrv(m);
                default:
                    throw new MolFormatException("Unknown format: " + format);
            }
        } catch (CDKException e) {
            throw new MolFormatException("Cannot write " + format + ": " + e.getMessage(), e);
        }
    }

    /** The molecule as a document of root "cml" that MolImporter reads as "mrv". */
    private static String toMrv(Molecule m) {
        // Atom ids are a1, a2 and so on by index, and bonds refer to them, so MolImporter can map
        // them back; atomic number 0 is written as "R".
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<cml>\n<MDocument>\n<MChemicalStruct>\n");
        sb.append("<molecule molID=\"m1\" title=\"").append(xml(m.getName())).append("\">\n");
        sb.append(mrvProperties(m.properties().getKeys(), m::getProperty)).append("<atomArray>\n");
        for (int i = 0; i < m.getAtomCount(); i++) {
            MolAtom a = m.getAtom(i);
            sb.append("<atom id=\"a").append(i + 1).append("\" elementType=\"").append(a.getAtno() == 0 ? "R" : a.getSymbol()).append('"');
            sb.append(a.getCharge() != 0 ? " formalCharge=\"" + a.getCharge() + "\"" : "");
            // Coordinates follow the molecule's dimension: x3, y3 and z3 for 3D, x2 and y2 for 2D,
            // and none for 0D.
            sb.append(m.getDim() == 3 ? " x3=\"" + a.getX() + "\" y3=\"" + a.getY() + "\" z3=\"" + a.getZ() + "\""
                    : m.getDim() == 2 ? " x2=\"" + a.getX() + "\" y2=\"" + a.getY() + "\"" : "");
            String props = mrvProperties(a.getPropertyKeys().toArray(new String[0]), a::getProperty);
            // An atom with properties gets a body holding its propertyList; any other atom is a
            // self-closing element.
            sb.append(props.isEmpty() ? "/>\n" : ">\n" + props + "</atom>\n");
        }
        sb.append("</atomArray>\n<bondArray>\n");
        for (int i = 0; i < m.getBondCount(); i++) {
            MolBond b = m.getBond(i);
            sb.append("<bond id=\"b").append(i + 1).append("\" atomRefs2=\"a").append(m.indexOf(b.getAtom1()) + 1).append(" a")
                    .append(m.indexOf(b.getAtom2()) + 1).append("\" order=\"").append(b.getType() == MolBond.AROMATIC ? "A" : b.getType()).append('"');
            // Up wedges are written as "W" and down wedges as "H", the letters that readMrv maps
            // back.
            String wedge = b.getFlags() == MolBond.UP ? "W" : b.getFlags() == MolBond.DOWN ? "H" : null;
            sb.append(wedge == null ? "/>\n" : "><bondStereo>" + wedge + "</bondStereo></bond>\n");
        }
        return sb.append("</bondArray>\n</molecule>\n</MChemicalStruct>\n</MDocument>\n</cml>\n").toString();
    }

    /** A "propertyList" of the properties, or "" if there are none. */
    private static String mrvProperties(String[] keys, Function<String, Object> values) {
        StringBuilder sb = new StringBuilder();
        for (String k : keys) {
            sb.append("<property title=\"").append(xml(k)).append("\"><scalar>").append(xml(String.valueOf(values.apply(k)))).append("</scalar></property>\n");
        }
        return sb.length() == 0 ? "" : "<propertyList>\n" + sb + "</propertyList>\n";
    }

    private static String xml(String s) {
        // The ampersand is replaced first, so the entities added by the later replacements are not
        // escaped a second time.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    public void write(Molecule m) throws IOException {
        String s = exportToFormat(m, format);
        // A newline is added only when it is missing, which keeps SMILES on separate lines.
        writer.write(s.endsWith("\n") ? s : s + "\n");
        writer.flush();
    }

    @Override
    public void close() throws IOException {
        writer.close();
    }
}
