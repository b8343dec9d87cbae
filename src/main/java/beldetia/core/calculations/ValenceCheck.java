package beldetia.core.calculations;

import beldetia.core.calculations.valencecheck.ValenceCalculator;

/**
 * The valence checker returned by ValenceCheckFactory.
 */
public class ValenceCheck extends ValenceCalculator {
}
