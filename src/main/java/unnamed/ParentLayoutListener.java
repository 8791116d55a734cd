/*
 * Runs once, on the first global layout: it unregisters itself, then logs the activity's simple
 * name and the parent's measured height.
 */
package unnamed;

import android.app.Activity;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Global-layout listener of a screen's parent layout: waits for the first layout pass, after which the parent's size
 * is known, then stops listening.
 */
public class ParentLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

    private final Activity activity;
    private final View parentLayout;

    public ParentLayoutListener(Activity activity, View parentLayout) {
        this.activity = activity;
        this.parentLayout = parentLayout;
    }

    @Override
    public void onGlobalLayout() {
        // Removed before anything else so later layout passes never call it again; without this,
        // every relayout would log another line.
        parentLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        Logger.debug(activity.getClass().getSimpleName() + " laid out, height " + parentLayout.getHeight());
    }
}
