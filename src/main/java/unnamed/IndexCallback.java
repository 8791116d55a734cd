package unnamed;

/**
 * Interface that is used as a callback to alert the moment an item's index changed,
 * and the logic that define if an element can be moved or not.
 */
public interface IndexCallback {

    void onIndexChanged(int pos);

    /**
     * Asked before an item moves from fromPos to toPos; false means the move is not allowed.
     */
    boolean canMove(int fromPos, int toPos);

}
