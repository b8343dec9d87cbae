/*
 * Sums the van der Waals energy and its Cartesian gradient over atom pairs that are not flagged in
 * the close-atom bit sets. readParameters loads per-type parameters once into static arrays.
 * calcIJ turns them into a pair distance R* and a well depth, then evaluates the buffered 14-7
 * form for the pair. calc loops over pairs with i < j, adds up the energies, and spreads each
 * dE/dr onto the two atoms through addDerivative.
 */
package beldetia.marvin.modelling.mm.mmff94;

import java.util.Arrays;
import java.util.BitSet;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * MMFF94 van der Waals energy: the buffered 14-7 potential over all atom pairs more than two bonds
 * apart (1-4 pairs unscaled), with the MMFF94 combination rules and the donor-acceptor scaling.
 */
public class VanDerWaals extends NonBondedComponent {

    /**
     * Indexed directly by atom type number, so types must be below 100; types absent from the file
     * keep 0, and da keeps the zero char.
     */
    private static double[] alpha = new double[100];
    private static double[] n = new double[100];
    private static double[] a = new double[100];
    private static double[] g = new double[100];
    private static char[] da = new char[100];
    private static double power;
    private static double b;
    private static double beta;
    private static double darad;
    private static double daeps;

    /**
     * Energy and dE/dr of the last calcIJ pair; getE and getdE read them right after calling it.
     */
    private double e;
    private double de;

    public static void readParameters(XMLParser xml) {
        NodeList nl = xml.readParameters("vdw");
        for (int i = 0; i < nl.getLength(); i++) {
            Element el = (Element) nl.item(i);
            int t = Integer.parseInt(el.getAttribute("type"));
            alpha[t] = Double.parseDouble(el.getAttribute("alpha"));
            n[t] = Double.parseDouble(el.getAttribute("n"));
            a[t] = Double.parseDouble(el.getAttribute("a"));
            g[t] = Double.parseDouble(el.getAttribute("g"));
            da[t] = el.getAttribute("da").charAt(0);
        }
        Element c = (Element) xml.readParameters("vdw-constants").item(0);
        power = Double.parseDouble(c.getAttribute("power"));
        b = Double.parseDouble(c.getAttribute("b"));
        beta = Double.parseDouble(c.getAttribute("beta"));
        darad = Double.parseDouble(c.getAttribute("darad"));
        daeps = Double.parseDouble(c.getAttribute("daeps"));
    }

    /** Energy of the pair; 0 for atoms at most two bonds apart. */
    public double getE(int i, int j) {
        calcIJ(i, j);
        return e;
    }

    public double getdE(int i, int j) {
        calcIJ(i, j);
        return de;
    }

    private void calcIJ(int i, int j) {
        // Fetched again on each pair, so getE and getdE work without a preceding calc.
        coord = mol.getIntCoordSystem().getCartesianCoordinates();
        e = 0;
        de = 0;
        if (!mol.getIntCoordSystem().getCloseAtoms()[i].get(j)) {
            int ti = Tools.getAtomType(i, mol), tj = Tools.getAtomType(j, mol);
            // Each atom's own R* is A times alpha to the read power; the pair starts from their
            // mean.
            double rii = a[ti] * Math.pow(alpha[ti], power), rjj = a[tj] * Math.pow(alpha[tj], power);
            double rij = 0.5 * (rii + rjj);
            // The gamma widening applies only when neither atom is a donor, and it is zero for
            // equal R* values.
            if (da[ti] != 'D' && da[tj] != 'D') {
                double gamma = (rii - rjj) / (rii + rjj);
                rij *= 1 + b * (1 - Math.exp(-beta * gamma * gamma));
            }
            // Uses the widened rij, before any donor-acceptor shrink below.
            double eps = 181.16 * g[ti] * g[tj] * alpha[ti] * alpha[tj]
                    / (Math.sqrt(alpha[ti] / n[ti]) + Math.sqrt(alpha[tj] / n[tj])) / Math.pow(rij, 6);
            // A donor-acceptor pair scales both R* and the well depth by the read factors.
            if (da[ti] == 'D' && da[tj] == 'A' || da[ti] == 'A' && da[tj] == 'D') {
                rij *= darad;
                eps *= daeps;
            }
            r = getDist(i, j);
            e = function.vdw(r, rij, eps);
            de = function.vdwDer();
        }
    }

    @Override
    protected void calc() {
        int count = mol.getMolecule().getAtomCount();
        // Reallocated only when the atom count changes; it is zeroed every call because
        // addDerivative accumulates into it.
        if (gradient == null || gradient.length != 3 * count) {
            gradient = new double[3 * count];
        }
        Arrays.fill(gradient, 0);
        energy = 0;
        BitSet[] close = mol.getIntCoordSystem().getCloseAtoms();
        for (int i = 0; i < count; i++) {
            // Starting at i+1 visits each pair once; for example, with close[0] = {0, 1, 2} and
            // five atoms, j takes 3 and then 4.
            for (int j = close[i].nextClearBit(i + 1); j < count; j = close[i].nextClearBit(j + 1)) {
                calcIJ(i, j);
                energy += e;
                addDerivative(de, i, j);
            }
        }
    }

    @Override
    public int getType() {
        return MMFF94.VAN_DER_WAALS;
    }
}
