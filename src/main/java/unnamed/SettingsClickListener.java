/*
 * Forwards a click to the fragment's selectItem with position 2 and the clicked view, the same
 * pattern as the tasks and friends items.
 */
package unnamed;

import android.view.View;

import com.alrero.unltd.mk.projectmarko.fragment.NavigationDrawerFragment;

/**
 * The drawer's settings item.
 */
public class SettingsClickListener implements View.OnClickListener {

    private final NavigationDrawerFragment fragment;

    public SettingsClickListener(NavigationDrawerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        fragment.selectItem(2, view);
    }
}
