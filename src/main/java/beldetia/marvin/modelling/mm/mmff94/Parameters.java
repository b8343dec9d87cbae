/*
 * Builds the MMFF94 parameter set once and shares it. One XMLParser feeds every reader here. The
 * charge and van der Waals readers run first. Then come the atom type patterns and the atom type
 * properties. Last come the five tables, which all receive those properties. The getters return
 * the held objects as they are, with no copies, so every caller sees the same tables.
 */
package beldetia.marvin.modelling.mm.mmff94;

/**
 * The MMFF94 parameter set, read once: atom type patterns, charge parameters, van der Waals
 * parameters, the atom type properties and the bond, angle, stretch-bend, torsion and
 * out-of-plane tables.
 */
public class Parameters {

    /**
     * Built on the first getMMFFParameters call and reused after that; the method is synchronized
     * so that concurrent first calls build it only once.
     */
    private static Parameters parameters;

    private final FFAtomTypeArray atomTypes;
    private final AtomTypeProp atomTypeProp;
    private final BondTable bonds;
    private final AngleTable angles;
    private final StretchBendTable stretchBends;
    private final TorsionTable torsions;
    private final OutOfPlaneTable outOfPlanes;

    private Parameters(XMLParser xml) {
        Charges.readParameters(xml);
        // VanDerWaals keeps what it reads in static arrays, so this call fills that class rather
        // than a field of this object.
        VanDerWaals.readParameters(xml);
        atomTypes = new FFAtomTypeArray(xml);
        // Must be built before the tables that take it; the torsion and out-of-plane tables use
        // its default levels and the stretch-bend table uses its rows.
        atomTypeProp = new AtomTypeProp(xml);
        bonds = new BondTable(xml, atomTypeProp);
        angles = new AngleTable(xml, atomTypeProp);
        stretchBends = new StretchBendTable(xml, atomTypeProp);
        torsions = new TorsionTable(xml, atomTypeProp);
        outOfPlanes = new OutOfPlaneTable(xml, atomTypeProp);
    }

    public static synchronized Parameters getMMFFParameters() {
        if (parameters == null) {
            parameters = new Parameters(new XMLParser());
        }
        return parameters;
    }

    public FFAtomTypeArray getFFAtomTypeArray() {
        return atomTypes;
    }

    public AtomTypeProp getAtomTypeProp() {
        return atomTypeProp;
    }

    public BondTable getBondHashMap() {
        return bonds;
    }

    public AngleTable getAngleHashMap() {
        return angles;
    }

    public StretchBendTable getStretchBendHashMap() {
        return stretchBends;
    }

    public TorsionTable getTorsionHashMap() {
        return torsions;
    }

    public OutOfPlaneTable getOutOfPlanHashMap() {
        return outOfPlanes;
    }
}
