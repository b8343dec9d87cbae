/*
 * Tests AbbrevGroupStorage, which loads abbreviated groups from a default resource, custom files
 * and a user file. It also tests its base PreloadableStorage, which runs loading tasks on an
 * executor and reports progress to listeners. The load helper shows the call order: set the user
 * file, prepareLoading, startPreload, then joinPreload, after which lookups see the loaded groups.
 * A later source overrides an earlier one name by name, and molecules can also be added directly
 * without loading.
 */
package beldetia.util.abbrevgroup;

import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.SuperatomSgroup;
import beldetia.util.storage.PreloadableStorage;
import beldetia.util.storage.ProgressListener;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class AbbrevGroupStorageTest {

    /**
     * Classpath resource holding the default groups.
     */
    static final String DEFAULT = "/beldetia/marvin/templates/default.abbrevgroup";

    /**
     * joinPreload blocks until the preload ends. The storage is returned so a lookup can follow in
     * the same expression.
     */
    static AbbrevGroupStorage load(AbbrevGroupStorage s, File user) throws InterruptedException {
        s.setUserFileForTesting(user);
        s.prepareLoading();
        s.startPreload();
        s.joinPreload();
        return s;
    }

    /**
     * The temp file is removed at JVM exit. Files.writeString writes it as UTF-8.
     */
    static File file(String text) throws IOException {
        File f = File.createTempFile("test", ".abbrevgroup");
        f.deleteOnExit();
        Files.writeString(f.toPath(), text);
        return f;
    }

    @Test
    public void groupsAreFoundByNameAndOtherNameIn2D() throws Exception {
        // The user file does not exist, so only the default groups are loaded.
        AbbrevGroupStorage s = load(new AbbrevGroupStorage(DEFAULT), new File("/nonexistent"));
        Molecule m = s.getAbbrevGroup("COOH");
        assertEquals(4, m.getAtomCount());
        assertEquals(2, m.getDim());
        // The group has real 2D coordinates, with atoms 2 and 3 more than 1 apart and not stacked
        // together.
        assertTrue(Math.hypot(m.getAtom(2).getX() - m.getAtom(3).getX(), m.getAtom(2).getY() - m.getAtom(3).getY()) > 1);
        // Looking up the other name HOOC gives the same coordinates as COOH.
        assertEquals(m.getAtom(3).getX(), s.getAbbrevGroup("HOOC").getAtom(3).getX(), 1e-9);
        assertNull(s.getAbbrevGroup("Xyz"));
        List<String> names = s.getAbbreviationNames();
        assertEquals(List.of("Ac", "Bn", "Boc"), names.subList(0, 3));
        // HOOC comes after tBu, so the list is not in plain alphabetical order, case-sensitive or
        // not.
        assertTrue(names.indexOf("HOOC") > names.indexOf("tBu"));
    }

    @Test
    public void laterFilesOverrideEarlierOnesAndMissingFilesAreSkipped() throws Exception {
        // Each line is tab-separated: name, a SMILES starting with *, a number, then optional
        // fields such as leftName=.
        File user = file("Me\t*CCCC\t1\n");
        AbbrevGroupStorage s = new AbbrevGroupStorage(DEFAULT);
        s.addCustomFile("/nonexistent.abbrevgroup");
        // The custom file sets Me to *CCC and adds Et under the other name tE. The user file,
        // loaded later, sets Me to *CCCC.
        s.addCustomFile(file("Me\t*CCC\t1\nEt\t*CCO\t1\tleftName=tE\tx\n").getPath());
        List<String> events = new ArrayList<>();
        s.addProgressListener(listener(events));
        load(s, user);
        // Five atoms, * plus four C, show that the user file overrides both the custom file (four
        // atoms) and the default.
        assertEquals(5, s.getAbbrevGroup("Me").getAtomCount());
        // Et is found by its left name; atom 3 of *CCO is the O.
        assertEquals("O", s.getAbbrevGroup("tE").getAtom(3).getSymbol());
        assertEquals(6, events.size()); // a progress for each of the four files, the missing one too
        assertEquals("started", events.get(0));
        assertEquals("finished", events.get(5));
        s = new AbbrevGroupStorage(DEFAULT);
        s.setUserAbbreviationsAllowed(false);
        // With user abbreviations off and no custom files, Me comes from the default and has 2
        // atoms.
        assertEquals(2, load(s, user).getAbbrevGroup("Me").getAtomCount());
    }

    /**
     * Records each callback as a string, with a progress call recorded as its percent.
     */
    static ProgressListener listener(List<String> events) {
        return new ProgressListener() {
            public void progressStarted() { events.add("started"); }
            public void setProgress(int percent) { events.add("" + percent); }
            public void progressCancelled() { events.add("cancelled"); }
            public void progressFinished() { events.add("finished"); }
        };
    }

    /** A storage whose one task goes on for 800 ms through an interrupt. */
    static class Stubborn extends PreloadableStorage<String, String> {
        /**
         * The single task runs for 800 ms whatever happens, which lets the test cancel while it is
         * running.
         */
        Stubborn() {
            submitTask(new PreloadTask() {
                protected List<Entry> runImpl() {
                    // Sleeps for the time left, at least 1 ms, so an interrupt only cuts one sleep
                    // short and the loop goes on until the deadline.
                    for (long end = System.currentTimeMillis() + 800; System.currentTimeMillis() < end; ) {
                        try {
                            Thread.sleep(Math.max(1, end - System.currentTimeMillis()));
                        } catch (InterruptedException e) {
                            // goes on
                        }
                    }
                    // The task yields no entries.
                    return null;
                }
            });
        }

        protected ExecutorService getDefaultExecutor() {
            return Executors.newSingleThreadExecutor();
        }

        protected int measureWork() {
            return 1;
        }
    }

    @Test
    public void aCancelledPreloadWaitsForItsTaskAndTellsOnce() throws Exception {
        Stubborn s = new Stubborn();
        // toString reports that the preload has not started before startPreload is called.
        assertTrue(s.toString().contains("Preload started:false"));
        List<String> events = new ArrayList<>();
        s.addProgressListener(listener(events));
        s.startPreload();
        // Cancels at once, but joinPreload still waits the full 800 ms for the task.
        s.setCancelled();
        s.joinPreload();
        // The cancel is reported once, straight after the start, and a progress of 0 and the
        // finish each come once after it.
        assertEquals(List.of("started", "cancelled", "0", "finished"), events);
    }

    @Test
    public void moleculesAndTheirGroupsAreAdded() throws Exception {
        // V2000 acetic acid with one superatom Sgroup (SUP) over atoms 2, 3 and 4, crossing bond 1
        // and labelled COOH.
        String mol = "acetic acid\n  x\n\n  4  3  0  0  0  0  0  0  0  0999 V2000\n"
                + "    0.0000    0.0000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
                + "    1.3000    0.7500    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
                + "    2.6000    0.0000    0.0000 O   0  0  0  0  0  0  0  0  0  0  0  0\n"
                + "    1.3000    2.2500    0.0000 O   0  0  0  0  0  0  0  0  0  0  0  0\n"
                + "  1  2  1  0\n  2  3  1  0\n  2  4  2  0\n"
                + "M  STY  1   1 SUP\nM  SAL   1  3   2   3   4\nM  SBL   1  1   1\nM  SMT   1 COOH\nM  END\n";
        Molecule m = new MolImporter(new ByteArrayInputStream(mol.getBytes()), "mol").read();
        Sgroup sg = m.getSgroup(0);
        // On reading, the importer gives the superatom the left name HOOC.
        assertEquals("HOOC", ((SuperatomSgroup) sg).getSuperAtom().getLeftName());
        AbbrevGroupStorage s = new AbbrevGroupStorage(DEFAULT);
        s.addMolecule(m);
        // Only the three Sgroup atoms are stored under COOH, not the whole molecule.
        assertEquals(3, s.getAbbrevGroup("COOH").getAtomCount());
        Molecule w = MolImporter.parseSmiles("O");
        // A molecule without an Sgroup is stored under its abbreviation property.
        w.setProperty("abbreviation", "Wat");
        s.addMolecule(w);
        // The storage was never loaded, so only the two added names are present.
        assertEquals(List.of("COOH", "Wat"), s.getAbbreviationNames());
    }
}
