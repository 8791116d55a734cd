/*
 * Forwards a click to the fragment's selectItem with position 0 and the clicked view. This is the
 * first of the drawer's items.
 */
package unnamed;

import android.view.View;

import com.alrero.unltd.mk.projectmarko.fragment.NavigationDrawerFragment;

/**
 * The drawer's tasks item.
 */
public class TasksClickListener implements View.OnClickListener {

    private final NavigationDrawerFragment fragment;

    public TasksClickListener(NavigationDrawerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        fragment.selectItem(0, view);
    }
}
