/*
 * On click, selects drawer position 3 and passes the fragment's profile image rather than the
 * clicked view. The long-press listener passes the same view.
 */
package unnamed;

import android.view.View;

import com.alrero.unltd.mk.projectmarko.fragment.NavigationDrawerFragment;

/**
 * The drawer's profile picture, the item after Tasks, Friends and Settings.
 */
public class ProfileImageClickListener implements View.OnClickListener {

    private final NavigationDrawerFragment fragment;

    public ProfileImageClickListener(NavigationDrawerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        fragment.selectItem(3, fragment.getProfileImage());
    }
}
