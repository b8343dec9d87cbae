package beldetia.sss.search;

/**
 * One hit of a search: for each query atom the target atom it matches (single hit), and for each
 * query atom the target atoms it stands for (group hit).
 */
public class SearchHit {

    private int[] singleHit;
    private int[][] groupHit;

    public SearchHit(int[] singleHit, int[][] groupHit) {
        this.singleHit = singleHit;
        this.groupHit = groupHit;
    }

    public int[] getSingleHit() {
        return singleHit;
    }

    public void setSingleHit(int[] singleHit) {
        this.singleHit = singleHit;
    }

    public int[][] getGroupHit() {
        return groupHit;
    }

    public void setGroupHit(int[][] groupHit) {
        this.groupHit = groupHit;
    }
}
