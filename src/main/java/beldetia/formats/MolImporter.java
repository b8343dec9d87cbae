/*
 * Reads molecules one at a time from a UTF-8 stream, in a format that is either given by name or
 * detected from the first lines. read dispatches on that format. SMILES and MDL records are read
 * line by line from the shared reader; an mrv document or an RDfile is read whole on the first
 * call and then handed out record by record; the name and abbreviation formats go through an
 * import module reading the same reader. Each reader returns null once the stream has no more
 * molecules.
 */
package beldetia.formats;

import beldetia.marvin.io.MRecord;
import beldetia.marvin.io.MRecordParseException;
import beldetia.marvin.io.MolImportModule;
import beldetia.marvin.io.formats.abbrevgroup.AbbrevGroupImport;
import beldetia.marvin.io.formats.mdl.RDfileRecordReader;
import beldetia.marvin.io.formats.name.NameImport;
import beldetia.marvin.io.util.ImportUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;

import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.io.MDLV2000Reader;
import org.openscience.cdk.io.MDLV3000Reader;
import org.openscience.cdk.smiles.SmilesParser;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * Reads molecules from a stream: SMILES (one a line, a name may follow), MDL mol and SDF with
 * data fields as properties, mrv molecule documents. The format is detected from the content when
 * none is given.
 */
public class MolImporter implements Closeable {

    private final BufferedReader reader;
    private final String format;
    /**
     * Set only for the "name" and "abbrevgroup" formats.
     */
    private MolImportModule module;
    /**
     * Created on the first readRDfile call from the whole remaining stream.
     */
    private RDfileRecordReader rdfile;
    /**
     * Holds the molecule elements not yet returned; it is filled on the first readMrv call and is
     * null until then.
     */
    private List<Element> mrv;

    /** Reads the stream in the format that its content shows. */
    public MolImporter(InputStream is) throws IOException {
        this(is, null);
    }

    /**
     * @param format "smiles", "mol", "sdf", "mrv", "rdfile", "name" or "abbrevgroup"; null detects the format
     *               from the content; options of an import module follow a colon ("name:ignoreErrors")
     */
    public MolImporter(InputStream is, String format) throws IOException {
        reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
        // Options are split off only when the colon is not the first character. For example,
        // "name:ignoreErrors" gives the format "name" and the options "ignoreErrors", which only
        // an import module receives.
        String opts = format != null && format.indexOf(':') > 0 ? format.substring(format.indexOf(':') + 1) : null;
        format = opts != null ? format.substring(0, format.indexOf(':')) : format;
        this.format = format != null ? format.toLowerCase() : detect(reader);
        module = this.format.equals("name") ? new NameImport()
                : this.format.equals("abbrevgroup") ? new AbbrevGroupImport() : null;
        if (module != null) {
            module.setOptions(opts);
            module.initMolImport(new MolInputStream(reader));
        }
    }

    private static String detect(BufferedReader r) throws IOException {
        // The mark lets detect read up to 200 lines and then reset, so the first read still starts
        // at the beginning of the stream.
        r.mark(1 << 16);
        try {
            String line;
            for (int i = 0; i < 200 && (line = r.readLine()) != null; i++) {
                // RDfile and XML are recognised only on the first line, while a molfile marker may
                // appear in any of the lines read; everything else is taken as SMILES.
                if (i == 0 && line.startsWith("$RDFILE")) {
                    return "rdfile";
                }
                if (i == 0 && (line.startsWith("<?xml") || line.startsWith("<cml"))) {
                    return "mrv";
                }
                if (line.startsWith("M  END") || line.contains("V2000") || line.contains("V3000")) {
                    return "sdf";
                }
            }
            return "smiles";
        } finally {
            r.reset();
        }
    }

    /**
     * Reads the next molecule.
     * @return the molecule, or null at the end of the stream
     * @throws MolFormatException if a record can not be read
     */
    public Molecule read() throws IOException {
        switch (format) {
            case "smiles":
            case "smi":
                return readSmiles();
            case "mol":
            case "sdf":
                return readMDL();
            case "mrv":
                return readMrv();
            case "rdfile":
                return readRDfile();
            case "name":
            case "abbrevgroup":
                Molecule m = module.createMol();
                // readMol returns false at the end of the input, which becomes null here.
                return module.readMol(m) ? m : null;
            default:
                throw new MolFormatException("Unknown format: " + format);
        }
    }

    private Molecule readSmiles() throws IOException {
        String line;
        // Blank lines are skipped. The first run of whitespace separates the SMILES from the name,
        // so "CCO ethyl alcohol" gives the name "ethyl alcohol".
        do {
            line = reader.readLine();
            if (line == null) {
                return null;
            }
            line = line.trim();
        } while (line.isEmpty());
        String[] parts = line.split("\\s+", 2);
        Molecule m = parseSmiles(parts[0]);
        if (parts.length > 1) {
            m.setName(parts[1]);
        }
        return m;
    }

    /**
     * Reads the next molecule of a molecule document: root "cml", each "molecule" of an
     * "MChemicalStruct" with its title, "propertyList", "atomArray" and "bondArray".
     */
    private Molecule readMrv() throws IOException {
        try {
            if (mrv == null) {
                mrv = new ArrayList<>();
                // The whole reader is parsed on the first call, and only molecule elements
                // directly under an MChemicalStruct are kept, in document order.
                NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(reader))
                        .getElementsByTagName("molecule");
                for (int i = 0; i < nodes.getLength(); i++) {
                    if (nodes.item(i).getParentNode().getNodeName().equals("MChemicalStruct")) {
                        mrv.add((Element) nodes.item(i));
                    }
                }
            }
            if (mrv.isEmpty()) {
                return null;
            }
            // Removing the head makes each call return the next molecule.
            Element mol = mrv.remove(0);
            Molecule m = new Molecule();
            m.setName(mol.getAttribute("title"));
            mrvProperties(mol).forEach(m::setProperty);
            Map<String, MolAtom> atoms = new HashMap<>();
            for (Element a : mrvChildren(mol, "atomArray", "atom")) {
                MolAtom ma = new MolAtom(PeriodicSystem.findAtomicNumber(a.getAttribute("elementType")));
                ma.setCharge(a.hasAttribute("formalCharge") ? Integer.parseInt(a.getAttribute("formalCharge")) : 0);
                // An atom with x3 is 3D, one with x2 is 2D, and any other is 0D. In 0D the
                // attribute "x0" is absent, so mrvNumber gives 0, and z3 is 0 for any atom without
                // it. The molecule's dimension is the highest among its atoms.
                int dim = a.hasAttribute("x3") ? 3 : a.hasAttribute("x2") ? 2 : 0;
                ma.setXYZ(mrvNumber(a, "x" + dim), mrvNumber(a, "y" + dim), mrvNumber(a, "z3"));
                m.setDim(Math.max(m.getDim(), dim));
                mrvProperties(a).forEach(ma::putProperty);
                // Bonds find their atoms by these ids through the map.
                atoms.put(a.getAttribute("id"), ma);
                m.add(ma);
            }
            for (Element b : mrvChildren(mol, "bondArray", "bond")) {
                String[] refs = b.getAttribute("atomRefs2").trim().split("\\s+");
                String order = b.getAttribute("order");
                // Order "A" is aromatic, and any other value must parse as an integer. A
                // NumberFormatException is a RuntimeException, so it comes out as a
                // MolFormatException below.
                MolBond mb = new MolBond(atoms.get(refs[0]), atoms.get(refs[1]), order.equals("A") ? MolBond.AROMATIC : Integer.parseInt(order));
                NodeList stereo = b.getElementsByTagName("bondStereo");
                String wedge = stereo.getLength() > 0 ? stereo.item(0).getTextContent().trim() : "";
                mb.setFlags(wedge.equals("W") ? MolBond.UP : wedge.equals("H") ? MolBond.DOWN : 0);
                m.add(mb);
            }
            return m;
        } catch (ParserConfigurationException | SAXException | RuntimeException e) {
            throw new MolFormatException("Cannot read mrv: " + e.getMessage(), e);
        }
    }

    /** The children named item of the children named list. */
    private static List<Element> mrvChildren(Element parent, String list, String item) {
        List<Element> result = new ArrayList<>();
        // Looks only two levels down: the direct children named list, then their direct children
        // named item. For a child with any other name, the inner loop stops at once.
        for (Node l = parent.getFirstChild(); l != null; l = l.getNextSibling()) {
            for (Node n = l.getFirstChild(); l.getNodeName().equals(list) && n != null; n = n.getNextSibling()) {
                if (n.getNodeName().equals(item)) {
                    result.add((Element) n);
                }
            }
        }
        return result;
    }

    /** The "property" elements (title and "scalar" text) of the element's "propertyList". */
    private static Map<String, String> mrvProperties(Element parent) {
        // A LinkedHashMap keeps the document order, and a repeated title keeps its last value.
        Map<String, String> result = new LinkedHashMap<>();
        for (Element p : mrvChildren(parent, "propertyList", "property")) {
            result.put(p.getAttribute("title"), p.getElementsByTagName("scalar").item(0).getTextContent());
        }
        return result;
    }

    private static double mrvNumber(Element e, String name) {
        return e.hasAttribute(name) ? Double.parseDouble(e.getAttribute(name)) : 0;
    }

    /** Parses a SMILES string, keeping aromatic bonds. */
    public static Molecule parseSmiles(String smiles) throws MolFormatException {
        SmilesParser sp = new SmilesParser(CDKConverter.BUILDER);
        // Without kekulization, aromatic bonds stay aromatic, and toMolecule turns them into
        // AROMATIC bonds.
        sp.kekulise(false);
        try {
            return CDKConverter.toMolecule(sp.parseSmiles(smiles));
        } catch (CDKException e) {
            throw new MolFormatException("Cannot read SMILES \"" + smiles + "\": " + e.getMessage(), e);
        }
    }

    private Molecule readMDL() throws IOException {
        StringBuilder block = new StringBuilder();
        String line;
        // The block collects lines up to and including "M  END". At the end of the stream, a block
        // of only whitespace means there are no more records, while anything else is a molfile cut
        // short.
        while ((line = reader.readLine()) != null && !line.startsWith("M  END")) {
            block.append(line).append('\n');
        }
        if (line == null) {
            if (block.toString().trim().isEmpty()) {
                return null;
            }
            throw new MolFormatException("Molfile without \"M  END\"");
        }
        block.append(line).append('\n');
        Molecule m;
        try {
            m = parseMolBlock(block.toString());
        } catch (MolFormatException e) {
            // Skips to the record separator before rethrowing, so the next read starts at the
            // following record.
            while ((line = reader.readLine()) != null && !line.startsWith("$$$$")) {
                // the rest of the bad record
            }
            throw e;
        }
        String key = null;
        StringBuilder value = new StringBuilder();
        while ((line = reader.readLine()) != null && !line.startsWith("$$$$")) {
            // A data header is a line starting with ">" whose key lies between the first "<" and
            // the next ">". For example, "> <MW>", then "46.07", then a blank line stores MW =
            // "46.07"; several value lines of one field are joined with newlines.
            if (line.startsWith(">") && line.indexOf('<') >= 0 && line.indexOf('>', line.indexOf('<')) > 0) {
                key = line.substring(line.indexOf('<') + 1, line.indexOf('>', line.indexOf('<')));
                value.setLength(0);
            } else if (key != null && line.isEmpty()) {
                m.setProperty(key, value.toString());
                key = null;
            } else if (key != null) {
                value.append(value.length() > 0 ? "\n" : "").append(line);
            }
        }
        // A field that no blank line closed before "$$$$" or the end of the stream is stored as
        // well.
        if (key != null) {
            m.setProperty(key, value.toString());
        }
        return m;
    }

    private static Molecule parseMolBlock(String block) throws MolFormatException {
        try {
            IAtomContainer ac;
            // Splitting into at most five pieces leaves lines[3] as the counts line, which names
            // V2000 or V3000.
            String[] lines = block.split("\n", 5);
            if (lines.length > 3 && lines[3].contains("V3000")) { // the counts line
                ac = new MDLV3000Reader(new StringReader(block)).read(CDKConverter.BUILDER.newAtomContainer());
            } else {
                ac = new MDLV2000Reader(new StringReader(block)).read(CDKConverter.BUILDER.newAtomContainer());
            }
            Molecule m = CDKConverter.toMolecule(ac);
            // The first line of the molfile becomes the molecule's name.
            m.setName(block.substring(0, block.indexOf('\n')).trim());
            ImportUtil.fixAbbreviation(m);
            return m;
        } catch (CDKException | RuntimeException e) {
            throw new MolFormatException("Cannot read molfile: " + e.getMessage(), e);
        }
    }

    @Override
    public void close() throws IOException {
        reader.close();
    }

    /**
     * Reads the next RDfile record: its molfile, with its registry number and data fields as properties.
     * A reaction record gives a molecule without atoms.
     */
    private Molecule readRDfile() throws IOException {
        if (rdfile == null) {
            // The first call reads the whole remaining stream into memory and passes it to the
            // record reader as UTF-8 bytes.
            StringBuilder sb = new StringBuilder();
            for (String line; (line = reader.readLine()) != null; ) {
                sb.append(line).append('\n');
            }
            rdfile = new RDfileRecordReader(new ByteArrayInputStream(sb.toString().getBytes(StandardCharsets.UTF_8)), null);
        }
        MRecord r;
        try {
            r = rdfile.nextRecord();
        } catch (MRecordParseException e) {
            throw new MolFormatException(e.getMessage(), e);
        }
        if (r == null) {
            return null;
        }
        // The record's first line is dropped. An empty rest or a reaction ("$RXN") gives a
        // molecule without atoms; anything else is parsed as a molfile.
        String mol = r.getString().substring(r.getString().indexOf('\n') + 1);
        Molecule m = mol.trim().isEmpty() || mol.startsWith("$RXN") ? new Molecule() : parseMolBlock(mol);
        // Each data field of the record becomes a property under its own key.
        for (String k : r.getPropertyContainer().getKeys()) {
            m.properties().set(k, r.getPropertyContainer().get(k));
        }
        return m;
    }
}
