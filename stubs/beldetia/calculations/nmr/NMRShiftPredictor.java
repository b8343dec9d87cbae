/*
 * STAND-IN for the trained linear NMR shift predictor, which can't be had here. It computes
 * textbook additive increments: a shift is the dot product of an atom's descriptor counts with
 * the coefficients of its atom type (NMRCoefficient), its error band the dot product with the
 * error coefficients (ErrorCoefficientLow/Up), its class from the band's width.
 */
package beldetia.calculations.nmr;

import beldetia.calculations.nmr.NMRCoefficient.ErrorClassification;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class NMRShiftPredictor {

    private double[] coefficients = new double[0];
    private double[] errorLow = new double[0];
    private double[] errorUp = new double[0];
    private double[] errorClassLimits = {Double.MAX_VALUE, Double.MAX_VALUE};
    private double[] shiftError = {0, 0};
    private ErrorClassification classification = ErrorClassification.good;

    public void setTrainingResults(double[] coefficients) {
        this.coefficients = coefficients;
    }

    public void setErrorCoefficients(double[] low, double[] up) {
        errorLow = low;
        errorUp = up;
    }

    /** Sets the widest error bands of the classes good and medium. */
    public void setErrorClassification(double[] limits) {
        errorClassLimits = limits;
    }

    /** Predicts the shift of the focus atom and sets its error band and class. */
    public double predict(MoleculeWithFocusAtom item) {
        final int[] d = descriptors(item);
        shiftError = new double[] {dot(d, errorLow), dot(d, errorUp)};
        final double width = shiftError[1] - shiftError[0];
        classification = width <= errorClassLimits[0] ? ErrorClassification.good
                : width <= errorClassLimits[1] ? ErrorClassification.medium : ErrorClassification.poor;
        return dot(d, coefficients);
    }

    /** Returns the lower and upper error of the last prediction, relative to its shift. */
    public double[] getShiftError() {
        return shiftError;
    }

    public ErrorClassification getClassification() {
        return classification;
    }

    /**
     * Returns the descriptor counts of the focus atom, in the order of the NMRCoefficient vectors.
     * They are taken around the centre: the focus atom, or for a hydrogen its first ligand.
     * Hydrogen atoms are never counted. Integer counts make equivalent atoms get equal shifts.
     */
    static int[] descriptors(MoleculeWithFocusAtom item) {
        final MolAtom focus = item.getMolecule().getAtom(item.getAtomIndex());
        final MolAtom[] ligands = focus.getLigands();
        final MolAtom center = focus.getAtno() == 1 && ligands.length > 0 ? ligands[0] : focus;
        final int[] d = new int[NMRCoefficient.SIZE];
        d[0] = 1;
        d[1] = center.hasAromaticBond() ? 1 : 0;
        d[2] = !center.hasAromaticBond() && center.getHybridizationState() == 3 ? 1 : 0;
        d[3] = center.getHybridizationState() == 2 ? 1 : 0;
        d[4] = center.getAtno() == 7 ? 1 : 0;
        d[5] = center.getAtno() == 16 ? 1 : 0;
        final Set<MolAtom> seen = new HashSet<>();
        seen.add(center);
        List<MolAtom> shell = List.of(center);
        for (int distance = 1; distance <= 3; distance++) {
            final List<MolAtom> next = new ArrayList<>();
            for (MolAtom a : shell) {
                for (MolAtom l : a.getLigands()) {
                    if (l.getAtno() != 1 && seen.add(l)) {
                        next.add(l);
                    }
                }
            }
            for (MolAtom a : next) {
                final boolean carbon = a.getAtno() == 6;
                if (distance == 1) {
                    final int k = alphaIndex(a.getAtno());
                    if (k > 0) {
                        d[k]++;
                    }
                    if (hasMultipleBondOtherThanTo(a, center)) {
                        d[18]++;
                    }
                } else {
                    d[(distance == 2 ? 14 : 16) + (carbon ? 0 : 1)]++;
                }
            }
            shell = next;
        }
        for (int i = 0; i < center.getBondCount(); i++) {
            final MolBond b = center.getBond(i);
            final MolAtom partner = b.getOtherAtom(center);
            if (b.getType() == 2 || b.getType() == 3) {
                d[19] += b.getType() == 2 && partner.getAtno() == 8 ? 1 : 0;
                d[20] += partner.getAtno() == 7 ? 1 : 0;
                for (MolAtom l : partner.getLigands()) {
                    d[21] += l != center && l.getAtno() == 6 ? 1 : 0;
                }
            }
        }
        return d;
    }

    /** Returns the place of the count of this element next to the centre, or -1. */
    private static int alphaIndex(int atno) {
        switch (atno) {
            case 6: return 6;
            case 7: return 7;
            case 8: return 8;
            case 9: return 9;
            case 17: return 10;
            case 35: return 11;
            case 53: return 12;
            case 16: return 13;
            default: return -1;
        }
    }

    private static boolean hasMultipleBondOtherThanTo(MolAtom a, MolAtom center) {
        for (int i = 0; i < a.getBondCount(); i++) {
            final MolBond b = a.getBond(i);
            if (b.getType() >= 2 && b.getOtherAtom(a) != center) {
                return true;
            }
        }
        return false;
    }

    /** Sums the products in index order, over the shorter of the two. */
    static double dot(int[] d, double[] c) {
        double sum = 0;
        for (int i = 0; i < Math.min(d.length, c.length); i++) {
            sum += d[i] * c[i];
        }
        return sum;
    }
}
