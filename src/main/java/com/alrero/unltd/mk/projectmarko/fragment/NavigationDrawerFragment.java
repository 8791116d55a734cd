/*
 * Runs the app's side navigation drawer: it builds the user header and menu rows, highlights the
 * chosen row and reports selections to the host activity. The host must implement
 * NavigationDrawerCallbacks, which onAttach checks, and must call setUp after the fragment exists
 * so that drawerLayout, drawerView and drawerToggle are set; until then isDrawerOpen, closeDrawer
 * and selectItem skip drawer work. Click handling, the toggle, back stack changes and image
 * loading live in helper classes that get this fragment and use its public accessors. The selected
 * row index survives recreation through the saved state bundle, while the learned-drawer flag
 * comes from default shared preferences.
 */
package com.alrero.unltd.mk.projectmarko.fragment;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alrero.unltd.mk.projectmarko.R;
import com.alrero.unltd.mk.projectmarko.activity.MarkOActivity;
import com.alrero.unltd.mk.projectmarko.activity.TaskActivity;
import com.alrero.unltd.mk.projectmarko.model.User;
import com.makeramen.roundedimageview.RoundedImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import unnamed.AppPreferences;
import unnamed.DrawerBackStackListener;
import unnamed.DrawerSyncRunnable;
import unnamed.FriendsClickListener;
import unnamed.LogoutClickListener;
import unnamed.MarkoDatabaseHelper;
import unnamed.NavigationDrawerCallbacks;
import unnamed.NavigationDrawerToggle;
import unnamed.ProfileImageClickListener;
import unnamed.ProfileImageLoadingListener;
import unnamed.ProfileImageLongClickListener;
import unnamed.SettingsClickListener;
import unnamed.TasksClickListener;

public class NavigationDrawerFragment extends Fragment {

    private final String TAG = getClass().getSimpleName();

    /**
     * Key in the default shared preferences for whether the user already knows the drawer; it is
     * read once in onCreate.
     */
    private static final String PREF_USER_LEARNED_DRAWER = "navigation_drawer_learned";

    /**
     * Bundle key that carries selectedPosition across recreation; onSaveInstanceState writes it
     * and onCreate reads it.
     */
    private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";

    /**
     * Row index used to pick a view from the four-element array in onActivityCreated, so it must
     * stay between 0 and 3: 0 tasks, 1 friends, 2 settings, 3 profile image. For example, a
     * restored value of 2 reselects settingsButton.
     */
    private int selectedPosition = 0;

    private NavigationDrawerCallbacks callbacks;
    private ActionBarDrawerToggle drawerToggle;
    private DrawerLayout drawerLayout;
    private View drawerView;
    /**
     * Loaded from preferences in onCreate; helper classes read and change it through the
     * accessors.
     */
    private boolean userLearnedDrawer;
    private boolean fromSavedInstanceState;

    // My Items and views
    private View tasksButton;
    private View friendsButton;
    private View settingsButton;
    private TextView logoutButton;
    private TextView nameView;
    private RoundedImageView profileImage;
    private View imageFrame;

    public NavigationDrawerFragment() {
    }

    /**
     * These accessors let the separate listener, toggle and runnable classes that receive this
     * fragment read or change its private state.
     */
    public RoundedImageView getProfileImage() {
        return profileImage;
    }

    /**
     * Sets only the field; nothing here writes it back to the shared preferences.
     */
    public void setUserLearnedDrawer(boolean userLearnedDrawer) {
        this.userLearnedDrawer = userLearnedDrawer;
    }

    public View getImageFrame() {
        return imageFrame;
    }

    public boolean isUserLearnedDrawer() {
        return userLearnedDrawer;
    }

    public ActionBarDrawerToggle getDrawerToggle() {
        return drawerToggle;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // Defaults to false, so on a first launch the drawer counts as not yet learned.
        userLearnedDrawer = sp.getBoolean(PREF_USER_LEARNED_DRAWER, false);
        // A non-null bundle means the fragment is being recreated. Restoring selectedPosition here
        // makes onActivityCreated reselect the same row; a bundle without the key gives 0.
        if (savedInstanceState != null) {
            selectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION);
            fromSavedInstanceState = true;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without this, onCreateOptionsMenu would not be called for this fragment and the global
        // menu would never appear.
        setHasOptionsMenu(true);
        getView().setClickable(false);
        // The listener gets this fragment so that it can react to each back stack change in the
        // host.
        getFragmentManager().addOnBackStackChangedListener(new DrawerBackStackListener(this));
        nameView = (TextView) getView().findViewById(R.id.nav_drawer_name_tv);
        // The header assumes getCurrentUser returns a user; its name fills the header and its
        // Facebook id decides how the picture is shown below.
        User user = MarkoDatabaseHelper.getInstance(getActivity()).getUserDao().getCurrentUser();
        nameView.setText(user.getName());
        tasksButton = getView().findViewById(R.id.drawerTasksButton);
        tasksButton.setOnClickListener(new TasksClickListener(this));
        friendsButton = getView().findViewById(R.id.drawerFriendsButton);
        friendsButton.setOnClickListener(new FriendsClickListener(this));
        settingsButton = getView().findViewById(R.id.drawerSettingsButton);
        settingsButton.setOnClickListener(new SettingsClickListener(this));
        logoutButton = (TextView) getView().findViewById(R.id.drawerLogoutButton);
        logoutButton.setOnClickListener(new LogoutClickListener(this));
        // Users who skipped login see a login label on the same button and the rest see logout;
        // the click listener is the same in both cases.
        if (AppPreferences.getInstance(getActivity()).isSkipped()) {
            logoutButton.setText(getResources().getString(R.string.drawer_login));
        } else {
            logoutButton.setText(getResources().getString(R.string.logout_drawer_item));
        }
        imageFrame = getView().findViewById(R.id.navigation_drawer_image_frame);
        profileImage = (RoundedImageView) getView().findViewById(R.id.navigation_drawer_profile_container);
        profileImage.setOnClickListener(new ProfileImageClickListener(this));
        // The long click listener is only set in the internal beta build.
        if (getActivity().getApplicationContext().getPackageName().equals("com.alrero.unltd.mk.internalBeta")) {
            profileImage.setOnLongClickListener(new ProfileImageLongClickListener(this));
        }
        // With a Facebook id, the large profile picture is fetched through Universal Image Loader,
        // cached in memory and on disk, and stretched to fill the view. Without one, the existing
        // image is fitted to the center and shown with square corners.
        if (user.getFbID() != null) {
            String imageUrl = "http://graph.facebook.com/" + user.getFbID() + "/picture?type=large";
            ImageLoader il = ImageLoader.getInstance();
            DisplayImageOptions style = new DisplayImageOptions.Builder().cacheInMemory(true).imageScaleType(ImageScaleType.EXACTLY_STRETCHED).cacheOnDisk(true).build();
            il.displayImage(imageUrl, profileImage, style, new ProfileImageLoadingListener(this));
        } else {
            profileImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
            profileImage.setCornerRadius(0f);
        }

        // Select either the default item (0) or the last selected item.
        selectItem(selectedPosition, new View[]{tasksButton, friendsButton, settingsButton, profileImage}[selectedPosition]);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is not attached here; the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
    }

    public boolean isDrawerOpen() {
        // Returns false until setUp has supplied drawerLayout.
        return drawerLayout != null && drawerLayout.isDrawerOpen(drawerView);
    }

    public void closeDrawer() {
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(drawerView);
        }
    }

    /**
     * Users of this fragment must call this method to set up the navigation
     * drawer interactions.
     *
     * @param fragmentId   The android:id of this fragment in its activity's
     *                     layout.
     * @param drawerLayout The DrawerLayout containing this fragment's UI.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        // The drawer view is this fragment's own container in the activity layout, found by
        // fragmentId; the open check, closeDrawer and selectItem all act on it.
        drawerView = getActivity().findViewById(fragmentId);
        this.drawerLayout = drawerLayout;

        // set a custom shadow that overlays the main content when the drawer
        // opens
        this.drawerLayout.setDrawerShadow(R.drawable.drawer_shadow,
                Gravity.START);

        // enable ActionBar app icon to behave as action to toggle nav drawer
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setHomeButtonEnabled(true);

        // ActionBarDrawerToggle ties together the the proper interactions
        // between the navigation drawer and the action bar app icon.
        drawerToggle = new NavigationDrawerToggle(
                this, // host Fragment
                this.getActivity(), // host Activity
                this.drawerLayout, // DrawerLayout object
                R.drawable.action_bar_burger_menu, // nav drawer image to
                // replace 'Up' caret
                R.string.navigation_drawer_open, // "open drawer"
                // description for
                // accessibility
                R.string.navigation_drawer_close // "close drawer"
                // description for
                // accessibility
        );

        // Defer code dependent on restoration of previous instance state.
        this.drawerLayout.post(new DrawerSyncRunnable(this));

        // Making the toggle the drawer listener routes drawer slide, open and close events to it.
        // The same toggle also gets configuration changes and options item clicks below.
        this.drawerLayout.setDrawerListener(drawerToggle);
    }

    /**
     * Repaints the highlights and the toolbar title from the active fragment index in
     * AppPreferences, not from selectedPosition. Indexes 0 to 2 highlight the matching button and
     * set a title; 3 and 4 only set a title; any other value leaves every button plain and the
     * title unchanged. The host must be a TaskActivity for the title to be set.
     */
    public void refreshSelection() {
        // All three rows are reset to the plain background first, so at most one stays highlighted
        // afterwards.
        tasksButton.setBackgroundResource(R.drawable.nav_drawer_selector);
        friendsButton.setBackgroundResource(R.drawable.nav_drawer_selector);
        settingsButton.setBackgroundResource(R.drawable.nav_drawer_selector);

        View[] views = new View[]{tasksButton, friendsButton, settingsButton};

        // The check keeps the index inside the three-element array, since 3 and 4 have no button.
        if (AppPreferences.getInstance(getActivity()).getActiveFragment() < 3) {
            views[AppPreferences.getInstance(getActivity()).getActiveFragment()].setBackgroundResource(R.drawable.nav_drawer_selector2);
        }

        switch (AppPreferences.getInstance(getActivity()).getActiveFragment()) {
            case 0:
                ((TaskActivity) getActivity()).getToolbar().setTitle(getString(R.string.tasks_fragment_title));
                break;
            case 1:
                ((TaskActivity) getActivity()).getToolbar().setTitle(getString(R.string.the_gang_fragment_title));
                break;
            case 2:
                ((TaskActivity) getActivity()).getToolbar().setTitle(getString(R.string.options));
                break;
            case 3:
                ((TaskActivity) getActivity()).getToolbar().setTitle(getString(R.string.share_fragment_title));
                break;
            case 4:
                ((TaskActivity) getActivity()).getToolbar().setTitle(getString(R.string.task_map_fragment_title));
                break;
        }
    }

    /**
     * Highlights view unless it is the profile image, which never gets the highlighted background,
     * then stores position. It closes the drawer only if setUp has run, and passes position and
     * view to the host. callbacks is null after onDetach, so a call at that point only updates
     * local state.
     */
    public void selectItem(int position, View view) {
        tasksButton.setBackgroundResource(R.drawable.nav_drawer_selector);
        friendsButton.setBackgroundResource(R.drawable.nav_drawer_selector);
        settingsButton.setBackgroundResource(R.drawable.nav_drawer_selector);

        if (view != profileImage) {
            view.setBackgroundResource(R.drawable.nav_drawer_selector2);
        }

        selectedPosition = position;
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(drawerView);
        }
        if (callbacks != null) {
            callbacks.onNavigationItemSelected(position, view);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host that does not implement the interface fails here at attach time with a clearer
        // message, instead of failing on the first selection.
        try {
            callbacks = (NavigationDrawerCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the reference keeps selectItem from calling into an activity that is no longer
        // attached.
        callbacks = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the row index is saved here; the learned-drawer flag lives in shared preferences.
        outState.putInt(STATE_SELECTED_POSITION, selectedPosition);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // drawerToggle is set only in setUp, so setUp must run before any configuration change
        // reaches this fragment.
        super.onConfigurationChanged(newConfig);
        // Forward the new configuration the drawer toggle component.
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        // If the drawer is open, show the global app actions in the action bar. See also
        // showGlobalActionBar, which controls the top-left area of the action bar.
        if (drawerLayout != null && isDrawerOpen()) {
            menuInflater.inflate(R.menu.global, menu);
            showGlobalActionBar();
        }
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle consumes the home button click that opens or closes the drawer; this needs
        // setUp to have created it.
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Updates the action bar to show the global app 'context', rather than
     * just what's in the current screen.
     */
    private void showGlobalActionBar() {
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setTitle(R.string.app_name);
    }

    private ActionBar getActionBar() {
        // The host must be a MarkOActivity; setUp and showGlobalActionBar both depend on this
        // cast.
        return ((MarkOActivity) getActivity()).getSupportActionBar();
    }

    public void setUserName(String userName) {
        // The view is looked up again instead of reusing the field, so this needs only an existing
        // fragment view and not a finished onActivityCreated.
        nameView = (TextView) getView().findViewById(R.id.nav_drawer_name_tv);
        nameView.setText(userName);
    }
}
