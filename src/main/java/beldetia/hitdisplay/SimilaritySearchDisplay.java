/*
 * Copies a target molecule and stores its similarity to a query as the string property
 * "similarity". One overload fingerprints both molecules: each is cloned, standardized and
 * converted to CDK, and their ECFP4 bit fingerprints are compared by Tanimoto. CDK errors are
 * rethrown as the module's own exceptions. The other overload takes a dissimilarity already
 * computed and stores one minus it.
 */
package beldetia.hitdisplay;

import beldetia.descriptors.MDGeneratorException;
import beldetia.descriptors.SimilarityException;
import beldetia.formats.CDKConverter;
import beldetia.reaction.Standardizer;
import beldetia.struc.Molecule;
import beldetia.util.HitColoringAndAlignmentOptions;

import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.fingerprint.CircularFingerprinter;
import org.openscience.cdk.similarity.Tanimoto;

import java.util.BitSet;

/**
 * Display of a similarity search hit: a copy of the target with its similarity to the query in
 * the property "similarity".
 */
public class SimilaritySearchDisplay {

    /** Returns the target copy with the Tanimoto similarity of the circular fingerprints (ECFP4). */
    public Molecule getTargetWithQuery(Molecule query, Molecule target, HitColoringAndAlignmentOptions options,
            Standardizer standardizer) throws SimilarityException, MDGeneratorException {
        BitSet q = fingerprint(query, standardizer);
        BitSet t = fingerprint(target, standardizer);
        try {
            // Tanimoto is shared bits over bits set in either, e.g. 12 shared of 20 set gives 0.6.
            return withSimilarity(target, Tanimoto.calculate(q, t));
        } catch (CDKException e) {
            throw new SimilarityException("Cannot compare the fingerprints: " + e.getMessage(), e);
        }
    }

    /** Returns the target copy with the similarity 1 - dissimilarity. */
    public Molecule getTargetWithQuery(Molecule query, Molecule target, HitColoringAndAlignmentOptions options,
            Standardizer standardizer, float dissimilarity) {
        // E.g. a dissimilarity of 0.25 stores a similarity of 0.75.
        return withSimilarity(target, 1 - dissimilarity);
    }

    private static BitSet fingerprint(Molecule mol, Standardizer standardizer) throws MDGeneratorException {
        // Standardizing a clone keeps the caller's query and target unchanged.
        Molecule m = mol.cloneMolecule();
        standardizer.standardize(m);
        try {
            return new CircularFingerprinter(CircularFingerprinter.CLASS_ECFP4).getBitFingerprint(CDKConverter.toCDK(m))
                    .asBitSet();
        } catch (CDKException e) {
            throw new MDGeneratorException("Cannot make the fingerprint: " + e.getMessage(), e);
        }
    }

    private static Molecule withSimilarity(Molecule target, double similarity) {
        // The returned molecule is a new copy, so the target itself never gets the property.
        Molecule m = target.cloneMolecule();
        m.setProperty("similarity", String.valueOf(similarity));
        return m;
    }
}
