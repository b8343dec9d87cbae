package beldetia.struc;

/**
 * A molecule property value.
 */
public abstract class MProp {

    /** Returns the value held. */
    public abstract Object getPropValue();

    @Override
    public String toString() {
        return String.valueOf(getPropValue());
    }
}
