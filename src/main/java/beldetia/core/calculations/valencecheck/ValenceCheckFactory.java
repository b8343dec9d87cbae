package beldetia.core.calculations.valencecheck;

import beldetia.core.calculations.ValenceCheck;

/**
 * This factory class is responsible to create the right instance to make
 * valence check on a molecule.
 */
public final class ValenceCheckFactory
{
    private static boolean old = true; // true: ValenceCheck is used instead of ValenceCalculator

    /**
     * Returns a ValenceCheckIFace
     * @return {@link beldetia.core.calculations.valencecheck.ValenceCheckIFace}
     */
    public static ValenceCheckIFace createValenceChecker()
    {
        // While the flag is true, a ValenceCheck is returned and the ValenceCalculator branch is
        // not reached.
        if (old)
        {
            return new ValenceCheck();
        }
        else
        {
            return new ValenceCalculator();
        }
    }
}
