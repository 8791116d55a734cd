package unnamed;

/**
 * The list adapter's side of drag and swipe: told when the user drags an item over another one
 * and when the user swipes an item away.
 */
public interface ItemTouchHelperAdapter {

    /**
     * Removes the item swiped away at position.
     */
    void onItemDismiss(int position);

    /**
     * Moves the item from fromPosition to toPosition; true when it moved.
     */
    boolean onItemMove(int fromPosition, int toPosition);

}
