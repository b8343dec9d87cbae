/*
 * Checks a molecule against a chosen list of input errors and returns the ones it has, for a
 * calculator's input check. getDefaultCheckList gives a starting list. getErrorList runs the
 * valence check only when it is asked for, then tests each listed error in order through has,
 * which scans the atom array once per error.
 */
package beldetia.calculator;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Checks whether a molecule can be given to a calculator.
 */
public final class CalculatorInputValidator {

    /** The kinds of input error. */
    public enum CalculatorError {
        QUERY("The molecule contains query atoms."),
        PSEUDOATOM("The molecule contains pseudo atoms."),
        REACTION("Reactions are not supported."),
        RGROUP("R-group structures are not supported."),
        VALENCE("The molecule has a valence error."),
        NO_H_ATOM("The molecule has no hydrogen atom."),
        NO_C_ATOM("The molecule has no carbon atom.");

        private final String message;

        CalculatorError(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }
    }

    private CalculatorInputValidator() {
    }

    /** Returns the checks every calculator makes. */
    public static List<CalculatorError> getDefaultCheckList() {
        // A new mutable list on each call, so a caller can add checks such as VALENCE or NO_C_ATOM
        // without changing later defaults.
        return new ArrayList<>(Arrays.asList(CalculatorError.QUERY, CalculatorError.PSEUDOATOM, CalculatorError.REACTION));
    }

    /**
     * Returns the errors of the check list that the molecule has, in the order of the list. The
     * model holds neither reactions nor R-group structures, so REACTION and RGROUP are never found.
     */
    public static List<CalculatorError> getErrorList(Molecule m, List<CalculatorError> checkList) {
        final List<CalculatorError> errors = new ArrayList<>();
        // The molecule's valence check runs only when VALENCE is listed, and before any atom is
        // tested for it.
        if (checkList.contains(CalculatorError.VALENCE)) {
            m.valenceCheck();
        }
        for (CalculatorError e : checkList) {
            if (has(m, e)) {
                errors.add(e);
            }
        }
        return errors;
    }

    /**
     * Presence errors return true at the first offending atom. NO_H_ATOM and NO_C_ATOM are absence
     * errors: they return false at the first qualifying atom and true if the loop ends. A molecule
     * with no atoms therefore has only those two errors.
     */
    private static boolean has(Molecule m, CalculatorError e) {
        for (MolAtom a : m.getAtomArray()) {
            final int atno = a.getAtno();
            switch (e) {
                case QUERY:
                    // && binds tighter than ||, so atom number 0 is always a query atom, and so is
                    // any number above the element count except PSEUDO.
                    if (atno == 0 || atno > PeriodicSystem.getElementCount() && atno != MolAtom.PSEUDO) {
                        return true;
                    }
                    break;
                case PSEUDOATOM:
                    if (atno == MolAtom.PSEUDO) {
                        return true;
                    }
                    break;
                case VALENCE:
                    if (a.hasValenceError()) {
                        return true;
                    }
                    break;
                case NO_H_ATOM:
                    // Hydrogen is found either as an explicit H atom or as an implicit hydrogen
                    // count above zero on any atom.
                    if (atno == 1 || a.getImplicitHcount() > 0) {
                        return false;
                    }
                    break;
                case NO_C_ATOM:
                    if (atno == 6) {
                        return false;
                    }
                    break;
                // REACTION and RGROUP land here, so the first atom ends the check with false.
                default:
                    return false;
            }
        }
        return e == CalculatorError.NO_H_ATOM || e == CalculatorError.NO_C_ATOM;
    }
}
