package beldetia.marvin.modelling.struc;

import beldetia.formats.CDKConverter;
import beldetia.marvin.io.formats.smiles.SmilesImport;
import beldetia.struc.Molecule;

import org.openscience.cdk.aromaticity.Kekulization;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.graph.Cycles;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.smarts.SmartsPattern;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Finds the matches of a query molecule read by {@link SmilesImport} in a target molecule, with
 * CDK's SMARTS matcher. Aromatic target atoms stay aromatic ({@code c}, {@code a} match them);
 * aromatic bonds are given their Kekulé orders, so {@code =} and {@code -} match as in a Kekulé
 * structure. Charges and query features always count.
 */
public class Substructure3DSearch {

    private static final Map<String, SmartsPattern> PATTERNS = new ConcurrentHashMap<>();

    private IAtomContainer target;
    private SmartsPattern query;
    private int[][] hits = new int[0][];
    private int hit;
    private boolean ignoreCharge;
    private boolean ignoreQueryProperties;

    /** Kept for callers; the SMARTS match always compares charges. */
    public void setIgnoreCharge(boolean ignoreCharge) {
        this.ignoreCharge = ignoreCharge;
    }

    /** Kept for callers; the SMARTS match always uses the query features. */
    public void setIgnoreQueryProperties(boolean ignoreQueryProperties) {
        this.ignoreQueryProperties = ignoreQueryProperties;
    }

    public void setTarget(Molecule m) {
        target = CDKConverter.toCDK(m);
        try {
            Kekulization.kekulize(target);
        } catch (CDKException e) {
            // no Kekulé structure: aromatic bonds keep no order and match only '~' and ':'
        }
        for (IBond b : target.bonds()) {
            if (b.getOrder() != IBond.Order.UNSET) {
                b.setIsAromatic(false);
            }
        }
        Cycles.markRingAtomsAndBonds(target);
    }

    /** Sets the query; a molecule without a query string matches nothing. */
    public void setQuery(Molecule q) {
        String s = q.getProperty(SmilesImport.QUERY);
        query = s == null ? null : PATTERNS.computeIfAbsent(s, k -> SmartsPattern.create(k).setPrepare(false));
    }

    public boolean findFirst() {
        hits = query == null ? new int[0][] : query.matchAll(target).toArray();
        hit = 0;
        return hits.length > 0;
    }

    public boolean findNext() {
        return ++hit < hits.length;
    }

    /** Returns the target atom index of each query atom in the current match, or null. */
    public int[] getResult() {
        return hit < hits.length ? hits[hit] : null;
    }
}
