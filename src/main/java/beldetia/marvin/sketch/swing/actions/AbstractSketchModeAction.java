package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.SketchMode;
import beldetia.marvin.sketch.swing.SketchPanel;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * An action that puts its editor, the sketch panel, into a sketch mode. It shows as selected
 * while the editor's mode is its own; it follows every change of the panel.
 */
public abstract class AbstractSketchModeAction extends AbstractAction implements SketchPanelAware {
    private SketchPanel editor;
    private SketchMode sketchMode;

    @Override
    public void setSketchPanel(SketchPanel panel) {
        editor = panel;
        sketchMode = null;
        panel.addPropertyChangeListener(e -> update());
        update();
    }

    protected SketchPanel getEditor() {
        return editor;
    }

    /** Returns the mode of this action, created once per editor. */
    protected SketchMode getSketchMode() {
        if (sketchMode == null) {
            sketchMode = createSketchMode();
        }
        return sketchMode;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        editor.setSketchMode(getSketchMode());
        update();
    }

    /** Called only once an editor is set. */
    protected void update() {
        putValue(SELECTED_KEY, isModeSelected());
    }

    protected abstract boolean isModeSelected();

    protected abstract SketchMode createSketchMode();
}
