/*
 * Stores the force constants and reference values of one MMFF94 stretch-bend term, and computes
 * its energy and derivative through the inherited function object from three internal coordinates
 * read on each call.
 */
package beldetia.marvin.modelling.mm.mmff94;

import beldetia.marvin.modelling.linalg.internals.InternalCoordinate;

public class StretchBendComponent extends MMFFComponent {

    private double kbaIJK;
    private double kbaKJI;
    private double rij0;
    private double rkj0;
    private double theta0;
    /**
     * The order is fixed: slots 0 and 1 are the bond lengths paired with rij0 and rkj0, and slot 2
     * is the angle paired with theta0. The slots are null until setInternalCoordinates is called.
     */
    private InternalCoordinate[] intcoord= new InternalCoordinate[3];

    public double getKbaIJK() {
        return kbaIJK;
    }

    public void setKbaIJK(double kbaIJK) {
        this.kbaIJK = kbaIJK;
    }

    public double getKbaKJI() {
        return kbaKJI;
    }

    public void setKbaKJI(double kbaKJI) {
        this.kbaKJI = kbaKJI;
    }

    public double getRij0() {
        return rij0;
    }

    public void setRij0(double rij0) {
        this.rij0 = rij0;
    }

    public double getRkj0() {
        return rkj0;
    }

    public void setRkj0(double rkj0) {
        this.rkj0 = rkj0;
    }

    public double getTheta0() {
        return theta0;
    }

    public void setTheta0(double theta0) {
        this.theta0 = theta0;
    }

    @Override
    public InternalCoordinate[] getInternalCoordinates() {
        return intcoord;
    }

    public void setInternalCoordinates(InternalCoordinate[] intcoord) {
        this.intcoord = intcoord;
    }

    @Override
    public double[] getDerivative() {
        // Nothing is cached, so the result follows the coordinate values current at the time of
        // the call.
        return function.stretchBendDer(kbaIJK, kbaKJI, intcoord[0].getValue(), rij0,
                                 intcoord[1].getValue(), rkj0,
                                 intcoord[2].getValue(), theta0);
    }

    @Override
    public double getEnergy() {
        return function.stretchBend(kbaIJK, kbaKJI, intcoord[0].getValue(), rij0,
                                 intcoord[1].getValue(), rkj0,
                                 intcoord[2].getValue(), theta0);
}

    @Override
    public int getType() {
        // setUsedComponents checks this type, so the term can be dropped when STRETCH_BENDING is
        // disabled.
        return MMFF94.STRETCH_BENDING;
    }
}
