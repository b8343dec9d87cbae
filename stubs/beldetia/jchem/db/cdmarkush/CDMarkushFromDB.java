/*
 * STAND-IN for a Markush structure read from a database record (see CDMarkushHandlerCache).
 */
package beldetia.jchem.db.cdmarkush;

import beldetia.enumeration.supergraph.Supergraph;

public class CDMarkushFromDB {

    private final Supergraph supergraph = new Supergraph();

    public Supergraph getSupergraph() {
        return supergraph;
    }
}
