package beldetia.marvin.io.formats.abbrevgroup;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MolImportModule;
import beldetia.struc.Molecule;

import java.io.IOException;

/**
 * Import module of the abbreviation group format, one group a line, tab separated:
 * name, SMILES of the group with a "*" attachment atom, number of attachment points, and
 * optionally leftName=NAME or rightName=NAME (the group written the other way round) as the
 * last column. Columns hold no white space. The molecule gets the name of the first column.
 */
public class AbbrevGroupImport extends MolImportModule {

    private MolInputStream istream;

    public void initMolImport(MolInputStream is) {
        istream = is;
    }

    public boolean readMol(Molecule m) throws IOException {
        String line;
        do {
            line = istream.readLine();
            if (line == null) {
                return false;
            }
        } while (line.trim().isEmpty());
        String[] cols = line.split("\t");
        if (cols.length < 2) {
            throw new MolFormatException("Abbreviation group without structure: " + line);
        }
        m.clearForImport("abbrevgroup");
        m.fuse(MolImporter.parseSmiles(cols[1]));
        m.setName(cols[0]);
        return true;
    }
}
