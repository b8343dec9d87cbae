/*
 * Every stored setting lives in one map seeded from DEFAULTS, and the type of each default decides
 * how its text is parsed back. save writes each map entry as a string, with colours as their ARGB
 * int. load, which runs once in the constructor, reads those strings back with parse, so no change
 * events fire for loaded values. The typed getters cast the map values, so each value must keep
 * the type of its default.
 */
package beldetia.calculations.ui.nmr;

import beldetia.calculations.nmr.NMRSpectrum.Nucleus;
import beldetia.calculations.nmr.NMRSpectrum.Unit;
import beldetia.calculations.ui.nmr.result.NMRChartComponent.InformationType;
import beldetia.chart.dataset.DataSet.ValueType;
import beldetia.util.DotfileUtil;

import java.awt.Color;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeSupport;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

/**
 * The settings of an NMR prediction window. A setter fires a property change named after the
 * setting; {@link #restoreDefaultSettings()} fires one with a null name (every setting may have
 * changed). The settings are read from ~/.beldetia/nmrprediction.properties when created and
 * written there by {@link #save()}; the nucleus belongs to the window and is not stored.
 */
public class NMRPredictionSettings {

    private static final String FILE_NAME = "nmrprediction.properties";
    /**
     * Insertion order fixes the order in which load visits the settings. The keys here are the
     * complete set of settings that are stored and read back. Frequency must stay a double
     * literal: an Integer default would fall through to the enum cast in parse and would break the
     * cast in getFrequency.
     */
    private static final Map<String, Object> DEFAULTS = new LinkedHashMap<>();

    static {
        DEFAULTS.put("unit", Unit.ppm);
        DEFAULTS.put("frequency", 500.0);
        DEFAULTS.put("coupling", true);
        DEFAULTS.put("implicitH", false);
        DEFAULTS.put("renderMode", ValueType.LINE);
        DEFAULTS.put("infoType", InformationType.SHIFT);
        DEFAULTS.put("referenceInfoType", InformationType.REFERENCE_MAXIMUMS);
        DEFAULTS.put("verticalText", false);
        DEFAULTS.put("spectrumColor", Color.black);
        DEFAULTS.put("integralColor", new Color(0, 150, 0));
        DEFAULTS.put("referenceColor", Color.red);
        DEFAULTS.put("highlightColor", Color.orange);
        DEFAULTS.put("selectionColor", Color.blue);
        DEFAULTS.put("integral1H", true);
        DEFAULTS.put("integral13C", false);
        DEFAULTS.put("displayDifference", true);
        DEFAULTS.put("legendDisplay", false);
        DEFAULTS.put("multipletSelection", true);
        DEFAULTS.put("zoomFollows", true);
    }

    private final PropertyChangeSupport support = new PropertyChangeSupport(this);
    /**
     * A copy of DEFAULTS. The private set is called only with keys of DEFAULTS, so the key set
     * never changes.
     */
    private final Map<String, Object> values = new HashMap<>(DEFAULTS);
    /**
     * The nucleus is kept outside the map. It is therefore never saved, and setting it fires no
     * property change.
     */
    private Nucleus nucleus = Nucleus.C13;

    public NMRPredictionSettings() {
        load();
    }

    public PropertyChangeSupport getPropertyChangeSupport() {
        return support;
    }

    /** Writes the settings to the settings file; a failure is only printed. */
    public void save() {
        // getRGB gives a signed int including alpha; for example, Color.red becomes -65536. parse
        // reads it back with alpha kept. String.valueOf writes an enum's toString, which
        // Enum.valueOf reads back by name.
        final Properties properties = new Properties();
        for (Map.Entry<String, Object> e : values.entrySet()) {
            final Object value = e.getValue();
            properties.setProperty(e.getKey(), value instanceof Color ? String.valueOf(((Color) value).getRGB()) : String.valueOf(value));
        }
        DotfileUtil.storeProperties(FILE_NAME, properties, "NMR prediction settings");
    }

    /** Reads the settings file, if there is one; a missing or unreadable value keeps its default. */
    private void load() {
        // A null result leaves every default in place.
        final Properties properties = DotfileUtil.loadProperties(FILE_NAME);
        if (properties == null) {
            return;
        }
        // Only keys of DEFAULTS are read, so unknown keys in the file are ignored.
        for (Map.Entry<String, Object> e : DEFAULTS.entrySet()) {
            final String text = properties.getProperty(e.getKey());
            // The catch covers NumberFormatException from the number parsers and unknown enum
            // names. Boolean.valueOf never throws: any text other than "true", ignoring case,
            // reads as false.
            try {
                if (text != null) {
                    values.put(e.getKey(), parse(e.getValue(), text));
                }
            } catch (IllegalArgumentException ex) {
                // keeps the default
            }
        }
    }

    /**
     * The raw Class cast is what lets Enum.valueOf take an enum type known only at run time.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object parse(Object like, String text) {
        if (like instanceof Boolean) {
            return Boolean.valueOf(text);
        } else if (like instanceof Double) {
            return Double.valueOf(text);
        } else if (like instanceof Color) {
            // The true flag keeps the alpha bits that save wrote with getRGB.
            return new Color(Integer.parseInt(text), true);
        }
        // Every default that is not a Boolean, Double or Color is an enum. getDeclaringClass
        // returns the enum type even for constants with their own bodies.
        return Enum.valueOf((Class) ((Enum<?>) like).getDeclaringClass(), text);
    }

    /**
     * The null name and values always fire, since PropertyChangeSupport skips only equal non-null
     * values. The nucleus is left as it is, and nothing is written to the file until save is
     * called.
     */
    public void restoreDefaultSettings() {
        values.putAll(DEFAULTS);
        support.firePropertyChange(new PropertyChangeEvent(this, null, null, null));
    }

    /**
     * PropertyChangeSupport skips the event when the old and new values are equal and non-null, so
     * setting a value that is already current notifies no listener.
     */
    private void set(String name, Object value) {
        final Object old = values.put(name, value);
        support.firePropertyChange(name, old, value);
    }

    /**
     * The cast and unboxing rely on each boolean key holding a Boolean, which DEFAULTS, parse and
     * the typed setters all keep.
     */
    private boolean is(String name) {
        return (Boolean) values.get(name);
    }

    public Nucleus getNucleus() {
        return nucleus;
    }

    public void setNucleus(Nucleus nucleus) {
        this.nucleus = nucleus;
    }

    public Unit getUnit() {
        return (Unit) values.get("unit");
    }

    public void setUnit(Unit unit) {
        set("unit", unit);
    }

    /**
     * The value is a Double either from its default, from Double.valueOf in parse, or by boxing in
     * setFrequency.
     */
    public double getFrequency() {
        return (Double) values.get("frequency");
    }

    public void setFrequency(double frequency) {
        set("frequency", frequency);
    }

    public boolean isCouplingNeeded() {
        return is("coupling");
    }

    public void setCouplingNeeded(boolean coupling) {
        set("coupling", coupling);
    }

    /** True if the molecule is shown with its hydrogens implicit (not drawn as atoms). */
    public boolean isImplicitH() {
        return is("implicitH");
    }

    public void setImplicitH(boolean implicitH) {
        set("implicitH", implicitH);
    }

    /** LINE (realistic) or LINEPEAKS (peaks). */
    public ValueType getRenderMode() {
        return (ValueType) values.get("renderMode");
    }

    public void setRenderMode(ValueType renderMode) {
        set("renderMode", renderMode);
    }

    /** The labels of the predicted spectrum: SHIFT, ATOM_NUMBER or NONE. */
    public InformationType getInfoType() {
        return (InformationType) values.get("infoType");
    }

    public void setInfoType(InformationType infoType) {
        set("infoType", infoType);
    }

    /** The labels of the reference spectrum: REFERENCE_MAXIMUMS or NONE. */
    public InformationType getReferenceInfoType() {
        return (InformationType) values.get("referenceInfoType");
    }

    public void setReferenceInfoType(InformationType referenceInfoType) {
        set("referenceInfoType", referenceInfoType);
    }

    public boolean isVerticalText() {
        return is("verticalText");
    }

    public void setVerticalText(boolean verticalText) {
        set("verticalText", verticalText);
    }

    public Color getSpectrumColor() {
        return (Color) values.get("spectrumColor");
    }

    public void setSpectrumColor(Color color) {
        set("spectrumColor", color);
    }

    public Color getIntegralColor() {
        return (Color) values.get("integralColor");
    }

    public void setIntegralColor(Color color) {
        set("integralColor", color);
    }

    public Color getReferenceColor() {
        return (Color) values.get("referenceColor");
    }

    public void setReferenceColor(Color color) {
        set("referenceColor", color);
    }

    public Color getHighlightColor() {
        return (Color) values.get("highlightColor");
    }

    public void setHighlightColor(Color color) {
        set("highlightColor", color);
    }

    public Color getSelectionColor() {
        return (Color) values.get("selectionColor");
    }

    public void setSelectionColor(Color color) {
        set("selectionColor", color);
    }

    public boolean isDisplay1HIntegral() {
        return is("integral1H");
    }

    public void setDisplay1HIntegral(boolean display) {
        set("integral1H", display);
    }

    public boolean isDisplay13CIntegral() {
        return is("integral13C");
    }

    public void setDisplay13CIntegral(boolean display) {
        set("integral13C", display);
    }

    /** True if the difference of a reference and the prediction is filled in. */
    public boolean isDisplayDifference() {
        return is("displayDifference");
    }

    public boolean isDisplayLegend() {
        return is("legendDisplay");
    }

    public void setDisplayLegend(boolean display) {
        set("legendDisplay", display);
    }

    /** True if a selected multiplet is marked by its own curve, else by the spectrum over its domain. */
    public boolean isSelectIndividualMultiplets() {
        return is("multipletSelection");
    }

    public void setSelectIndividualMultiplets(boolean individual) {
        set("multipletSelection", individual);
    }

    public boolean isZoomFollows() {
        return is("zoomFollows");
    }

    public void setZoomFollows(boolean follows) {
        set("zoomFollows", follows);
    }
}
