package beldetia.marvin.io.formats.mdl;

import beldetia.formats.MolFormatException;
import beldetia.marvin.io.MRecord;
import beldetia.marvin.io.MRecordParseException;
import beldetia.marvin.io.formats.AbstractMRecordReader;
import beldetia.struc.MProp;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.prop.MMoleculeStringProp;
import beldetia.struc.prop.MStringProp;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads RDfile records one at a time, keeping the two-line $RDFILE/$DATM header apart from the
 * records.
 */
public class RDfileRecordReader extends AbstractMRecordReader {

    private String header;

    public RDfileRecordReader(InputStream istr, String opts) throws IOException {
        super(istr, opts);

        StringBuffer sb = new StringBuffer();

        // this step is obligatory, the first line should always be the $RDFILE line
        String l = readLine();
        if (l != null && l.startsWith("$RDFILE ")) {
            // Drops the 8-character "$RDFILE " prefix, so "$RDFILE 1" leaves "1" for the version
            // check.
            String s = l.substring(8);
            if (!s.startsWith("1")) {
                throw new MolFormatException("Only version 1 RDfiles can be imported");
            }
        } else {
            throw new MolFormatException("RDfile does not start with a  valid $RDFILE line");
        }
        sb.append(l);
        sb.append('\n');
        // the second line must be the $DATM line
        l = readLine();
        if (l == null) {
            throw new MolFormatException("RDfile ends after its $RDFILE line");
        }
        if (!l.startsWith("$DATM ")) {
            throw new MolFormatException("invalid RDfile date line: \"" + abbreviateString(l, 32) + '\"');
        }
        sb.append(l);
        sb.append('\n');
        // The header keeps both lines, each ending in '\n'.
        header = sb.toString();
    }

    public MRecord nextRecord() throws MRecordParseException, IOException {
        return nextRecord(false);
    }

    public MRecord skipRecord() throws MRecordParseException, IOException {
        return nextRecord(true);
    }

    /**
     * A record starts with a $MFMT, $RFMT or registry line. It ends before the next such line,
     * after its $DTYPE data block, or at end of input. When skipping, no text is collected and the
     * record string is null.
     */
    private MRecord nextRecord(boolean skip) throws MRecordParseException, IOException {
        long startpos = getFilePointer();
        int lineno = getLineCount();
        String l = readLine();
        if (l == null) {
            return null;
        }
        if (!isValidStartingLine(l)) {
            throw new MRecordParseException(getPosition(), "invalid record starting line: \"" + abbreviateString(l, 32) + '\"');
        }
        StringBuffer sb = skip ? null : new StringBuffer();
        int n = 0;
        int descflags = 0;
        // Bit 1 of the description flags marks a record that began with a registry number line.
        if (isRegnoLine(l)) {
            descflags |= 1;
        }
        MPropertyContainer props = null;
        if (isValidStartingLine(l)) {
            props = readRegistryNumber(l);
        }

        appendLine(sb, l);
        n++;

        while ((l = readLine()) != null) {
            if (l.startsWith("$DTYPE ")) {
                if (props == null) {
                    props = new MPropertyContainer();
                }
                // The returned line belongs to the next record, so it is put back for the next
                // call.
                l = readRDFProps(l, props);
                if (l != null) {
                    putBackLine();
                }

                return endMolecule(sb != null ? sb.toString() : null, props, startpos, lineno, descflags);
            } else if (isValidStartingLine(l)) { // should start the next molecule
                // Put back so the next call starts its record with this line.
                putBackLine();
                return endMolecule(sb != null ? sb.toString() : null, props, startpos, lineno, descflags);
            } else {
                appendLine(sb, l);
                n++;
            }
        }
        // EOF reached

        // check whether we have read in any data for the next record
        return n != 0 ? endMolecule(sb != null ? sb.toString() : null, props, startpos, lineno, descflags) : null;
    }

    /**
     * Reads $MIREG, $MEREG, $RIREG and $REREG style registry numbers.
     * @param line line to have regno in
     * @return property container holding the registry number, if any
     */
    private MPropertyContainer readRegistryNumber(String line) {
        // Always returns a container, which is empty when the line holds no registry tag.
        MPropertyContainer props = new MPropertyContainer();
        MProp p;
        // Reaction numbers are checked first, so a molecule number on the same line overwrites
        // "$REGNO".
        if (line.contains("$RIREG") || line.contains("$REREG")) {
            String ss = line.contains("$RIREG") ? line.substring(line.indexOf("$RIREG")) : line.substring(line.indexOf("$REREG"));
            // Keeps the two letters after '$' plus the text after the 6-character tag, so "$RIREG
            // 123" gives "RI123".
            p = new MStringProp(ss.substring(1, 3) + ss.substring(6).trim());
            props.set("$REGNO", p);
        }
        if (line.contains("$MIREG") || line.contains("$MEREG")) {
            String ss = line.contains("$MIREG") ? line.substring(line.indexOf("$MIREG")) : line.substring(line.indexOf("$MEREG"));
            p = new MStringProp(ss.substring(1, 3) + ss.substring(6).trim());
            props.set("$REGNO", p);
        }

        return props;
    }

    public String getHeaderAsString() {
        return header;
    }

    private static boolean isValidStartingLine(String l) {
        return l.startsWith("$MFMT") || l.startsWith("$RFMT") || isRegnoLine(l);
    }

    private static boolean isRegnoLine(String l) {
        return l.startsWith("$MIREG") || l.startsWith("$MEREG") || l.startsWith("$RIREG") || l.startsWith("$REREG");
    }

    /** @param pc property container belonging to the just ended record; <b>null</b> if no properties
     *             are specified yet
     */
    private MRecord endMolecule(String str, MPropertyContainer pc, long startpos, int lineno, int descflags) {
        // A null string means skip mode, where a missing container stays null.
        boolean skip = str == null;
        int[] map = endRecord(skip);
        if (pc == null && !skip) {
            pc = new MPropertyContainer();
        }
        long endpos = getFilePointer();
        return new MRecord(startpos, endpos, lineno, str, pc, map, descflags);
    }

    private String readRDFProps(String l, MPropertyContainer props) throws IOException {
        // An empty line is looked past only when a $DTYPE line follows it. Otherwise the line is
        // put back and "" is returned.
        if (l != null && l.equals("")) {
            l = readLine();
            if (l != null && !l.startsWith("$DTYPE ")) {
                putBackLine();
                l = "";
            }
        }

        while (l != null) {
            if (!l.startsWith("$DTYPE ")) {
                return l;
            }

            String fieldname;
            // Consecutive $DTYPE lines are accepted, but only the last field name is kept.
            do {
                fieldname = l.substring(7).trim();
                l = readLine();
            } while (l != null && l.startsWith("$DTYPE ")); // to accept multiple $DTYPE lines
            if (l == null) {
                return null;
            }
            // A $DTYPE without a following $DATUM ends the block. The line is put back here and
            // null is returned, so the caller does not put it back a second time.
            if (!l.startsWith("$DATUM ")) {
                putBackLine();
                return null;
            }

            String s = l.substring(7).trim();
            // line lengths are forced to 80, if line length is 81 chars and line ends with "+",
            // there should be a continuation line starting at the next line
            boolean undocPlusCont = l.length() == 81 && l.endsWith("+");
            // A $DATUM of $MFMT or $RFMT, optionally followed by a registry tag, announces an
            // embedded molecule or reaction. Its text starts on the next line, so the datum line
            // itself is not kept.
            boolean molprop = s.equals("$MFMT") || s.equals("$RFMT") || s.startsWith("$MFMT $MIREG ") || s.startsWith("$RFMT $RIREG ");
            // Removes the trailing '+' of an 81-character continued datum line.
            if (!molprop && undocPlusCont) {
                s = s.substring(0, s.length() - 1);
            }
            StringBuffer sbuf = new StringBuffer(molprop ? "" : s);

            l = readLine();
            int count = 0;
            // Data lines run until a tag that starts a new field or a new record.
            while (l != null && !l.startsWith("$DTYPE ") && !l.startsWith("$MFMT") && !l.startsWith("$RFMT")
                    && !l.startsWith("$MIREG") && !l.startsWith("$MEREG") && !l.startsWith("$RIREG") && !l.startsWith("$REREG")) {

                // Strips any line terminator characters still left on the line.
                if (l.endsWith("\r\n") || l.endsWith("\n\r")) {
                    l = l.substring(0, l.length() - 2);
                } else if (l.endsWith("\r") || l.endsWith("\n")) {
                    l = l.substring(0, l.length() - 1);
                }
                // separate data lines with a line break, except after a '+' continuation
                // and before the first line of a molecule property
                if ((!molprop || count != 0) && (molprop || !undocPlusCont)) {
                    sbuf.append('\n');
                }
                // line lengths are forced to 80 characters but one
                // can continue the field data by putting a '+' char
                // as the last char in the line and continue the data
                // in the next line
                if (l.length() == 81 && l.endsWith("+")) {
                    undocPlusCont = true;
                    l = l.substring(0, 80);
                } else {
                    undocPlusCont = false;
                }
                sbuf.append(l);
                l = readLine();
                count++;
            }
            s = sbuf.toString();

            if (molprop) {
                props.set(fieldname, new MMoleculeStringProp(s, null));
            } else {
                MDLRecordReaderUtil.setMProp(props, fieldname, null, s);
            }
        }
        return null;
    }

    /**
     * The result is at most max characters: with max 32, a longer string becomes 29 characters
     * plus "...".
     */
    private static String abbreviateString(String s, int max) {
        if (s.length() > max) {
            s = s.substring(0, max - 3) + "...";
        }
        return s;
    }
}
