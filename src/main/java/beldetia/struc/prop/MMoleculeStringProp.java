package beldetia.struc.prop;

import beldetia.struc.MProp;

/**
 * A property that holds a molecule (or reaction) as text, for instance an embedded molfile.
 */
public class MMoleculeStringProp extends MProp {

    private final String text;

    /** @param format the format of the text, null when it is to be detected on reading */
    public MMoleculeStringProp(String text, String format) {
        this.text = text;
    }

    @Override
    public String getPropValue() {
        return text;
    }
}
