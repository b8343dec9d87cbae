/*
 * Fills in missing left-side names of superatom abbreviations on an imported molecule from a name
 * table in a bundled abbreviation-group resource. fixAbbreviation walks the Sgroups and looks up
 * each superatom's subscript through getAbbrevGroupLeftName, which builds the shared static map on
 * first use and reuses it afterwards.
 */
package beldetia.marvin.io.util;

import beldetia.common.util.BasicEnvironment;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ImportUtil {

    /**
     * Maps a group name to its left-written name; it stays null until the first lookup builds it,
     * and then holds an unmodifiable map.
     */
    static Map<String, String> leftNames = null;

    private static void initMap() {
        Map<String, String> map = new HashMap<String, String>();
        InputStream input = BasicEnvironment.getResourceAsStream(beldetia.marvin.io.util.ImportUtil.class, "/beldetia/marvin/templates/default.abbrevgroup");
        try (BufferedReader br = new BufferedReader(new InputStreamReader(input))) {
            String line = br.readLine();
            while (line != null) {
                // Runs of whitespace separate the columns, and only the fourth column is read for
                // a name pairing, so lines with three or fewer columns are skipped.
                String[] columns = line.split("\\s+");
                if (columns.length > 3) {
                    String groupName = columns[0];
                    if (columns[3].contains("=")) {
                        String direction = columns[3].split("=")[0];
                        String otherName = columns[3].split("=")[1];
                        // For a line with A in the first column and leftName=B in the fourth, A
                        // maps to B; with rightName=B the pair is stored reversed, B maps to A, so
                        // both forms give a lookup from a name to its left-written form.
                        if (direction.equals("leftName")) {
                            map.put(groupName, otherName);
                        } else if (direction.equals("rightName")) {
                            map.put(otherName, groupName);
                        }
                    }
                }
                line = br.readLine();
            }
        } catch (IOException e) {
        }
        // The map is published even after an IOException, and then it holds only the lines parsed
        // before the failure.
        leftNames = Collections.unmodifiableMap(map);
    }

    private static String getAbbrevGroupLeftName(String abbrevGroup) {
        if (leftNames == null) {
            initMap();
        }
        return leftNames.get(abbrevGroup);
    }

    public static void fixAbbreviation(Molecule mol) {
        for (Sgroup sg : mol.getSgroupArray()) {
            if (sg instanceof SuperatomSgroup) {
                SuperatomSgroup sasg = (SuperatomSgroup) sg;
                // Only a null or empty left name is replaced; a subscript missing from the table
                // sets the left name to null.
                if (sasg.getSuperAtom().getLeftName() == null || sasg.getSuperAtom().getLeftName().isEmpty()) {
                    sasg.getSuperAtom().setLeftName(getAbbrevGroupLeftName(sasg.getSubscript()));
                }
            }
        }
    }

}
