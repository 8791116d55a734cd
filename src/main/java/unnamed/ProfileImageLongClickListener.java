/*
 * A long press does what ProfileImageClickListener's click does: selectItem(3) with the profile
 * image view.
 */
package unnamed;

import android.view.View;

import com.alrero.unltd.mk.projectmarko.fragment.NavigationDrawerFragment;

/**
 * Long press on the drawer's profile picture (internal beta builds only): selects the profile.
 */
public class ProfileImageLongClickListener implements View.OnLongClickListener {

    private final NavigationDrawerFragment fragment;

    public ProfileImageLongClickListener(NavigationDrawerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onLongClick(View view) {
        fragment.selectItem(3, fragment.getProfileImage());
        // Returning true consumes the long press, so no ordinary click follows it.
        return true;
    }
}
