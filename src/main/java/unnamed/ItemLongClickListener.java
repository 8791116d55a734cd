/*
 * Adds a long-click callback, given an int source, to SocialNetworkListener.
 */
package unnamed;

public interface ItemLongClickListener extends SocialNetworkListener {
    void onItemLongClick(int source);
}
