package beldetia.marvin.modelling.mm.mmff94;

import beldetia.marvin.modelling.linalg.internals.InternalCoordinate;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * MMFF94 torsion parameters by torsion type and the atom types i, j, k, l (j &le; k, and i &le; l
 * when j = k), looked up through the default levels 1-1, 2-2, 3-5, 5-3, 5-5 of i and l.
 */
public class TorsionTable extends ParameterTable<TorsionTable.Params> {

    private static final int[][] LEVELS = {{1, 1}, {2, 2}, {3, 5}, {5, 3}, {5, 5}};

    TorsionTable(XMLParser xml, AtomTypeProp prop) {
        super(prop);
        NodeList nl = xml.readParameters("torsion");
        for (int n = 0; n < nl.getLength(); n++) {
            Element e = (Element) nl.item(n);
            put(new Params(XMLParser.d(e, "v1"), XMLParser.d(e, "v2"), XMLParser.d(e, "v3")), XMLParser.i(e, "tt"),
                    XMLParser.i(e, "i"), XMLParser.i(e, "j"), XMLParser.i(e, "k"), XMLParser.i(e, "l"));
        }
    }

    /**
     * Returns the parameters of the torsion i-j-k-l, or null if there are none; a torsion about a
     * linear atom j or k has none.
     */
    public Params getParams(int torsType, int[] idx, MMFFMolecule mol) {
        int tj = type(idx[1], mol), tk = type(idx[2], mol);
        if (prop.isLinear(tj) || prop.isLinear(tk)) {
            return null;
        }
        for (int[] lv : LEVELS) {
            int ti = prop.getLevel(type(idx[0], mol), lv[0]), tl = prop.getLevel(type(idx[3], mol), lv[1]);
            Params p = tj < tk || tj == tk && ti <= tl ? get(torsType, ti, tj, tk, tl) : get(torsType, tl, tk, tj, ti);
            if (p != null) {
                return p;
            }
        }
        return null;
    }

    /** V1, V2, V3 in kcal/mol. */
    public static class Params implements FFComponentProvider {

        private final double v1;
        private final double v2;
        private final double v3;

        Params(double v1, double v2, double v3) {
            this.v1 = v1;
            this.v2 = v2;
            this.v3 = v3;
        }

        @Override
        public MMFFComponent getComponent(InternalCoordinate ic, MMFFMolecule mol) {
            return new TorsionComponent(v1, v2, v3, ic);
        }
    }
}
