package beldetia.calculations.ui.pka;

import beldetia.util.DotfileUtil;

import java.awt.Color;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

/**
 * The settings of the pKa prediction window. They are read from ~/.beldetia/pkaprediction.properties
 * when created and written there by {@link #save()}; the colours are fixed.
 */
public class PKAPredictionSettings {

    private static final String FILE_NAME = "pkaprediction.properties";

    private final Map<String, Double> values = new LinkedHashMap<>();

    public PKAPredictionSettings() {
        values.put("maxIons", 8.0);
        values.put("pHMin", 0.0);
        values.put("pHMax", 14.0);
        values.put("pHStep", 0.1);
        values.put("basicpKaMin", -10.0);
        values.put("acidicpKaMax", 20.0);
        values.put("distributionGate", 0.1);
        load();
    }

    /** Writes the settings to the settings file; a failure is only printed. */
    public void save() {
        final Properties properties = new Properties();
        for (Map.Entry<String, Double> e : values.entrySet()) {
            properties.setProperty(e.getKey(), String.valueOf(e.getValue()));
        }
        DotfileUtil.storeProperties(FILE_NAME, properties, "pKa prediction settings");
    }

    /** Reads the settings file, if there is one; a missing or unreadable value keeps its default. */
    private void load() {
        final Properties properties = DotfileUtil.loadProperties(FILE_NAME);
        if (properties == null) {
            return;
        }
        for (String name : values.keySet()) {
            try {
                values.put(name, Double.valueOf(properties.getProperty(name, String.valueOf(values.get(name)))));
            } catch (NumberFormatException ex) {
                // keeps the default
            }
        }
    }

    public int getMaxIons() {
        return values.get("maxIons").intValue();
    }

    public void setMaxIons(int maxIons) {
        values.put("maxIons", (double) maxIons);
    }

    public double getpHMin() {
        return values.get("pHMin");
    }

    public void setpHMin(double pH) {
        values.put("pHMin", pH);
    }

    public double getpHMax() {
        return values.get("pHMax");
    }

    public void setpHMax(double pH) {
        values.put("pHMax", pH);
    }

    public double getpHStep() {
        return values.get("pHStep");
    }

    public void setpHStep(double step) {
        values.put("pHStep", step);
    }

    /** Basic sites with a lower pKa are left out. */
    public double getBasicpKaMin() {
        return values.get("basicpKaMin");
    }

    public void setBasicpKaMin(double pKa) {
        values.put("basicpKaMin", pKa);
    }

    /** Acidic sites with a higher pKa are left out. */
    public double getAcidicpKaMax() {
        return values.get("acidicpKaMax");
    }

    public void setAcidicpKaMax(double pKa) {
        values.put("acidicpKaMax", pKa);
    }

    /** The percentage a species must reach at some pH to be shown. */
    public double getDistributionGate() {
        return values.get("distributionGate");
    }

    public void setDistributionGate(double percent) {
        values.put("distributionGate", percent);
    }

    public Color getBackground() {
        return Color.white;
    }

    public Color getForeground() {
        return Color.black;
    }

    public Color getSelectionBackground() {
        return new Color(200, 220, 245);
    }

    public Color getSelectionForeground() {
        return Color.black;
    }
}
