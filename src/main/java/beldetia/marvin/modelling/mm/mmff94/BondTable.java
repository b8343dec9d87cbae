package beldetia.marvin.modelling.mm.mmff94;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * MMFF94 bond parameters by bond class and the two atom types (smaller first).
 */
public class BondTable extends ParameterTable<BondParameters> {

    BondTable(XMLParser xml, AtomTypeProp prop) {
        super(prop);
        NodeList nl = xml.readParameters("bond");
        for (int n = 0; n < nl.getLength(); n++) {
            Element e = (Element) nl.item(n);
            put(new BondParameters(XMLParser.d(e, "kb"), XMLParser.d(e, "r0")),
                    XMLParser.i(e, "bt"), XMLParser.i(e, "i"), XMLParser.i(e, "j"));
        }
    }

    /** Returns the parameters of the bond between the two atoms, or null if there are none. */
    public FFComponentProvider getParams(int[] atomIdx, MMFFMolecule mol) {
        int ti = type(atomIdx[0], mol), tj = type(atomIdx[1], mol);
        return get(Tools.getBondType(atomIdx, mol), Math.min(ti, tj), Math.max(ti, tj));
    }
}
