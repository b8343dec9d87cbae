package beldetia.marvin.modelling.mm.mmff94;

import beldetia.marvin.modelling.linalg.internals.InternalCoordinate;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * MMFF94 angle bending parameters by angle type and the atom types i, j, k (i &le; k), looked up
 * through the default-type levels of i and k.
 */
public class AngleTable extends ParameterTable<AngleTable.Params> {

    AngleTable(XMLParser xml, AtomTypeProp prop) {
        super(prop);
        NodeList nl = xml.readParameters("angle");
        for (int n = 0; n < nl.getLength(); n++) {
            Element e = (Element) nl.item(n);
            put(new Params(XMLParser.d(e, "ka"), XMLParser.d(e, "theta0")), XMLParser.i(e, "at"),
                    XMLParser.i(e, "i"), XMLParser.i(e, "j"), XMLParser.i(e, "k"));
        }
    }

    /**
     * Returns the parameters of the angle i-j-k.
     * @throws MMFF94Exception if only a default row without force constant matches: MMFF94's
     * empirical force constant rule is not part of this implementation
     */
    public Params getParams(int angleType, int[] idx, MMFFMolecule mol) throws MMFF94Exception {
        int ti = type(idx[0], mol), tj = type(idx[1], mol), tk = type(idx[2], mol);
        for (int level = 1; level <= 5; level++) {
            int li = prop.getLevel(ti, level), lk = prop.getLevel(tk, level);
            Params p = get(angleType, Math.min(li, lk), tj, Math.max(li, lk));
            if (p != null && p.ka > 0) {
                return p;
            }
        }
        throw new MMFF94Exception("This angle parameter is not specified! Types: " + ti + " " + tj + " " + tk);
    }

    /** Force constant ka (md Å/rad²) and reference angle theta0 (degrees). */
    public static class Params implements FFComponentProvider {

        private final double ka;
        private final double theta0;

        Params(double ka, double theta0) {
            this.ka = ka;
            this.theta0 = theta0;
        }

        /** Returns the reference angle in radians. */
        public double getTheta0() {
            return Math.toRadians(theta0);
        }

        @Override
        public MMFFComponent getComponent(InternalCoordinate ic, MMFFMolecule mol) {
            AngleComponent c = new AngleComponent();
            c.setKa(ka);
            c.setTheta0(getTheta0());
            c.setInternalCoordinate(ic);
            return c;
        }
    }
}
