/*
 * Holds one string given at construction and returns it unchanged as the property value.
 */
package beldetia.struc.prop;

import beldetia.struc.MProp;

/**
 * A string property.
 */
public class MStringProp extends MProp {

    private final String value;

    public MStringProp(String value) {
        this.value = value;
    }

    @Override
    public String getPropValue() {
        // A null given to the constructor comes back as null.
        return value;
    }
}
