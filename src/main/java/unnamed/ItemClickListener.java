package unnamed;

/**
 * Adds click notification on top of the generic item events.
 */
public interface ItemClickListener extends ItemCallback {
    void onItemClick(int source);
}
