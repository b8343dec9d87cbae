package beldetia.naming.n2s;

import beldetia.formats.MolFormatException;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

public class N2STest {

    @Test
    public void namesBecomeStructures() throws MolFormatException {
        Options o = new Options(null, false, true, false, false, 5, true, true, false);
        assertEquals(3, N2S.convert("ethanol", o).getAtomCount());
        try {
            N2S.convert("xyzzyl", o);
            fail();
        } catch (MolFormatException e) {
            assertEquals(true, e.getMessage().startsWith("xyzzyl : "));
        }
    }
}
