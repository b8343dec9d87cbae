package beldetia.marvin.modelling.mm.mmff94;

import beldetia.marvin.modelling.linalg.internals.InternalCoordinate;

/**
 * MMFF94 bond stretching parameters: force constant kb (md/Å) and reference length r0 (Å).
 */
public class BondParameters implements FFComponentProvider {

    private final double kb;
    private final double r0;

    public BondParameters(double kb, double r0) {
        this.kb = kb;
        this.r0 = r0;
    }

    public double getR0() {
        return r0;
    }

    /** A bond has one reference length. */
    public boolean isMultipleFFComponentProvider() {
        return false;
    }

    public double[] getOptimalValues() {
        return new double[] {r0};
    }

    @Override
    public MMFFComponent getComponent(InternalCoordinate ic, MMFFMolecule mol) {
        BondComponent c = new BondComponent();
        c.setKb(kb);
        c.setR0(r0);
        c.setInternalCoordinate(ic);
        return c;
    }
}
