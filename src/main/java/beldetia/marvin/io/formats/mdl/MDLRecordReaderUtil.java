package beldetia.marvin.io.formats.mdl;

import beldetia.struc.MPropertyContainer;
import beldetia.struc.prop.MStringProp;

/**
 * Helpers of the MDL record readers.
 */
final class MDLRecordReaderUtil {

    private MDLRecordReaderUtil() {
    }

    /**
     * Stores a data field as a string property.
     * @param type the declared data type of the field; data is kept as text whatever it is
     */
    static void setMProp(MPropertyContainer props, String name, String type, String value) {
        props.set(name, new MStringProp(value));
    }
}
