package beldetia.struc;

/**
 * One stereo active atom of a stereo descriptor.
 */
public interface StereoActivePart {

    /**
     * Returns the index of the stereo active atom in its molecule.
     */
    int getStereoActiveAtom();
}
