package beldetia.marvin.modelling.mm.mmff94;

import beldetia.marvin.modelling.linalg.internals.InternalCoordinate;

/**
 *
 * The out of Plane energy calculation class. The out of plane variable angle is
 * defined as the complementary angle  between the atom and the plane
 * defined by three atoms bonded to it.
 * <p>
 * The energy is scaled by a switching function of the bond angle
 * between the limiting angles of 170 and 180 degrees.
 *
 */
public class OutOfPlaneComponent extends MMFFComponent {

    private double koop;
    /**
     * chi[0] is the out-of-plane angle; chi[1] is the bond angle that drives the switching scale.
     */
    private InternalCoordinate[] chi = new InternalCoordinate[2];
    private double E; //energy
    private double[] dE = new double[2];
    private double angle;
    private double oopAngle;
    private double scale;
    private double linAngLimit = 2.96705972839036; // 170 degrees in radians

    public double getKoop() {
        return koop;
    }

    public void setKoop(double koop) {
        this.koop = koop;
    }

    @Override
    public InternalCoordinate[] getInternalCoordinates() {
        return chi;
    }

    public void setInternalCoordinates(InternalCoordinate[] chi) {
        this.chi = chi;
    }   

    private void calc() {
        angle = chi[1].getValue();
        oopAngle = chi[0].getValue();
        // The window is PI − 170°, about 10°. At a 175° bond angle the scale gets 5° of that 10°.
        scale = function.scale(angle - linAngLimit, Math.PI - linAngLimit);

        E = function.corrOutOfPlaneBending(koop, oopAngle);
        // dE[1] uses the product rule with the unscaled energy. That is why E is multiplied by
        // scale only after both derivatives.
        dE[0] = function.corrOutOfPlaneBendingDer(koop, oopAngle) * scale;
        dE[1] = E * function.scaleGrad(angle - linAngLimit, Math.PI - linAngLimit);

        E *= scale;
    }

    @Override
    public double getEnergy() {
        // Recomputes on every call. getDerivative returns the values from the last calc, so call
        // this first.
        calc();
        return E;
    }

    @Override
    public double[] getDerivative() {
        return dE;
    }

    @Override
    public int getType() {
        return MMFF94.OUT_OF_PLANE;
    }

    @Override
    public String toString() {
        calc();
        StringBuffer sb = new StringBuffer();
        sb.append("Out of plane component:\n");
        sb.append( "   Atomindeces: ");
        int[] idx = chi[0].getAtomIndeces();
        for (int i = 0; i < idx.length; i++) {
            sb.append(idx[i] + "  ");
        }        
        sb.append( "\n   K_oop:       "); 
        sb.append(koop);          
        sb.append("\n" +"   Angle (rad): " );   
        sb.append(angle);
        sb.append("\n" +"   Angle (deg): " );   
        sb.append(Math.toDegrees(angle));
        sb.append("\n" +"   OutOfPlane angle (rad): " );  
        sb.append(oopAngle);
        sb.append("\n" +"   OutOfPlane angle (deg): " );  
        sb.append(Math.toDegrees(oopAngle));
        sb.append("\n" +"   Scale:       " );          
        sb.append(scale);
        sb.append("\n" +"   Energy:      " );          
        sb.append(E);
        sb.append("\n" +"   dOOPAngle:   " );          
        sb.append(dE[0]);
        sb.append("\n" +"   dAngle       " );          
        sb.append(dE[1] );
        return sb.toString();
    }
}
