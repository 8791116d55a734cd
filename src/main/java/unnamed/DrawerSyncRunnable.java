/*
 * Wraps one call in a Runnable so it can be posted: when it runs, it makes the fragment's drawer
 * toggle sync its indicator, so the toggle must already exist by then.
 */
package unnamed;

import com.alrero.unltd.mk.projectmarko.fragment.NavigationDrawerFragment;

/**
 * Posted by the drawer's setUp: syncs the toggle's indicator with the drawer once the layout is
 * restored.
 */
public class DrawerSyncRunnable implements Runnable {

    private final NavigationDrawerFragment fragment;

    public DrawerSyncRunnable(NavigationDrawerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        fragment.getDrawerToggle().syncState();
    }
}
