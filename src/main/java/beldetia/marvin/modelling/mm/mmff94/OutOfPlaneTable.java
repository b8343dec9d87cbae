package beldetia.marvin.modelling.mm.mmff94;

import beldetia.marvin.modelling.linalg.internals.InternalCoordinate;

import java.util.Arrays;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * MMFF94 out-of-plane bending parameters by the centre's type and the sorted types of its three
 * neighbours, looked up through the default levels of the neighbours.
 */
public class OutOfPlaneTable extends ParameterTable<OutOfPlaneTable.Params> {

    OutOfPlaneTable(XMLParser xml, AtomTypeProp prop) {
        super(prop);
        NodeList nl = xml.readParameters("out-of-plane");
        for (int n = 0; n < nl.getLength(); n++) {
            Element e = (Element) nl.item(n);
            put(new Params(XMLParser.d(e, "koop")), XMLParser.i(e, "i"), XMLParser.i(e, "j"), XMLParser.i(e, "k"),
                    XMLParser.i(e, "l"));
        }
    }

    /** Returns the parameters of the out-of-plane coordinate (idx[1] the centre), or null. */
    public Params getParams(int[] idx, MMFFMolecule mol) {
        for (int level = 1; level <= 5; level++) {
            Params p = getParams(prop.getLevel(type(idx[0], mol), level), type(idx[1], mol),
                    prop.getLevel(type(idx[2], mol), level), prop.getLevel(type(idx[3], mol), level));
            if (p != null) {
                return p;
            }
        }
        return null;
    }

    /** Returns the parameters for the centre type t2 and neighbour types t1, t3, t4 (0 = any), or null. */
    public Params getParams(int t1, int t2, int t3, int t4) {
        int[] o = {t1, t3, t4};
        Arrays.sort(o);
        return get(o[0], t2, o[1], o[2]);
    }

    /** Force constant koop (md Å/rad²). */
    public static class Params implements FFComponentProvider {

        private final double koop;

        Params(double koop) {
            this.koop = koop;
        }

        /** Builds the term with the out-of-plane angle and the bond angle i-j-k that scales it. */
        @Override
        public MMFFComponent getComponent(InternalCoordinate ic, MMFFMolecule mol) {
            int[] a = ic.getAtomIndeces();
            OutOfPlaneComponent c = new OutOfPlaneComponent();
            c.setKoop(koop);
            for (InternalCoordinate angle : mol.getIntCoordSystem().getInternalCoordinates()) {
                int[] b = angle.getAtomIndeces();
                if ((angle.getType() == 2 || angle.getType() == 6) && b[1] == a[1]
                        && (b[0] == a[0] && b[2] == a[2] || b[0] == a[2] && b[2] == a[0])) {
                    c.setInternalCoordinates(new InternalCoordinate[] {ic, angle});
                }
            }
            return c;
        }
    }
}
