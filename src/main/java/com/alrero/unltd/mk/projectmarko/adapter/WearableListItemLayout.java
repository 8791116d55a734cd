package com.alrero.unltd.mk.projectmarko.adapter;

import android.content.Context;
import android.support.wearable.view.WearableListView;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alrero.unltd.mk.projectmarko.R;

/**
 * A LinearLayout list item with a circle image and a suggestion text that scale and fade
 * depending on whether the item is centered in the list.
 */
public class WearableListItemLayout extends LinearLayout implements WearableListView.OnCenterProximityListener {

    private ImageView circleImage;
    private TextView suggestionText;

    public WearableListItemLayout(Context context) {
        this(context, null);
    }

    public WearableListItemLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WearableListItemLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    // Get references to the icon and text in the item layout definition
    @Override
    protected void onFinishInflate() {
        // These are defined in the layout file for list items
        super.onFinishInflate();
        // These fields stay null until inflation finishes, so onCenterPosition and onNonCenterPosition throw if called on an item
        // built in code without inflating the layout.
        circleImage = (ImageView) findViewById(R.id.circle);
        suggestionText = (TextView) findViewById(R.id.suggestion);
    }

    @Override
    public void onCenterPosition(boolean animate) {
        // Scale up the image and text when a list item is centered
        suggestionText.animate().scaleX(1f).scaleY(1f).alpha(1).setDuration(250);
        // Image and text share one 250 ms duration so they move together; each new animation
        // starts from the view's current values.
        circleImage.animate().scaleX(1f).scaleY(1f).alpha(1).setDuration(250);
    }

    @Override
    public void onNonCenterPosition(boolean animate) {
        // Scale down the image and text when a list item is not centered
        suggestionText.animate().scaleX(0.8f).scaleY(0.8f).alpha(0.6f).setDuration(250);
        // The off-center state is 0.8 scale and 0.6 alpha; onCenterPosition restores both to 1.
        circleImage.animate().scaleX(0.8f).scaleY(0.8f).alpha(0.6f).setDuration(250);
    }
}
