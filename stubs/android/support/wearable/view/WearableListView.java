// Stand-in for the wearable UI library's WearableListView (not served by Maven Central): a vertical list on the
// served RecyclerView that reports a tap on a row to its ClickListener and tells each row whether it is the one
// nearest the list's centre.
package android.support.wearable.view;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class WearableListView extends RecyclerView {

    public interface ClickListener {
        void onClick(ViewHolder viewHolder);

        void onTopEmptyRegionClick();
    }

    public interface OnCenterProximityListener {
        void onCenterPosition(boolean animate);

        void onNonCenterPosition(boolean animate);
    }

    public abstract static class Adapter extends RecyclerView.Adapter<ViewHolder> {
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

    private ClickListener clickListener;
    private int centredPosition = NO_POSITION;

    public WearableListView(Context context) {
        this(context, null);
    }

    public WearableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutManager(new LinearLayoutManager(context));
        setClipToPadding(false);
    }

    public void setClickListener(ClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onChildAttachedToWindow(final View child) {
        child.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    clickListener.onClick((ViewHolder) getChildViewHolder(v));
                }
            }
        });
    }

    /**
     * Brings the item to the list's centre, with the items before it above, as a watch list shows it.
     */
    @Override
    public void scrollToPosition(int position) {
        centredPosition = position;
        super.scrollToPosition(position);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (centredPosition != NO_POSITION && getChildCount() > 0) {
            // Room above the first item and below the last, so that any item can stand at the centre.
            final int padding = (getHeight() - getChildAt(0).getHeight()) / 2;
            final int position = centredPosition;
            centredPosition = NO_POSITION;
            post(() -> {
                setPadding(0, padding, 0, padding);
                ((LinearLayoutManager) getLayoutManager()).scrollToPositionWithOffset(position, 0);
            });
        }
        notifyCenterProximity();
    }

    @Override
    public void onScrolled(int dx, int dy) {
        // This stub only re-marks the nearest row here, while the library's list also snaps the
        // nearest row to the centre when scrolling stops.
        notifyCenterProximity();
    }

    private void notifyCenterProximity() {
        int center = getHeight() / 2;
        View nearest = null;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (nearest == null || Math.abs((child.getTop() + child.getBottom()) / 2 - center)
                    < Math.abs((nearest.getTop() + nearest.getBottom()) / 2 - center)) {
                nearest = child;
            }
        }
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof OnCenterProximityListener) {
                if (child == nearest) {
                    ((OnCenterProximityListener) child).onCenterPosition(true);
                } else {
                    ((OnCenterProximityListener) child).onNonCenterPosition(true);
                }
            }
        }
    }
}
