/*
 * STAND-IN for the name to structure engine, which can't be had here. It first asks the
 * licence handler for "Name to Structure" (which always refuses); behind that check,
 * convert() looks the name up in the user dictionary (common names) or hands it to
 * OPSIN (systematic names) and builds the molecule from the SMILES found.
 */
package beldetia.naming.n2s;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.license.LicenseHandler;
import beldetia.struc.Molecule;

import uk.ac.cam.ch.wwmm.opsin.NameToStructure;
import uk.ac.cam.ch.wwmm.opsin.NameToStructureConfig;
import uk.ac.cam.ch.wwmm.opsin.OpsinResult;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public final class N2S {

    private N2S() {
    }

    public static Molecule importName(String name, Options options, String licenseEnvironment)
            throws MolFormatException {
        LicenseHandler.getInstance().checkLicense("Name to Structure", licenseEnvironment);
        return convert(name, options);
    }

    /**
     * Returns the structure of a name with the properties "type" (common or systematic),
     * "Approximate" and "Ambiguous" ("true" when so).
     */
    static Molecule convert(String name, Options options) throws MolFormatException {
        if (options.common && options.userDictPath != null) {
            try {
                for (String line : Files.readAllLines(Paths.get(options.userDictPath))) {
                    String[] f = line.split("\t");
                    if (f.length > 1 && f[0].equalsIgnoreCase(name.trim())) {
                        return result(name, f[1], "common");
                    }
                }
            } catch (IOException e) {
                throw new MolFormatException("Cannot read dictionary " + options.userDictPath, e);
            }
        }
        if (!options.systematic) {
            throw new MolFormatException(name + " : not a common name");
        }
        NameToStructureConfig config = new NameToStructureConfig();
        config.setAllowRadicals(options.useRGroupAttachments);
        config.setOutputRadicalsAsWildCardAtoms(options.useRGroupAttachments);
        OpsinResult r = NameToStructure.getInstance().parseChemicalName(name, config);
        if (r.getStatus() == OpsinResult.OPSIN_RESULT_STATUS.FAILURE) {
            throw new MolFormatException(name + " : " + r.getMessage());
        }
        if (r.nameAppearsToBeAmbiguous() && options.ambiguous == 0) {
            throw new MolFormatException(name + " : ambiguous name");
        }
        Molecule m = result(name, r.getSmiles(), "systematic");
        if (r.getStatus() == OpsinResult.OPSIN_RESULT_STATUS.WARNING) {
            m.setProperty("Approximate", "true");
        }
        if (r.nameAppearsToBeAmbiguous()) {
            m.setProperty("Ambiguous", "true");
        }
        return m;
    }

    private static Molecule result(String name, String smiles, String type) throws MolFormatException {
        Molecule m = MolImporter.parseSmiles(smiles);
        m.setName(name);
        m.setProperty("type", type);
        return m;
    }
}
