/*
 * STAND-IN for the trained pKa model, which can't be had here (shared by Ionizer, PKaLargeModel
 * and pKaPlugin). A small table of ionizable groups with textbook aqueous pKa values, found by
 * substructure on the model; the sites are taken as independent (Henderson-Hasselbalch).
 */
package beldetia.calculations.pka;

import beldetia.marvin.modelling.mm.mmff94.Tools;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntPredicate;

public final class PKaTable {

    /** An ionizable atom: an acid loses a proton (charge -1), a base takes one (charge +1). */
    public static final class Site {
        public final int atom;
        public final boolean acid;
        public final double pKa;

        Site(int atom, boolean acid, double pKa) {
            this.atom = atom;
            this.acid = acid;
            this.pKa = pKa;
        }

        /** Returns the fraction of the site in the ionized (or, if false, the neutral) state at the pH. */
        public double fraction(double pH, boolean ionized) {
            final double r = acid ? pH - pKa : pKa - pH;
            return 1 / (1 + Math.pow(10, ionized ? -r : r));
        }
    }

    private static final double[] PHOSPHATE = {2.0, 7.2, 12.3};

    private PKaTable() {
    }

    /** Returns a copy with the ionized groups neutralized: O-/S- on C, S or P take a proton, N+ with H gives one. */
    public static Molecule neutralize(Molecule mol) {
        final Molecule m = mol.cloneMolecule();
        for (MolAtom a : m.getAtomArray()) {
            if (a.getCharge() == -1 && (a.getAtno() == 8 || a.getAtno() == 16) && a.getBondCount() == 1
                    && a.getLigands()[0].getCharge() == 0 && "CSP".contains(a.getLigands()[0].getSymbol())) {
                shift(a, 1);
            } else if (a.getCharge() == 1 && a.getAtno() == 7 && a.getImplicitHcount() > 0) {
                shift(a, -1);
            }
        }
        return m;
    }

    /** Returns the ionizable sites of a neutralized molecule, without acids above and bases below the limits. */
    public static List<Site> findSites(Molecule mol, double acidicUpperLimit, double basicLowerLimit) {
        final Molecule m = mol.cloneMolecule();
        m.aromatize();
        final int[][] rings = m.getCSSR();
        final List<Site> sites = new ArrayList<>();
        final int[] phosphate = new int[m.getAtomCount()];
        for (int i = 0; i < m.getAtomCount(); i++) {
            final MolAtom a = m.getAtom(i);
            final MolAtom[] l = a.getLigands();
            final int h = a.getImplicitHcount();
            double acid = Double.NaN, base = Double.NaN;
            if (a.getCharge() != 0) {
                continue;
            } else if (a.getAtno() == 8 && h > 0 && l.length == 1) {
                final MolAtom y = l[0];
                if (y.getAtno() == 6 && doubles(y, 8) > 0) {
                    acid = 4.76; // carboxylic acid
                } else if (y.getAtno() == 16 && doubles(y, 8) > 1) {
                    acid = -1.9; // sulfonic acid
                } else if (y.getAtno() == 15 && doubles(y, 8) > 0) {
                    acid = PHOSPHATE[Math.min(phosphate[m.indexOf(y)]++, 2)]; // phosphoric/phosphonic acid, step by step
                } else if (y.getAtno() == 6 && y.hasAromaticBond()) {
                    acid = 10.0; // phenol
                }
            } else if (a.getAtno() == 16 && h > 0 && l.length == 1 && l[0].getAtno() == 6) {
                acid = l[0].hasAromaticBond() ? 6.6 : 10.5; // thiophenol, thiol
            } else if (a.getAtno() == 7) {
                int acyl = 0, sulfonyl = 0, multiple = 0;
                boolean aryl = false;
                for (MolAtom y : l) {
                    acyl += y.getAtno() == 6 && doubles(y, 8) + doubles(y, 16) > 0 ? 1 : 0;
                    sulfonyl += y.getAtno() == 16 && doubles(y, 8) > 1 ? 1 : 0;
                    multiple += doubles(y, 7) + doubles(y, 8) + doubles(y, 16) + (y.getAtno() == 15 && doubles(y, 8) > 0 ? 1 : 0);
                    aryl |= y.hasAromaticBond() || doubles(y, 6) > 0;
                }
                final int order = order(a);
                if (h > 0 && acyl > 1) {
                    acid = 9.6; // imide
                } else if (h > 0 && sulfonyl > 0) {
                    acid = 10.0; // sulfonamide
                } else if (a.hasAromaticBond() && h == 0 && l.length == 2) {
                    final int[] ring = Tools.getSmallestRing(rings, i);
                    if (ring.length == 6) {
                        base = 5.2; // pyridine
                    } else if (ring.length == 5 && imidazole(m, ring, i)) {
                        base = 7.0; // imidazole
                    }
                } else if (!a.hasAromaticBond() && order == l.length && multiple == 0) {
                    base = aryl ? 4.6 : h >= 2 ? 10.6 : h == 1 ? 11.0 : 9.8; // aniline; primary, secondary, tertiary amine
                } else if (!a.hasAromaticBond() && order == l.length + 1 && doubles(a, 6) == 1) {
                    int amino = 0;
                    for (MolAtom y : l) {
                        for (MolAtom z : a.getBondTo(y).getType() == 2 ? y.getLigands() : new MolAtom[0]) {
                            amino += z != a && z.getAtno() == 7 && order(z) == z.getBondCount() ? 1 : 0;
                        }
                    }
                    base = amino > 1 ? 13.6 : amino == 1 ? 12.4 : Double.NaN; // guanidine, amidine
                }
            }
            if (acid <= acidicUpperLimit) {
                sites.add(new Site(i, true, acid));
            } else if (base >= basicLowerLimit) {
                sites.add(new Site(i, false, base));
            }
        }
        return sites;
    }

    /** Returns a copy of the neutralized molecule with the sites picked by their index ionized. */
    public static Molecule species(Molecule mol, List<Site> sites, IntPredicate ionized) {
        final Molecule m = mol.cloneMolecule();
        for (int s = 0; s < sites.size(); s++) {
            if (ionized.test(s)) {
                shift(m.getAtom(sites.get(s).atom), sites.get(s).acid ? -1 : 1);
            }
        }
        return m;
    }

    /** Returns the percent of each microspecies at the pH; bit s of the index says whether site s is ionized. */
    public static double[] microDistribution(List<Site> sites, double pH) {
        final double[] d = new double[1 << sites.size()];
        for (int k = 0; k < d.length; k++) {
            d[k] = 100;
            for (int s = 0; s < sites.size(); s++) {
                d[k] *= sites.get(s).fraction(pH, (k >> s & 1) == 1);
            }
        }
        return d;
    }

    /** Returns the percent of each charge at the pH, from the lowest charge (see {@link #lowestCharge}) up by one. */
    public static double[] chargeDistribution(List<Site> sites, double pH) {
        double[] d = {100};
        for (Site s : sites) {
            final double[] n = new double[d.length + 1];
            for (int k = 0; k < d.length; k++) {
                n[k + (s.acid ? 0 : 1)] += d[k] * s.fraction(pH, true);
                n[k + (s.acid ? 1 : 0)] += d[k] * s.fraction(pH, false);
            }
            d = n;
        }
        return d;
    }

    /** Returns the charge of the molecule with all its acid sites ionized and no base site. */
    public static int lowestCharge(Molecule mol, List<Site> sites) {
        int charge = 0;
        for (MolAtom a : mol.getAtomArray()) {
            charge += a.getCharge();
        }
        for (Site s : sites) {
            charge -= s.acid ? 1 : 0;
        }
        return charge;
    }

    /** Changes the charge of an atom and its hydrogen count by the same amount. */
    private static void shift(MolAtom a, int d) {
        final int h = a.getImplicitHcount();
        a.setCharge(a.getCharge() + d);
        a.setImplicitHcount(h + d);
    }

    private static int doubles(MolAtom a, int atno) {
        int n = 0;
        for (int b = 0; b < a.getBondCount(); b++) {
            n += a.getBond(b).getType() == 2 && a.getBond(b).getOtherAtom(a).getAtno() == atno ? 1 : 0;
        }
        return n;
    }

    private static int order(MolAtom a) {
        int n = 0;
        for (int b = 0; b < a.getBondCount(); b++) {
            n += a.getBond(b).getType() == MolBond.AROMATIC ? 1 : a.getBond(b).getType();
        }
        return n;
    }

    /** True if the five-membered ring has another N with three connections (an N-H or N-R nitrogen). */
    private static boolean imidazole(Molecule m, int[] ring, int atom) {
        int n = 0;
        for (int x : ring) {
            final MolAtom a = m.getAtom(x);
            n += x != atom && a.getAtno() == 7 && a.getBondCount() + a.getImplicitHcount() == 3 ? 1 : 0;
        }
        return n == 1;
    }
}
