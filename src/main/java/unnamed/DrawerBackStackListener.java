/*
 * Keeps the navigation drawer in step with the fragment back stack. Whenever the stack changes, it
 * asks the drawer fragment to refresh its selection.
 */
package unnamed;

import android.support.v4.app.FragmentManager;

import com.alrero.unltd.mk.projectmarko.fragment.NavigationDrawerFragment;

/**
 * After Back, highlights the drawer item and sets the title of the screen now shown.
 */
public class DrawerBackStackListener implements FragmentManager.OnBackStackChangedListener {

    private final NavigationDrawerFragment fragment;

    public DrawerBackStackListener(NavigationDrawerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onBackStackChanged() {
        // Skipped while the drawer fragment is not added to an activity.
        if (fragment.isAdded()) {
            fragment.refreshSelection();
        }
    }
}
