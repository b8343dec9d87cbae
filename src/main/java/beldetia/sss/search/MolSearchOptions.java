package beldetia.sss.search;

/**
 * Options of a molecule search.
 */
public class MolSearchOptions extends SearchOptions {

    private int tautomerSearch;
    private boolean orderSensitiveSearch;
    private int hitIndexType;

    public MolSearchOptions(int searchType) {
        super(searchType);
    }

    /** Query atoms are matched as they are; none is widened. */
    public boolean isExactQueryAtomMatching() {
        return true;
    }

    /** Bonds are matched by their type. */
    public boolean isExactBondMatching() {
        return true;
    }

    /** Returns 0: no bond types are matched vaguely. */
    public int getVagueBondLevel() {
        return 0;
    }

    /** Returns false: Markush targets are not searched as such. */
    public boolean isMarkushEnabled() {
        return false;
    }

    /** Returns 1 if tautomers of the target are also searched, 0 if not. */
    public int getTautomerSearch() {
        return tautomerSearch;
    }

    public void setTautomerSearch(int tautomerSearch) {
        this.tautomerSearch = tautomerSearch;
    }

    /** Returns true if hits on the same atoms in another order count as other hits. */
    public boolean isOrderSensitiveSearch() {
        return orderSensitiveSearch;
    }

    public void setOrderSensitiveSearch(boolean orderSensitiveSearch) {
        this.orderSensitiveSearch = orderSensitiveSearch;
    }

    public void setHitIndexType(int hitIndexType) {
        this.hitIndexType = hitIndexType;
    }
}
