/*
 * Extends the support drawer toggle so that opening and closing the drawer also reach the
 * fragment. Both ask the AppCompat activity to rebuild its options menu, and closing also calls
 * refreshSelection. The first opening sets the fragment's flag and saves navigation_drawer_learned
 * to the default shared preferences.
 */
package unnamed;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.alrero.unltd.mk.projectmarko.fragment.NavigationDrawerFragment;

/**
 * The drawer's toggle: refreshes the options menu when the drawer opens or closes, gives the
 * screen its title back when it closes, and remembers that the user has opened the drawer once.
 */
public class NavigationDrawerToggle extends ActionBarDrawerToggle {

    private final NavigationDrawerFragment fragment;
    private final Activity activity;

    public NavigationDrawerToggle(NavigationDrawerFragment fragment, Activity activity, DrawerLayout drawerLayout,
                                  int drawerImageRes, int openDrawerContentDescRes, int closeDrawerContentDescRes) {
        super(activity, drawerLayout, drawerImageRes, openDrawerContentDescRes, closeDrawerContentDescRes);
        this.fragment = fragment;
        this.activity = activity;
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        super.onDrawerClosed(drawerView);
        // Drawer events can arrive after the fragment is detached; in that case the activity cast
        // and the fragment calls are skipped.
        if (fragment.isAdded()) {
            ((AppCompatActivity) activity).supportInvalidateOptionsMenu();
            fragment.refreshSelection();
        }
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        super.onDrawerOpened(drawerView);
        if (!fragment.isAdded()) {
            return;
        }
        // The flag is checked first so the preference is written only once.
        if (!fragment.isUserLearnedDrawer()) {
            fragment.setUserLearnedDrawer(true);
            PreferenceManager.getDefaultSharedPreferences(activity).edit()
                    .putBoolean("navigation_drawer_learned", true).apply();
        }
        ((AppCompatActivity) activity).supportInvalidateOptionsMenu();
    }
}
