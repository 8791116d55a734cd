/*
 * The main screen's shell. It puts TaskFragment in the container, sets up the drawer and starts
 * MainService. It then handles the launch intent's extras, and later intents' extras through
 * onNewIntent. The drawer swaps the container among the list, friends and settings screens. The
 * activity also serves as the drawer toggle's delegate, forwarding each call to the base class's
 * delegate.
 */
package com.alrero.unltd.mk.projectmarko.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.view.View;

import com.alrero.unltd.mk.projectmarko.R;
import com.alrero.unltd.mk.projectmarko.dao.TaskManager;
import com.alrero.unltd.mk.projectmarko.fragment.NavigationDrawerFragment;
import com.alrero.unltd.mk.projectmarko.fragment.TaskMapFragment;
import com.alrero.unltd.mk.projectmarko.location.MainService;
import com.alrero.unltd.mk.projectmarko.model.Task;

import unnamed.GangFragment;
import unnamed.MarkoDatabaseHelper;
import unnamed.NavigationDrawerCallbacks;
import unnamed.NotificationHelper;
import unnamed.SettingsFragment;
import unnamed.TaskFragment;

/**
 * The main screen: the task list with the navigation drawer. It also takes the home-screen widget's
 * "Widget" extra and the notification actions built by NotificationHelper (complete, reserve, show on map).
 */
public class TaskActivity extends MarkOActivity implements NavigationDrawerCallbacks, ActionBarDrawerToggle.DelegateProvider,
        ActionBarDrawerToggle.Delegate, android.support.v7.app.ActionBarDrawerToggle.Delegate {

    private NavigationDrawerFragment navigationDrawerFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            // commitNow runs the transaction at once, so the list fragment is in the container
            // before the rest of onCreate runs.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, TaskFragment.newInstance()).commitNow();
        }
        // The drawer fragment comes from the layout itself, not from a transaction.
        navigationDrawerFragment = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        navigationDrawerFragment.setUp(R.id.navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout));
        // The location reminders and the Places suggestions need the location service running.
        MainService.startFromActivity(this);
        // The first intent is handled here; later ones reach onNewIntent when the activity is
        // reused.
        handleExtras(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleExtras(intent);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_task;
    }

    private void handleExtras(Intent intent) {
        // The widget's flag opens the create screen on top of the list.
        if (intent.getBooleanExtra("Widget", false)) {
            startActivity(new Intent(this, CreateTaskActivity.class));
        }
        boolean completed = intent.getBooleanExtra("com.alrero.unltd.mk.projectmarkoEXTRA_COMPLETED_FROM_NOTIFICATION", false);
        boolean reserved = intent.getBooleanExtra("com.alrero.unltd.mk.projectmarkoEXTRA_RESERVED_FROM_NOTIFICATION", false);
        // When both flags are set, completing takes priority over reserving.
        if (completed || reserved) {
            // The lookup uses the global id; a missing extra gives 0.
            Task task = MarkoDatabaseHelper.getInstance(this).getTaskDao()
                    .getTaskByGlobalId(intent.getLongExtra("com.alrero.unltd.mk.projectmarkoEXTRA_GLOBAL_TASK_ID", 0L));
            if (task != null && completed) {
                TaskManager.startCompleteTask(this, task.getId());
            } else if (task != null) {
                TaskManager.startReserveTask(this, task.getId(), true);
            }
            // The notification is cancelled even when no task is found for the id.
            NotificationHelper.getInstance().cancelNotification(this,
                    intent.getIntExtra("com.alrero.unltd.mk.projectmarkoEXTRA_NOTIFICATION_ID", 0));
        }
        if (intent.getBooleanExtra("com.alrero.unltd.mk.projectmarkoEXTRA_MAP_FROM_NOTIFICATION", false)) {
            // The map goes on the back stack, so Back returns to the screen that was showing.
            getSupportFragmentManager().beginTransaction().replace(R.id.container, TaskMapFragment.newInstance(
                    intent.getLongExtra("com.alrero.unltd.mk.projectmarkoEXTRA_GLOBAL_TASK_ID", 0L),
                    intent.getStringExtra("com.alrero.unltd.mk.projectmarkoEXTRA_PLACES_DATA_EXTRAS")))
                    .addToBackStack(null).commit();
            NotificationHelper.getInstance().cancelNotification(this,
                    intent.getIntExtra("com.alrero.unltd.mk.projectmarkoEXTRA_NOTIFICATION_ID", 0));
        }
    }

    /**
     * Each position replaces the container only when it does not already hold that screen;
     * position 0 also needs something already in the container, and other positions do nothing.
     */
    @Override
    public void onNavigationItemSelected(int position, View view) {
        // Position 0 is the task list, 1 the friends, 2 the settings.
        if (position == 0 && getSupportFragmentManager().findFragmentById(R.id.container) != null
                && !(getSupportFragmentManager().findFragmentById(R.id.container) instanceof TaskFragment)) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, TaskFragment.newInstance()).commit();
        }
        if (position == 1 && !(getSupportFragmentManager().findFragmentById(R.id.container) instanceof GangFragment)) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, GangFragment.newInstance()).commit();
        }
        if (position == 2 && !(getSupportFragmentManager().findFragmentById(R.id.container) instanceof SettingsFragment)) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, SettingsFragment.newInstance()).commit();
        }
    }

    /**
     * The drawer's support-v4 toggle reaches the action bar only through a delegate of its own: this screen is one,
     * handing its calls to AppCompat's delegate on the toolbar.
     */
    @Override
    public TaskActivity getDrawerToggleDelegate() {
        return this;
    }

    @Override
    public void setActionBarUpIndicator(Drawable upDrawable, int contentDescRes) {
        // These forwarders must call super's delegate: getDrawerToggleDelegate here returns this,
        // so calling it would loop back into the same method.
        super.getDrawerToggleDelegate().setActionBarUpIndicator(upDrawable, contentDescRes);
    }

    @Override
    public void setActionBarDescription(int contentDescRes) {
        super.getDrawerToggleDelegate().setActionBarDescription(contentDescRes);
    }

    @Override
    public Drawable getThemeUpIndicator() {
        return super.getDrawerToggleDelegate().getThemeUpIndicator();
    }

    @Override
    public Context getActionBarThemedContext() {
        return super.getDrawerToggleDelegate().getActionBarThemedContext();
    }

    @Override
    public boolean isNavigationVisible() {
        return super.getDrawerToggleDelegate().isNavigationVisible();
    }

    /** Leaves the share screen shown over the task list. */
    public void closeShareFragment() {
        // Pops the top back-stack entry, whatever that entry holds.
        getSupportFragmentManager().popBackStack();
    }
}
