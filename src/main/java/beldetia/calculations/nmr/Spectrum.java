package beldetia.calculations.nmr;

/**
 * A spectrum made of multiplets.
 */
public abstract class Spectrum {

    /** Returns the multiplets, or null if there are none yet. */
    public abstract Multiplet[] getMultiplets();
}
