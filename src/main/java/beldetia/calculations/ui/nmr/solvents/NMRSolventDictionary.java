/*
 * Loads a set of solvent molecules once, from a bundled MRV resource, when the class is first
 * used, and serves them by display name. The static block fills the shared name list and maps, and
 * the other methods only read them; getSolventSpectrum turns a stored molecule into a computed NMR
 * spectrum.
 */
package beldetia.calculations.ui.nmr.solvents;

import beldetia.calculations.nmr.NMRCalculator;
import beldetia.calculations.nmr.NMRSpectrum;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.marvin.io.MPropHandler;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NMRSolventDictionary {

    private static final String SOLVENT_PATH = "/beldetia/calculations/ui/nmr/solvents/solvents.mrv";
    private static final Map<String, List<Double>> SOLVENTS_1H = new HashMap<>();
    private static final Map<String, List<Double>> SOLVENTS_13C = new HashMap<>();
    private static final Map<String, Molecule> SOLVENT_MOLS = new HashMap<>();
    private static final List<String> SOLVENT_NAMES = new ArrayList<>();

    static {
        try (MolImporter importer = new MolImporter(NMRSolventDictionary.class.getResourceAsStream(SOLVENT_PATH))) {
            Molecule tempMol = null;
            // Reads until read() returns null; because the first read happens before the first
            // pass, an empty resource leaves every collection empty.
            for (boolean endReached = ((tempMol = importer.read()) == null); !endReached; endReached = ((tempMol = importer.read()) == null)) {
                final String name = MPropHandler.convertToString(tempMol.properties(), "HTML");
                SOLVENT_NAMES.add(name);
                SOLVENTS_1H.put(name, getShifts(tempMol, "1H"));
                SOLVENTS_13C.put(name, getShifts(tempMol, "13C"));
                SOLVENT_MOLS.put(name, tempMol);
            }
        } catch (MolFormatException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Sorted once here, so getSolventNames returns names alphabetically rather than in file
        // order.
        Collections.sort(SOLVENT_NAMES);
    }

    /**
     * An unknown name gives null; otherwise a new calculator computes a fresh spectrum on each
     * call, named after the solvent.
     */
    public static NMRSpectrum getSolventSpectrum(String name, NMRSpectrum.Nucleus nucleus) {
        final Molecule molecule = SOLVENT_MOLS.get(name);
        if (molecule == null) {
            return null;
        }
        NMRCalculator.Builder builder = new NMRCalculator.Builder();
        builder.setNucleus(nucleus);
        NMRCalculator calculator = builder.build();
        final NMRSpectrum result = calculator.calculate(molecule);
        result.setName(name);
        return result;
    }

    public static List<String> getSolventNames(){
        // Returns a copy, so callers cannot change the shared sorted list.
        return new ArrayList<>(SOLVENT_NAMES);
    }

    public static Molecule getSolvent(String name){
        return SOLVENT_MOLS.get(name);
    }

    /**
     * Splits the named property on colons, e.g. "1.5:2.0" gives [1.5, 2.0]; a missing or empty
     * property gives an empty list.
     */
    private static List<Double> getShifts(Molecule molecule, String type){
        final List<Double> result = new ArrayList<>();
        final String token = MPropHandler.convertToString(molecule.properties(),type);
        if (token == null || token.isEmpty()){
            return result;
        }
        final String[] shifts = token.split(":");
        for (String shift : shifts) {
            result.add(Double.parseDouble(shift));
        }
        return result;
    }
}
