/*
 * STAND-IN: the error of the Markush supergraph stand-in (Supergraph).
 */
package beldetia.enumeration.supergraph;

public class SupergraphException extends Exception {

    public SupergraphException(String message) {
        super(message);
    }
}
