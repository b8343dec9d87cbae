package beldetia.marvin.modelling.mm.mmff94;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The properties of the MMFF94 atom types: symbol, element, the MMFFPROP flags and the
 * default-type levels.
 */
public class AtomTypeProp {

    private final String[] label = new String[100];
    private final int[][] prop = new int[100][];
    private final int[][] levels = new int[100][];

    AtomTypeProp(XMLParser xml) {
        NodeList nl = xml.readParameters("symbol");
        for (int n = nl.getLength() - 1; n >= 0; n--) {
            Element e = (Element) nl.item(n);
            label[XMLParser.i(e, "type")] = e.getAttribute("name");
        }
        nl = xml.readParameters("properties");
        for (int n = 0; n < nl.getLength(); n++) {
            Element e = (Element) nl.item(n);
            prop[XMLParser.i(e, "atype")] = new int[] {XMLParser.i(e, "aspec"), XMLParser.i(e, "crd"),
                XMLParser.i(e, "arom"), XMLParser.i(e, "sbmb"), XMLParser.i(e, "lin")};
        }
        nl = xml.readParameters("default-types");
        for (int n = 0; n < nl.getLength(); n++) {
            Element e = (Element) nl.item(n);
            levels[XMLParser.i(e, "type")] = new int[] {XMLParser.i(e, "type"), XMLParser.i(e, "l2"),
                XMLParser.i(e, "l3"), XMLParser.i(e, "l4"), XMLParser.i(e, "l5")};
        }
    }

    /** Returns the symbol of the type, e.g. CR for 1; null for an unknown type. */
    public String getLabel(int type) {
        return label[type];
    }

    /** Returns the type's equivalent at default level 1 (itself) to 5 (0, the wildcard). */
    public int getLevel(int type, int level) {
        return levels[type] == null ? (level == 1 ? type : 0) : levels[type][level - 1];
    }

    /** Returns the periodic table row of the type's element: 0 for H, 1 for Li-Ne and so on. */
    public int getRow(int type) {
        int z = prop[type] == null ? 0 : prop[type][0];
        return z <= 2 ? 0 : z <= 10 ? 1 : z <= 18 ? 2 : z <= 36 ? 3 : 4;
    }

    /** Returns the number of neighbours an atom of the type has. */
    public int getCrd(int type) {
        return prop[type] == null ? 0 : prop[type][1];
    }

    public boolean isAromatic(int type) {
        return prop[type] != null && prop[type][2] == 1;
    }

    /** Returns true if the type's bond angle is linear. */
    public boolean isLinear(int type) {
        return prop[type] != null && prop[type][4] == 1;
    }

    /** Returns true if a single bond between two such atoms is of bond class 1. */
    public boolean isSbmb(int type) {
        return prop[type] != null && prop[type][3] == 1;
    }
}
