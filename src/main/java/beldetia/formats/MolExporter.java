package beldetia.formats;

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

/**
 * Writes molecules as SMILES, MDL mol or SDF (with the molecule properties as data fields).
 */
public class MolExporter implements Closeable {

    private final Writer writer;
    private final String format;

    /**
     * @param format "smiles", "mol" or "sdf"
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
                    return new SmilesGenerator(SmiFlavor.Stereo | SmiFlavor.UseAromaticSymbols).create(ac);
                case "mol":
                case "sdf":
                    StringWriter sw = new StringWriter();
                    MDLV2000Writer w = new MDLV2000Writer(sw);
                    try {
                        Kekulization.kekulize(ac);
                    } catch (CDKException e) {
                        w.getSetting(MDLV2000Writer.OptWriteAromaticBondTypes).setSetting("true");
                    }
                    w.write(ac);
                    w.close();
                    if (f.equals("mol")) {
                        return sw.toString();
                    }
                    StringBuilder sb = new StringBuilder(sw.toString());
                    for (String k : m.properties().getKeys()) {
                        sb.append("> <").append(k).append(">\n").append(m.getProperty(k)).append("\n\n");
                    }
                    return sb.append("$$$$\n").toString();
                default:
                    throw new MolFormatException("Unknown format: " + format);
            }
        } catch (CDKException e) {
            throw new MolFormatException("Cannot write " + format + ": " + e.getMessage(), e);
        }
    }

    public void write(Molecule m) throws IOException {
        String s = exportToFormat(m, format);
        writer.write(s.endsWith("\n") ? s : s + "\n");
        writer.flush();
    }

    @Override
    public void close() throws IOException {
        writer.close();
    }
}
