/*
 * Tests MolImporter and MolExporter on SMILES with names, multi-record SDF with a multi-line
 * property, a V2000 record whose title mentions V3000, and input that cannot be read. The importer
 * helper passes no format, so the format is detected from the text.
 */
package beldetia.formats;

import beldetia.struc.Molecule;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

public class MolFormatsTest {

    static MolImporter importer(String text) throws IOException {
        return new MolImporter(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void sdfRoundTripKeepsNameDataAndHydrogens() throws IOException {
        // The word after the SMILES becomes the name, and the second line is a separate record
        // that is not read here.
        Molecule m = importer("c1ccccc1O phenol\nCC(=O)O").read();
        assertEquals("phenol", m.getName());
        m.setProperty("ID", "7\nsecond line");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (MolExporter ex = new MolExporter(out, "sdf")) {
            ex.write(m);
            // The same molecule is written twice, giving two SDF records.
            ex.write(m);
        }
        MolImporter mi = importer(out.toString("UTF-8"));
        Molecule r = mi.read();
        assertEquals("phenol", r.getName());
        assertEquals("7\nsecond line", r.getProperty("ID"));
        // Atom 6 is the phenol O, which keeps 1 H through the round trip.
        assertEquals(1, r.getAtom(6).getImplicitHcount());
        // The SDF is read back in Kekulé form, and only after aromatize does the aromatic SMILES
        // return.
        assertEquals("C1=CC=CC=C1O", MolExporter.exportToFormat(r, "smiles"));
        r.aromatize();
        assertEquals("c1ccccc1O", MolExporter.exportToFormat(r, "smiles"));
        mi.read();
        // After the second record, read returns null at the end of the input.
        assertNull(mi.read());
    }

    @Test
    public void v2000RecordTitledV3000Reads() throws IOException {
        // The title mentions V3000 but the counts line says V2000, and the record must still read
        // as one atom.
        Molecule m = importer("V3000 test\n  x\n\n  1  0  0  0  0  0  0  0  0  0999 V2000\n"
                + "    0.0000    0.0000    0.0000 O   0  0  0  0  0  0  0  0  0  0  0  0\nM  END\n").read();
        assertEquals(1, m.getAtomCount());
    }

    @Test
    public void unreadableInputGivesMolFormatException() throws IOException {
        try {
            importer("C1CC(").read();
            fail();
        } catch (MolFormatException e) {
            // The message carries the input text that could not be read.
            assertEquals(true, e.getMessage().contains("C1CC("));
        }
        try {
            importer("x\n  y\n\n  1  0  0  0  0  0  0  0  0  0999 V2000\n").read();
            fail();
        } catch (MolFormatException e) {
            // no M  END
        }
    }
}
