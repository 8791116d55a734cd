/*
 * Connects RecyclerView's ItemTouchHelper gestures to an ItemTouchHelperAdapter: a long press
 * starts a vertical drag, and a horizontal swipe dismisses the item. Moves and dismissals are
 * passed to the adapter by adapter position. View holders that implement ItemTouchViewHolder are
 * told when a gesture picks them up and when it lets them go.
 */
package unnamed;

import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

public class DragSwipeCallback extends ItemTouchHelper.Callback {
	
	private ItemTouchHelperAdapter adapter;

	public DragSwipeCallback(ItemTouchHelperAdapter adapter) {
		this.adapter = adapter;
	}

	@Override
	public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
		// A gesture's end arrives here as IDLE, so only the start of a drag or swipe calls
		// onItemSelected; the end is handled in clearView.
		if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
			if(viewHolder instanceof ItemTouchViewHolder) {
				ItemTouchViewHolder itemViewHolder = (ItemTouchViewHolder) viewHolder;
				itemViewHolder.onItemSelected();
			}
		}

		super.onSelectedChanged(viewHolder, actionState);
	}

	@Override
	public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
		super.clearView(recyclerView, viewHolder);

		if(viewHolder instanceof ItemTouchViewHolder) {
			ItemTouchViewHolder itemViewHolder = (ItemTouchViewHolder) viewHolder;
			itemViewHolder.onItemClear();
		}
	}

	@Override
	public boolean isLongPressDragEnabled() {
		return true;
	}

	@Override
	public boolean isItemViewSwipeEnabled() {
		return true;
	}

	@Override
	public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
		final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
		final int swipeFlags = ItemTouchHelper.START | ItemTouchHelper.END;
		return makeMovementFlags(dragFlags, swipeFlags);
	}

	@Override
	public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
		// Moves across different view types are refused, so rows reorder only among rows of the
		// same kind; returning false leaves the item where it is.
		if(source.getItemViewType() != target.getItemViewType()) {
			return false;
		}
		adapter.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
		return true;
	}

	@Override
	public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {
		adapter.onItemDismiss(viewHolder.getAdapterPosition());
	}
	
	@Override
	public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
		if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
			// Fade out the view as it is swiped out of the parent's bounds
			final float alpha = 1 - Math.abs(dX)/viewHolder.itemView.getWidth();
			// Alpha falls in a straight line with swipe distance: a 270 px swipe on a 540 px row
			// gives 1 - 0.5 = 0.5.
			viewHolder.itemView.setAlpha(alpha);
			viewHolder.itemView.setTranslationX(dX);
        } else {
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
		}
	}

}
