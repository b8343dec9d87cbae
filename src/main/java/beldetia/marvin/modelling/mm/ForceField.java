package beldetia.marvin.modelling.mm;

import beldetia.marvin.modelling.util.SimpleCanceller;
import beldetia.struc.Molecule;

import java.util.BitSet;

/**
 * A force field: potential energy and gradient of a molecule's Cartesian coordinates. The
 * function methods give the scaled value and gradient an optimizer works on; the variables are
 * the coordinates x,y,z per atom.
 */
public interface ForceField {

    boolean init(Molecule m);

    void disableEnergyComponent(BitSet whatToCalc);

    double getEnergy();

    double[] getForceFieldGradient();

    Molecule getMoleculeWithLastUsedCoordinates();

    double[] getNumericDerivates();

    double getScaleForOptimizer();

    boolean isInit();

    void setAngleScaleAtDihedralsLimit(double angleScaleAtDihedralsLimit);

    void setAngleScaleAtInversionLimit(double angleScaleAtInversionLimit);

    double getEqulibriumBondLength(int atom1, int atom2);

    boolean isForceFieldCorrupted();

    void clearForceFieldCorrupted();

    void setCanceller(SimpleCanceller canceller);

    boolean isCancelled();

    void setCrd(double[] crd);

    void setScaleForOptimizer(double scale);

    double[] getFunctionGradient();

    double getFunctionValue();

    double[] getVariables();

    void print();

    void print(String comment);

    boolean setVariables(double[] var);
}
