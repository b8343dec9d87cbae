/*
 * Checks name import: a read through MolImporter, and the option parsing in NameImport.
 * applyOption sets an Options field from a single token and reports whether it knew that token.
 * setOptions takes a comma-separated list and throws on items it cannot use.
 */
package beldetia.marvin.io.formats.name;

import beldetia.formats.MolImporter;
import beldetia.license.LicenseException;
import beldetia.naming.n2s.Options;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class NameImportTest {

    @Test
    public void nameListReadEndsInLicenceError() throws IOException {
        // One line with the name and an ID separated by a tab, read with ignoreErrors and fID. The
        // read still throws the licence error.
        MolImporter mi = new MolImporter(new ByteArrayInputStream("ethanol\tE1\n".getBytes()), "name:ignoreErrors,fID");
        try {
            mi.read();
            fail();
        } catch (LicenseException e) {
            assertTrue(e.getMessage().contains("Name to Structure"));
        }
    }

    @Test
    public void optionsAreParsedAndBadOnesRefused() {
        // Starts from these constructor flags; the checks below read only the fields that
        // applyOption changes.
        Options o = new Options(null, false, true, false, false, 5, true, true, false);
        assertTrue(NameImport.applyOption("-systematic", o));
        assertFalse(o.systematic);
        assertTrue(NameImport.applyOption("+ocr", o));
        assertTrue(o.ocrCorrection);
        // Only the first = splits the option from its value, so the path keeps its own =.
        assertTrue(NameImport.applyOption("-dict=/a=b", o));
        assertEquals("/a=b", o.userDictPath);
        // applyOption does not handle ignoreErrors and returns false for it, while setOptions
        // accepts it further down.
        assertFalse(NameImport.applyOption("ignoreErrors", o));
        NameImport ni = new NameImport();
        // An empty item, and ambiguous given both bare and as =0, are accepted.
        ni.setOptions("licenseEnvironment=X,fID,nextgen,ambiguous,ambiguous=0,dataMining,-common,,fNOTE");
        try {
            // ambiguous=3 is refused, and the message quotes the text after the option name.
            ni.setOptions("ambiguous=3");
            fail();
        } catch (RuntimeException e) {
            assertEquals("Unsupported option: =3", e.getMessage());
        }
        try {
            // The message quotes the rest of the list from the first unknown item onward, here
            // xyz,common.
            ni.setOptions("ocr,xyz,common");
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("Unknow name import option: xyz,common", e.getMessage());
        }
        try {
            // For this input the message ends with nothing after the colon and space.
            ni.setOptions("mylicense=1");
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("Unknow name import option: ", e.getMessage());
        }
    }
}
