package beldetia.marvin.paint.internal;

import java.awt.Color;

/**
 * Atom colours: CPK-like colours for the common elements, black for the others. Hydrogen is grey
 * so that it shows on a light background.
 */
public final class ColorCollection {
    private static final int[][] COLORS = {
        {1, 0x808080}, {5, 0xC08060}, {7, 0x3050F8}, {8, 0xFF0D0D}, {9, 0x40B020}, {11, 0xAB5CF2},
        {15, 0xFF8000}, {16, 0xC0A000}, {17, 0x1FA01F}, {26, 0xE06633}, {35, 0xA62929}, {53, 0x940094}
    };

    private ColorCollection() {
    }

    /**
     * @param darkBackground true for a dark canvas, where the black default turns white
     */
    public static Color getColor(int atno, boolean darkBackground) {
        for (int[] c : COLORS) {
            if (c[0] == atno) {
                return new Color(c[1]);
            }
        }
        return darkBackground ? Color.WHITE : Color.BLACK;
    }
}
