/*
 * Torsion term of one dihedral coordinate. The energy and its derivative by φ are evaluated at the
 * coordinate's current value, and the inherited addGradient spreads that single derivative onto
 * the dihedral's atoms.
 */
package beldetia.marvin.modelling.mm.mmff94;

import beldetia.marvin.modelling.linalg.internals.InternalCoordinate;

/**
 * Torsion term 0.5 (V1 (1 + cos φ) + V2 (1 - cos 2φ) + V3 (1 + cos 3φ)).
 */
public class TorsionComponent extends MMFFComponent {

    private final double v1;
    private final double v2;
    private final double v3;
    private final InternalCoordinate[] intcoord;

    public TorsionComponent(double v1, double v2, double v3, InternalCoordinate ic) {
        this.v1 = v1;
        this.v2 = v2;
        this.v3 = v3;
        // A one-element array, so the single derivative lines up by index with
        // getInternalCoordinates.
        this.intcoord = new InternalCoordinate[] {ic};
    }

    @Override
    public double getEnergy() {
        return function.torsion(v1, v2, v3, intcoord[0].getValue());
    }

    @Override
    public double[] getDerivative() {
        // Recomputed from the current value, so it does not depend on an earlier getEnergy call.
        return new double[] {function.torsionDer(v1, v2, v3, intcoord[0].getValue())};
    }

    @Override
    public InternalCoordinate[] getInternalCoordinates() {
        return intcoord;
    }

    @Override
    public int getType() {
        return MMFF94.TORSION;
    }
}
