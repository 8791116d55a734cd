/*
 * Forwards a click to the fragment's selectItem with position 1 and the clicked view. Tasks,
 * Settings and the profile use positions 0, 2 and 3.
 */
package unnamed;

import android.view.View;

import com.alrero.unltd.mk.projectmarko.fragment.NavigationDrawerFragment;

/**
 * The drawer's friends item.
 */
public class FriendsClickListener implements View.OnClickListener {

    private final NavigationDrawerFragment fragment;

    public FriendsClickListener(NavigationDrawerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        fragment.selectItem(1, view);
    }
}
