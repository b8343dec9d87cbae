package beldetia.struc;

/**
 * Bond types that the valence check examines, with their bond electron counts.
 */
public enum BondType {
    SINGLE(1), DOUBLE(2), TRIPLE(3), AROMATIC(4);

    private final int value;

    BondType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Returns the bond type of a {@link MolBond} type.
     * @throws IllegalArgumentException for a bond type that the valence check can not examine
     */
    public static BondType of(int type) {
        for (BondType t : values()) {
            if (t.value == type) {
                return t;
            }
        }
        throw new IllegalArgumentException("Bond type " + type + " can not be examined");
    }
}
