package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchPanel;

/**
 * An action that works on the sketch panel it is handed.
 */
public interface SketchPanelAware {
    void setSketchPanel(SketchPanel panel);
}
