/*
 * Feeds small RDfile texts to MolImporter and RDfileRecordReader and checks records, registry
 * numbers, data fields and parse errors. HEAD is the two-line header that each valid input starts
 * with. MOL is a one-atom molfile, used as a molecule record, a reaction component and an embedded
 * datum.
 */
package beldetia.marvin.io.formats.mdl;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.marvin.io.MRecord;
import beldetia.marvin.io.MRecordParseException;
import beldetia.struc.Molecule;
import beldetia.struc.prop.MMoleculeStringProp;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class RDfileRecordReaderTest {

    static final String HEAD = "$RDFILE 1\n$DATM 2024-01-01\n";
    /**
     * A V2000 molfile with one O atom and no bonds; its counts line begins with the text the
     * ethanol test replaces.
     */
    static final String MOL = "water\n  x\n\n  1  0  0  0  0  0  0  0  0  0999 V2000\n"
            + "    0.0000    0.0000    0.0000 O   0  0  0  0  0  0  0  0  0  0  0  0\nM  END\n";

    static InputStream in(String s) {
        return new ByteArrayInputStream(s.getBytes());
    }

    @Test
    public void importerReadsRecordsWithRegistryNumbersAndData() throws IOException {
        // Changes the counts to two atoms and one bond, and puts a C atom line and a bond from
        // atom 1 to atom 2 before M  END.
        String ethanol = MOL.replace("  1  0", "  2  1").replace("M  END", "    1.5000    0.0000    0.0000 C"
                + "   0  0  0  0  0  0  0  0  0  0  0  0\n  1  2  1  0\nM  END");
        MolImporter mi = new MolImporter(in(HEAD + "$MFMT $MIREG 123\n" + ethanol
                + "$DTYPE MP\n$DATUM 42\n$RFMT $RIREG 8\n$RXN\n\n  x\n\n  1  0\n$MOL\n" + MOL
                + "$DTYPE YIELD\n$DATUM 90\n$MFMT $MEREG 456\n" + MOL));
        Molecule m = mi.read();
        assertEquals(2, m.getAtomCount());
        // A registry line sets $REGNO to the two letters after $ and the number, so $MIREG 123
        // becomes MI123.
        assertEquals("MI123", m.getProperty("$REGNO"));
        assertEquals("42", m.getProperty("MP"));
        m = mi.read();
        // The reaction record is read as a Molecule with no atoms, but it still carries its
        // registry number and its YIELD datum.
        assertEquals(0, m.getAtomCount());
        assertEquals("RI8", m.getProperty("$REGNO"));
        assertEquals("90", m.getProperty("YIELD"));
        m = mi.read();
        assertEquals(1, m.getAtomCount());
        assertEquals("ME456", m.getProperty("$REGNO"));
        assertNull(mi.read());
    }

    @Test
    public void recordEndsAndContinuationLines() throws Exception {
        // The datum line ends in + after 73 characters, so the + is dropped and the next line is
        // appended with no line break.
        String longDatum = "$DATUM " + "a".repeat(73) + "+";
        RDfileRecordReader r = new RDfileRecordReader(in(HEAD + "$MIREG 7\n$DTYPE NOTE\n$DATUM line one\nline two\n"
                + "$DTYPE LONG\n" + longDatum + "\ntail\n$DTYPE EMB\n$DATUM $MFMT\n" + MOL
                + "$RFMT $RIREG 8\n$RXN\n$MFMT\n" + MOL + "$REREG 9\n"), null);
        assertEquals(HEAD, r.getHeaderAsString());
        MRecord rec = r.nextRecord();
        // The record text holds only the lines before the first $DTYPE, here the single registry
        // line.
        assertEquals("$MIREG 7\n", rec.getString());
        assertEquals("MI7", rec.getPropertyContainer().get("$REGNO").toString());
        // A datum that continues on a line without + is joined with a newline.
        assertEquals("line one\nline two", rec.getPropertyContainer().get("NOTE").toString());
        assertEquals("a".repeat(73) + "tail", rec.getPropertyContainer().get("LONG").toString());
        // A datum that begins with $MFMT is kept as a molecule property, whose text is the molfile
        // without its final newline.
        assertTrue(rec.getPropertyContainer().get("EMB") instanceof MMoleculeStringProp);
        assertEquals(MOL.trim(), rec.getPropertyContainer().get("EMB").toString());
        // skipRecord still fills the registry number but leaves the record text null.
        rec = r.skipRecord();
        assertNull(rec.getString());
        assertEquals("RI8", rec.getPropertyContainer().get("$REGNO").toString());
        rec = r.nextRecord();
        // A $MFMT line right after $RXN starts a new record, so the reaction record before it gets
        // no components.
        assertEquals("$MFMT\n" + MOL, rec.getString());
        // A lone registry line is a whole record.
        assertEquals("RE9", r.nextRecord().getPropertyContainer().get("$REGNO").toString());
        assertNull(r.nextRecord());
        // The error gives the 1-based line number, which is 3 after the two header lines.
        r = new RDfileRecordReader(in(HEAD + "junk\n"), null);
        try {
            r.nextRecord();
            fail();
        } catch (MRecordParseException e) {
            assertEquals("line 3: invalid record starting line: \"junk\"", e.getMessage());
        }
    }

    @Test
    public void badHeadersGiveFormatErrors() throws IOException {
        // The inputs are: empty text, a lone $RDFILE line, a header unlike HEAD in its version and
        // $DATM text, a record with no header, and a $RDFILE line followed directly by a record.
        // Each must throw MolFormatException under the rdfile format.
        for (String s : new String[] {"", "$RDFILE 1\n", "$RDFILE 2\n$DATM x\n", "$MFMT\n", "$RDFILE 1\n$MFMT\n"}) {
            try {
                new MolImporter(in(s), "rdfile").read();
                fail(s);
            } catch (MolFormatException e) {
                // expected
            }
        }
    }
}
