package beldetia.marvin.modelling.mm.mmff94.extra;

import beldetia.marvin.modelling.mm.mmff94.BondParameters;

/**
 * Bond parameters that do not come from the MMFF94 bond table. The table answers every bond it
 * holds with plain {@link BondParameters}; a bond it lacks has none.
 */
public class ExtraBondParameters extends BondParameters {

    public ExtraBondParameters(double kb, double r0) {
        super(kb, r0);
    }
}
