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
     * Returns the parameters of the angle i-j-k. Where only a default row without force constant
     * matches, the force constant comes from MMFF94's empirical rule.
     * @throws MMFF94Exception if no row matches, or the rule lacks an element or bond
     */
    public Params getParams(int angleType, int[] idx, MMFFMolecule mol) throws MMFF94Exception {
        int ti = type(idx[0], mol), tj = type(idx[1], mol), tk = type(idx[2], mol);
        for (int level = 1; level <= 5; level++) {
            int li = prop.getLevel(ti, level), lk = prop.getLevel(tk, level);
            Params p = get(angleType, Math.min(li, lk), tj, Math.max(li, lk));
            if (p != null) {
                return p.ka > 0 ? p : new Params(empiricalKa(angleType, idx, p.getTheta0(), mol), p.theta0);
            }
        }
        throw new MMFF94Exception("This angle parameter is not specified! Types: " + ti + " " + tj + " " + tk);
    }

    /** ka = 1.75 Zi Cj Zk / ((rij + rjk) theta0² exp(2D)), D = ((rij - rjk) / (rij + rjk))². */
    private double empiricalKa(int angleType, int[] idx, double theta0, MMFFMolecule mol) throws MMFF94Exception {
        double zi = z(idx[0], mol, 0), cj = z(idx[1], mol, 1), zk = z(idx[2], mol, 0);
        FFComponentProvider bij = MMFF94.getParameters().getBondHashMap().getParams(new int[] {idx[0], idx[1]}, mol);
        FFComponentProvider bjk = MMFF94.getParameters().getBondHashMap().getParams(new int[] {idx[1], idx[2]}, mol);
        if (zi == 0 || cj == 0 || zk == 0 || bij == null || bjk == null) {
            throw new MMFF94Exception("No empirical angle parameter for atoms " + idx[0] + " " + idx[1] + " " + idx[2]);
        }
        double rij = ((BondParameters) bij).getR0(), rjk = ((BondParameters) bjk).getR0();
        double d = (rij - rjk) * (rij - rjk) / ((rij + rjk) * (rij + rjk));
        double ka = 1.75 * zi * cj * zk / ((rij + rjk) * theta0 * theta0 * Math.exp(2 * d));
        return angleType == 3 || angleType == 5 || angleType == 6 ? 0.05 * ka
                : angleType == 4 || angleType == 7 || angleType == 8 ? 0.85 * ka : ka;
    }

    /** The rule's Z (column 0) or C (column 1) of the atom's element, 0 if it has none. */
    private double z(int atom, MMFFMolecule mol, int column) {
        switch (mol.getMolecule().getAtom(atom).getAtno()) {
            case 1: return column == 0 ? 1.395 : 0;
            case 6: return column == 0 ? 2.494 : 1.016;
            case 7: return column == 0 ? 2.711 : 1.113;
            case 8: return column == 0 ? 3.045 : 1.337;
            case 9: return column == 0 ? 2.847 : 0;
            case 14: return column == 0 ? 2.350 : 0.811;
            case 15: return column == 0 ? 2.350 : 1.068;
            case 16: return column == 0 ? 2.980 : 1.249;
            case 17: return column == 0 ? 2.909 : 1.078;
            case 35: return column == 0 ? 3.017 : 0;
            case 53: return column == 0 ? 3.086 : 0;
            default: return 0;
        }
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
