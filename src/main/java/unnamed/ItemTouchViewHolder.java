/*
 * Two hooks called on a row: onItemSelected as a drag or swipe starts, and onItemClear when it
 * ends.
 */
package unnamed;

/**
 * A list row told when the user starts and ends dragging or swiping it.
 */
public interface ItemTouchViewHolder {

    void onItemSelected();

    void onItemClear();
}
