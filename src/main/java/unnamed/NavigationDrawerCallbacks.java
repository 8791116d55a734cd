/*
 * Reports a drawer choice to the host activity as a position plus the view that was clicked.
 */
package unnamed;

import android.view.View;

/**
 * Implemented by the activity that hosts NavigationDrawerFragment, told which drawer item was
 * chosen.
 */
public interface NavigationDrawerCallbacks {

    void onNavigationItemSelected(int position, View view);
}
