package beldetia.struc;

/**
 * A stereo element of a molecule: its type and the atoms that carry it.
 */
public interface CIPStereoDescriptorIface {

    enum CIPType {
        AXIAL, TETRAHEDRAL, CISTRANS
    }

    CIPType getType();

    /**
     * The stereo active parts; a CISTRANS descriptor has at least two.
     */
    StereoActivePart[] getStereoActiveParts();
}
