package beldetia.calculator;

import beldetia.struc.Molecule;

/**
 * Receives the problems met while calculating a molecule.
 */
public interface CalculatorLogger {

    void log(Molecule molecule, String command, Exception e);

    void log(Molecule molecule, String command, String[] messages);
}
