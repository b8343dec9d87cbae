package beldetia.marvin.util;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

/**
 * Colours that are easy to tell apart, for the curves and marks of a chart.
 */
public final class ColorGenerator {

    /** Colours closer than this (RGB distance) to one to avoid are skipped. */
    private static final double MIN_DISTANCE = 60;

    private ColorGenerator() {
    }

    /**
     * Returns n colours of hues a golden angle apart, skipping those near a colour to avoid; from
     * the second round of hues on, in other saturations and brightnesses.
     */
    public static List<Color> generateColors(int n, List<Color> avoid) {
        final List<Color> result = new ArrayList<>();
        for (int k = 0; result.size() < n; k++) {
            final int round = k / 8;
            final Color c = Color.getHSBColor(k * 0.618034f % 1, round % 2 == 0 ? 0.9f : 0.5f,
                    round % 3 == 2 ? 0.6f : 0.85f);
            if (k >= 8 * n + 8 || avoid.stream().noneMatch(a -> distance(a, c) < MIN_DISTANCE)) {
                result.add(c);
            }
        }
        return result;
    }

    private static double distance(Color a, Color b) {
        return Math.sqrt(Math.pow(a.getRed() - b.getRed(), 2) + Math.pow(a.getGreen() - b.getGreen(), 2)
                + Math.pow(a.getBlue() - b.getBlue(), 2));
    }
}
