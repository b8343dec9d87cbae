package beldetia.marvin.modelling.mm.mmff94;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The MMFF94 parameters as a DOM of sections, one element with attributes per row. They are read
 * from the MMFF94 files that cdk-forcefield ships (MMFFCHG, MMFFPBCI, MMFFPROP, MMFFFORMCHG,
 * MMFFSYMB.sma with its type mapping, mmff94.prm, mmffvdw.prm, mmffdfsb.par) and from this
 * package's mmff94.par, which adds the default-type levels, replaces the rows CDK holds rounded or
 * different, and adds the aromatic atom type patterns.
 */
public class XMLParser {

    private static final String CDK_MMFF = "/org/openscience/cdk/forcefield/mmff/";
    private static final String CDK_DATA = "/org/openscience/cdk/modeling/forcefield/data/";
    /** mmff94.prm gives the force constants multiplied by 143.9325 / 2. */
    private static final double PRM_SCALE = 71.96625;

    /** The atom type patterns, applied in this order (a later match wins), their types and formal charges. */
    public String[] smiles;
    public int[] type;
    public double[] fcharge;

    private final Document doc;
    private final Map<String, Integer> symbolTypes = new HashMap<>();
    private final Map<String, Integer> cdkTypes = new HashMap<>();
    private final Map<String, String> hydrogenTypes = new HashMap<>();
    private final List<String[]> own = rows(XMLParser.class, "mmff94.par");

    public XMLParser() {
        try {
            doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        } catch (ParserConfigurationException e) {
            throw new IllegalStateException(e);
        }
        doc.appendChild(doc.createElement("mmff94"));
        for (String[] r : rows(CDK_MMFF + "mmff-symb-mapping.tsv")) {
            if (!r[0].equals("symb")) {
                symbolTypes.put(r[0], Integer.valueOf(r[1]));
                cdkTypes.put(r[2], Integer.valueOf(r[1]));
                hydrogenTypes.put(r[0], r[3]);
                add("symbol", "name", r[0], "type", r[1]);
            }
        }
        cdkTypes.put("*", 0);
        for (String[] r : rows(CDK_MMFF + "MMFFCHG.PAR")) {
            add("electrostatic-bond-charge-increments", "bt", r[0], "i", r[1], "j", r[2], "bci", r[3], "source", r[4]);
        }
        // MMFFPBCI has no primary charge; Charges reads one but does not use it
        for (String[] r : rows(CDK_MMFF + "MMFFPBCI.PAR")) {
            add("electrostatic-partial-bond-charge", "atomtype", r[1], "pbc", r[2], "theta", r[3], "pcharge", "0");
        }
        for (String[] r : rows(CDK_MMFF + "MMFFPROP.PAR")) {
            add("properties", "atype", r[0], "aspec", r[1], "crd", r[2], "val", r[3], "pilp", r[4], "mltb", r[5],
                    "arom", r[6], "lin", r[7], "sbmb", r[8]);
        }
        for (String[] r : rows(CDK_DATA + "mmffvdw.prm")) {
            if (r[0].equals("vdw")) {
                add("vdw", "type", t(r[1]), "alpha", r[2], "n", r[3], "a", r[4], "g", r[5], "da", r[6]);
            } else if (r.length == 5) {
                add("vdw-constants", "power", r[0], "b", r[1], "beta", r[2], "darad", r[3], "daeps", r[4]);
            }
        }
        for (String[] r : rows(CDK_DATA + "mmffdfsb.par")) {
            if (r[0].equals("DFSB")) {
                add("stretch-bend-default", "ir", r[1], "jr", r[2], "kr", r[3], "fijk", r[4], "fkji", r[5]);
            }
        }
        Map<String, String[]> bonds = new LinkedHashMap<>();
        Map<String, String[]> torsions = new LinkedHashMap<>();
        for (String[] r : rows(CDK_DATA + "mmff94.prm")) {
            switch (r[0]) {
                case "bond":
                    String bt = r[1].equals("*") ? "0" : r[1];
                    bonds.put(bt + " " + t(r[2]) + " " + t(r[3]), new String[] {bt, t(r[2]), t(r[3]), k(r[5], 1), r[4]});
                    break;
                case "angle":
                    add("angle", "at", r[1], "i", t(r[2]), "j", t(r[3]), "k", t(r[4]), "theta0", r[5], "ka",
                            k(r[6], r[5].startsWith("180") ? 2 : 1));
                    break;
                case "strbnd":
                    add("stretch-bend", "sbt", r[1], "i", t(r[2]), "j", t(r[3]), "k", t(r[4]), "kijk", k(r[5], 1),
                            "kkji", k(r[6], 1));
                    break;
                case "torsion":
                    String[] tr = {r[1], t(r[2]), t(r[3]), t(r[4]), t(r[5]), v(r[6], 2), v(r[7], -2), v(r[8], 2)};
                    torsions.put(String.join(" ", Arrays.copyOf(tr, 5)), tr);
                    break;
                case "opbend":
                    add("out-of-plane", "i", t(r[1]), "j", t(r[2]), "k", t(r[3]), "l", t(r[4]), "koop", k(r[5], 1));
                    break;
                default:
            }
        }
        for (String[] r : own) {
            if (r[0].equals("def")) {
                add("default-types", "type", r[1], "l2", r[2], "l3", r[3], "l4", r[4], "l5", r[5]);
            } else if (r[0].equals("bond")) {
                bonds.put(r[1] + " " + r[2] + " " + r[3], new String[] {r[1], r[2], r[3], r[4], r[5]});
            } else if (r[0].equals("torsion")) {
                torsions.put(String.join(" ", Arrays.copyOfRange(r, 1, 6)),
                        Arrays.copyOfRange(r, 1, 9));
            }
        }
        for (String[] r : bonds.values()) {
            add("bond", "bt", r[0], "i", r[1], "j", r[2], "kb", r[3], "r0", r[4]);
        }
        for (String[] r : torsions.values()) {
            add("torsion", "tt", r[0], "i", r[1], "j", r[2], "k", r[3], "l", r[4], "v1", r[5], "v2", r[6], "v3", r[7]);
        }
    }

    /** Returns the rows of a section. */
    public NodeList readParameters(String section) {
        return doc.getElementsByTagName(section);
    }

    /**
     * Fills {@link #smiles}, {@link #type} and {@link #fcharge}: the patterns of MMFFSYMB.sma in
     * reverse order (there the first match wins), with their element symbols widened to aromatic
     * atoms, then the aromatic patterns; after each one, a pattern for the hydrogens bonded to
     * its atom, which get the hydrogen type that belongs to the type.
     */
    public void readAtomtypes() {
        List<String[]> patterns = new ArrayList<>();
        for (String[] r : rows(CDK_MMFF + "MMFFSYMB.sma")) {
            patterns.add(new String[] {anyAromaticity(r[0]), r[1]});
        }
        Collections.reverse(patterns);
        for (String[] r : own) {
            if (r[0].equals("atomtype")) {
                patterns.add(new String[] {r[1], r[2]});
            }
        }
        Map<String, Double> charges = new HashMap<>();
        for (String[] r : rows(CDK_MMFF + "MMFFFORMCHG.PAR")) {
            charges.put(r[0], Math.round(Double.parseDouble(r[1]) * 12) / 12.0); // +0.333 is 1/3
        }
        // the structure decides these (FFAtomTypeArray shares it over the group's terminal atoms)
        for (String variable : new String[] {"O2S", "O3S", "O2P", "O3P", "O4P", "SM", "S2CM"}) {
            charges.put(variable, Double.NaN);
        }
        List<String[]> all = new ArrayList<>();
        for (String[] p : patterns) {
            all.add(p);
            String h = hydrogenTypes.get(p[1]);
            if (h != null && symbolTypes.containsKey(h)) {
                all.add(new String[] {"[#1]~[$(" + p[0] + ")]", h});
            }
        }
        smiles = new String[all.size()];
        type = new int[all.size()];
        fcharge = new double[all.size()];
        for (int n = 0; n < smiles.length; n++) {
            smiles[n] = all.get(n)[0];
            type[n] = symbolTypes.get(all.get(n)[1]);
            fcharge[n] = charges.getOrDefault(all.get(n)[1], 0.0);
        }
    }

    /** Writes the aliphatic symbols C, N, O, S, P as atomic numbers, so they match aromatic atoms too. */
    static String anyAromaticity(String smarts) {
        StringBuilder sb = new StringBuilder();
        boolean inBracket = false;
        for (int n = 0; n < smarts.length(); n++) {
            char c = smarts.charAt(n);
            char next = n + 1 < smarts.length() ? smarts.charAt(n + 1) : ' ';
            int z = "CNOSP".indexOf(c) < 0 || "Cl Ca Cu Na Si".contains("" + c + next) ? 0
                    : new int[] {6, 7, 8, 16, 15}["CNOSP".indexOf(c)];
            inBracket = c == '[' || inBracket && c != ']';
            sb.append(z == 0 ? String.valueOf(c) : inBracket ? "#" + z : "[#" + z + "]");
        }
        return sb.toString();
    }

    private void add(String section, String... attributes) {
        Element e = doc.createElement(section);
        for (int n = 0; n < attributes.length; n += 2) {
            e.setAttribute(attributes[n], attributes[n + 1]);
        }
        doc.getDocumentElement().appendChild(e);
    }

    /** The numeric type of a CDK type name. */
    private String t(String cdkName) {
        return String.valueOf(cdkTypes.get(cdkName));
    }

    /** A force constant of mmff94.prm in MMFF94 units, divided by the divisor. */
    private static String k(String value, int divisor) {
        return String.valueOf(Math.round(Math.round(Double.parseDouble(value) / PRM_SCALE * 1000) / (double) divisor) / 1000.0);
    }

    /** A torsion constant of mmff94.prm (which holds V1/2, -V2/2, V3/2) times the factor. */
    private static String v(String value, int factor) {
        return String.valueOf(Math.round(Double.parseDouble(value) * factor * 1000) / 1000.0 + 0.0);
    }

    static int i(Element e, String attribute) {
        return Integer.parseInt(e.getAttribute(attribute));
    }

    static double d(Element e, String attribute) {
        return Double.parseDouble(e.getAttribute(attribute));
    }

    private static List<String[]> rows(String resource) {
        return rows(XMLParser.class, resource);
    }

    /** The whitespace separated fields of each line that is not empty or a comment. */
    private static List<String[]> rows(Class<?> c, String resource) {
        List<String[]> rows = new ArrayList<>();
        try (InputStream is = c.getResourceAsStream(resource);
                BufferedReader r = new BufferedReader(new InputStreamReader(is, StandardCharsets.ISO_8859_1))) {
            for (String l; (l = r.readLine()) != null; ) {
                String s = l.trim();
                if (!s.isEmpty() && !s.startsWith("*") && !s.startsWith("$")) {
                    rows.add(s.split("\\s+"));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return rows;
    }
}
