package beldetia.sss;

/**
 * Search type values of the search options.
 */
public interface SearchConstants {

    /** The query is looked for in the target. */
    int SUBSTRUCTURE = 2;
    /** The target is compared to the query by fingerprint similarity. */
    int SIMILARITY = 3;
    /** The roles are swapped: the target is looked for in the query. */
    int SUPERSTRUCTURE = 6;
}
