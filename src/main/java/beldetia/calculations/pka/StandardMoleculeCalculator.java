package beldetia.calculations.pka;

import beldetia.calculations.hydrogenize.Hydrogenize;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

/**
 * Makes the molecule a calculation works on: a copy, with implicit hydrogens if asked, of one
 * fragment unless several are allowed, and standardized by a plugin (its first result) if one
 * is set.
 */
public class StandardMoleculeCalculator {

    private final boolean implicitizeHs;
    private final boolean multiFragmentAllowed;
    private final CalculatorPlugin plugin;

    private StandardMoleculeCalculator(Builder builder) {
        this.implicitizeHs = builder.implicitizeHs;
        this.multiFragmentAllowed = builder.multiFragmentAllowed;
        this.plugin = builder.plugin;
    }

    public static Builder getBuilder() {
        return new Builder();
    }

    public static class Builder {

        private boolean implicitizeHs;
        private boolean multiFragmentAllowed = true;
        private CalculatorPlugin plugin;

        public Builder setImplicitizeHs(boolean implicitizeHs) {
            this.implicitizeHs = implicitizeHs;
            return this;
        }

        public Builder setMultiFragmentAllowed(boolean multiFragmentAllowed) {
            this.multiFragmentAllowed = multiFragmentAllowed;
            return this;
        }

        /** Sets the plugin that standardizes the molecule, or null for none. */
        public Builder setStandardizationPlugin(CalculatorPlugin plugin) {
            this.plugin = plugin;
            return this;
        }

        public StandardMoleculeCalculator build() {
            return new StandardMoleculeCalculator(this);
        }
    }

    /**
     * Returns the standardized copy of the molecule.
     * @throws IllegalArgumentException for several fragments when they are not allowed, or when
     *         the standardization plugin fails
     */
    public Molecule calculate(Molecule molecule) {
        Molecule m = molecule.cloneMolecule();
        if (!multiFragmentAllowed && m.getFragCount(1) > 1) {
            throw new IllegalArgumentException("Multi-fragment molecules are not supported.");
        }
        if (implicitizeHs) {
            Hydrogenize.removeHAtoms(m);
        }
        if (plugin != null) {
            try {
                plugin.setMolecule(m);
                plugin.run();
                m = (Molecule) plugin.getResult(plugin.getResultTypes()[0], 0);
            } catch (PluginException e) {
                throw new IllegalArgumentException(e.getMessage(), e);
            }
        }
        return m;
    }
}
