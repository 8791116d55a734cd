/*
 * Lets a row ask for a drag to begin by passing its own RecyclerView view holder.
 */
package unnamed;

import android.support.v7.widget.RecyclerView;

public interface OnStartDragListener {

    void onStartDrag(RecyclerView.ViewHolder holder);

}
