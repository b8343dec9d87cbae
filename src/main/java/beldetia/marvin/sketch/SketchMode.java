package beldetia.marvin.sketch;

/**
 * A mode of the sketch editor: what a mouse gesture on the canvas does.
 */
public abstract class SketchMode {
}
