package beldetia.calculations.ui.pka.result;

import beldetia.struc.Molecule;

import java.awt.Color;

/**
 * One species of the strip: its molecule, the colour of its curve and its label.
 */
public class MSDescriptor {

    private final Molecule molecule;
    private final Color color;
    private final String label;

    /** The index (the species' position in the strip, from 1) is not kept: the strip's column tells it. */
    public MSDescriptor(int index, Molecule molecule, Color color, String label) {
        this.molecule = molecule;
        this.color = color;
        this.label = label;
    }

    public Molecule getMolecule() {
        return molecule;
    }

    public Color getColor() {
        return color;
    }

    public String getLabel() {
        return label;
    }
}
