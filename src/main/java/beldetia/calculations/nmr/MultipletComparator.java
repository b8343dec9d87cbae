/*
 * Compares multiplets by getShift with Double.compare, so sorting puts the lowest shift first and
 * NaN last.
 */
package beldetia.calculations.nmr;

import java.util.Comparator;

/**
 * Orders multiplets by ascending shift.
 */
public class MultipletComparator implements Comparator<Multiplet> {

    @Override
    public int compare(Multiplet m1, Multiplet m2) {
        return Double.compare(m1.getShift(), m2.getShift());
    }
}
