package beldetia.marvin.modelling.mm.mmff94;

import beldetia.marvin.modelling.linalg.internals.InternalCoordinate;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * MMFF94 stretch-bend parameters by stretch-bend type and the atom types i, j, k (i &le; k; for
 * i = k the bond of class 1 first), else the defaults by the periodic table rows of the atoms.
 */
public class StretchBendTable extends ParameterTable<double[]> {

    private final ParameterTable<double[]> defaults;

    StretchBendTable(XMLParser xml, AtomTypeProp prop) {
        super(prop);
        NodeList nl = xml.readParameters("stretch-bend");
        for (int n = 0; n < nl.getLength(); n++) {
            Element e = (Element) nl.item(n);
            put(new double[] {XMLParser.d(e, "kijk"), XMLParser.d(e, "kkji")}, XMLParser.i(e, "sbt"),
                    XMLParser.i(e, "i"), XMLParser.i(e, "j"), XMLParser.i(e, "k"));
        }
        defaults = new ParameterTable<>(prop);
        nl = xml.readParameters("stretch-bend-default");
        for (int n = 0; n < nl.getLength(); n++) {
            Element e = (Element) nl.item(n);
            defaults.put(new double[] {XMLParser.d(e, "fijk"), XMLParser.d(e, "fkji")}, XMLParser.i(e, "ir"),
                    XMLParser.i(e, "jr"), XMLParser.i(e, "kr"));
        }
    }

    /** Returns the parameters of the angle i-j-k for its own stretch-bend type, or null. */
    public Params getParams(int[] idx, MMFFMolecule mol) {
        return getParams(Tools.getStretchBendType(idx, mol), idx, mol);
    }

    /** Returns the parameters of the angle i-j-k, whose stretch-bend type is sbt, or null. */
    public Params getParams(int sbt, int[] idx, MMFFMolecule mol) {
        int ti = type(idx[0], mol), tj = type(idx[1], mol), tk = type(idx[2], mol);
        boolean swap = ti > tk || ti == tk && (sbt == 2 || sbt == 7 || sbt == 10);
        int s = !swap ? sbt : sbt == 1 || sbt == 2 ? 3 - sbt : sbt == 6 || sbt == 7 ? 13 - sbt
                : sbt == 9 || sbt == 10 ? 19 - sbt : sbt;
        double[] f = swap ? get(s, tk, tj, ti) : get(s, ti, tj, tk);
        if (f != null) {
            return swap ? new Params(f[1], f[0]) : new Params(f[0], f[1]);
        }
        int ri = prop.getRow(ti), rj = prop.getRow(tj), rk = prop.getRow(tk);
        f = ri <= rk ? defaults.get(ri, rj, rk) : defaults.get(rk, rj, ri);
        return f == null ? null : ri <= rk ? new Params(f[0], f[1]) : new Params(f[1], f[0]);
    }

    /** Force constants kbaIJK and kbaKJI (md/rad). */
    public static class Params implements FFComponentProvider {

        private final double kbaIJK;
        private final double kbaKJI;

        Params(double kbaIJK, double kbaKJI) {
            this.kbaIJK = kbaIJK;
            this.kbaKJI = kbaKJI;
        }

        /** Builds the term of the angle coordinate with its two bond coordinates. */
        @Override
        public MMFFComponent getComponent(InternalCoordinate angle, MMFFMolecule mol) throws MMFF94Exception {
            int[] a = angle.getAtomIndeces();
            Parameters p = MMFF94.getParameters();
            StretchBendComponent c = new StretchBendComponent();
            c.setKbaIJK(kbaIJK);
            c.setKbaKJI(kbaKJI);
            c.setRij0(((BondParameters) p.getBondHashMap().getParams(new int[] {a[0], a[1]}, mol)).getR0());
            c.setRkj0(((BondParameters) p.getBondHashMap().getParams(new int[] {a[2], a[1]}, mol)).getR0());
            c.setTheta0(p.getAngleHashMap().getParams(Tools.getAngleType(a, mol), a, mol).getTheta0());
            c.setInternalCoordinates(new InternalCoordinate[] {bond(a[0], a[1], mol), bond(a[2], a[1], mol), angle});
            return c;
        }

        private static InternalCoordinate bond(int x, int y, MMFFMolecule mol) {
            for (InternalCoordinate ic : mol.getIntCoordSystem().getInternalsForType(1)) {
                int[] b = ic.getAtomIndeces();
                if (b[0] == x && b[1] == y || b[0] == y && b[1] == x) {
                    return ic;
                }
            }
            return null;
        }
    }
}
