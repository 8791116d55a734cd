package unnamed;

/**
 * An interface which enables other components to apply
 * operations on the contained items
 */
public interface WheelControl {
	/**
	 * Set the alpha for an item.
	 *
	 * @param viewId the item id
	 * @param alpha the alpha to apply
	 */
	void setItemAlpha(int viewId, float alpha);

	/**
	 * Set whether the item with the specified id is visible.
	 *
	 * @param viewId the item id
	 */
	void setItemVisible(int viewId, boolean visible);

	/**
	 * Check the item with the specified id.
	 *
	 * @param viewId the item id
	 */
	void setItemChecked(int viewId,  boolean checked);

	/**
	 * Select the item with the specified id.
	 *
	 * @param viewId the item id
	 */
	void setItemSelected(int viewId,  boolean selected);
	/**
	 * Set whether the item with the specified id
	 * is enabled.
	 *
	 * @param viewId the item id
	 * @param isEnabled the enabled flag
	 */
	void setItemEnabled(int viewId, boolean isEnabled);

	/**
	 * Reorder the items display based on the specified list of view id's.
	 *
	 * @param order the id's order
	 */
	void setItemOrder(int[] order);

	/**
	 * Scroll to the item at the given position.
	 *
	 * @param pos the target item position.
	 */
	void scrollTo(int pos, int itemOffset, boolean animated);

	/**
	Removes all items
	 */
	void clearItems();

	void setVisibleItems(int visibleItems);
	
	/**
	 * The result depends on the orientation passed in.
	 */
	int getItemHeight(int orientation);
	
	void refresh();
	
	void notifyChanged();

	/**
	 * Takes an index, whereas the setItem methods take a view id.
	 */
	public void removeItem(int itemIndex);
	public void invalidateAll();
	
	/**
	 * All these operations act on every contained item at once.
	 */
	public void hideAll();
}
