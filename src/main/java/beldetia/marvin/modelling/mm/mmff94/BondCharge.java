package beldetia.marvin.modelling.mm.mmff94;

/**
 * A bond charge increment of MMFF94: for bond class bt between atom types i and j, atom j gains
 * the charge and atom i loses it.
 */
public class BondCharge {

    private int bt;
    private int iType;
    private int jType;
    private double charge;
    private String source;

    public void setBT(int bt) {
        this.bt = bt;
    }

    public void setIType(int iType) {
        this.iType = iType;
    }

    public void setJType(int jType) {
        this.jType = jType;
    }

    public void setCharge(double charge) {
        this.charge = charge;
    }

    public void setSource(String source) {
        this.source = source;
    }

    /** Returns "bt i j", the key Charges looks the increment up by. */
    public String getKey() {
        return bt + " " + iType + " " + jType;
    }

    public double getCharge() {
        return charge;
    }
}
