/*
 * Shows the user's tasks in a RecyclerView, with drag to reorder, swipe to delete with undo, mute
 * toggling in the options menu and first-run onboarding dialogs. The list is read from the
 * database in onActivityCreated. It is rebuilt when a sticky TaskList event arrives on EventBus,
 * which is registered in onStart and unregistered in onStop, and is refreshed when a local sync
 * broadcast reports success. Each event also tells the home-screen widget to update. The
 * ItemTouchHelper is rebuilt on every onResume and detached by releaseResources, which runs on
 * pause, stop and destroy. tasksEventEnabled is turned off by a drag or swipe, so an incoming list
 * does not replace the locally edited adapter until onResume turns it back on.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.alrero.unltd.mk.projectmarko.R;
import com.alrero.unltd.mk.projectmarko.activity.CreateTaskActivity;
import com.alrero.unltd.mk.projectmarko.activity.MarkOActivity;
import com.alrero.unltd.mk.projectmarko.activity.TaskActivity;
import com.alrero.unltd.mk.projectmarko.dao.TaskManager;
import com.alrero.unltd.mk.projectmarko.model.Task;
import com.alrero.unltd.mk.projectmarko.model.User;
import com.alrero.unltd.mk.projectmarko.widget.WidgetListProvider;
import com.melnykov.fab.FloatingActionButton;

import de.greenrobot.event.EventBus;
import de.keyboardsurfer.android.widget.crouton.Configuration;
import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment showing the main list of tasks.
 */
public class TaskFragment extends BaseFragment implements OnStartDragListener {

    private final String tag = getClass().getSimpleName();

    DragSwipeCallback dragSwipeCallback;

    /**
     * Created in initTouchHelper during onResume and detached and cleared in releaseResources.
     * onStartDrag calls it directly, so it must be set whenever the adapter can start a drag.
     */
    ItemTouchHelper touchHelper;

    ItemTouchHelper.Callback touchCallback;

    private RecyclerView recyclerView;

    private TaskAdapter adapter;

    private View emptyView;

    private User user;

    private List<Task> tasks;

    private Menu menu;

    /**
     * When non-null, releaseResources and onStop cancel it and then run commitPendingDeletes.
     */
    private CountDownTimer undoTimer;

    /**
     * Tasks that commitPendingDeletes deletes in the database. That method then replaces the list
     * with a new empty one.
     */
    private ArrayList<Task> pendingDeletes = new ArrayList<Task>();

    private FloatingActionButton addTaskButton;

    /**
     * Set true in onCreate and onResume, and false when a drag move or a swipe begins. While it is
     * false, onEventMainThread skips refreshList but still updates the widget.
     */
    private boolean tasksEventEnabled;

    /**
     * The argument bundle is empty; nothing in this class reads arguments.
     */
    public static TaskFragment newInstance() {

        TaskFragment fragment = new TaskFragment();
        Bundle args = new Bundle();

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Handles the two sync broadcasts registered in onCreate. On success it re-evaluates the list,
     * tells the widget to update, and shows a one-second confirmation Crouton with the broadcast's
     * message extra. When the sync reports not-synced, it only shows a one-second alert Crouton.
     */
    private BroadcastReceiver syncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.debug("Task sync receiver");
            if(intent.getAction().equals("com.alrero.unltd.mk.projectmarko.ACTION_TASK_SYNC_SUCCESS")){
                // Passing null keeps the adapter already attached to the RecyclerView and only
                // updates the empty view and the add button. A new adapter is built only if none
                // is attached yet.
                refreshList(null);

                // An explicit broadcast to WidgetListProvider with the standard widget-update
                // action, so the home-screen widget redraws its task list.
                Intent msgIntent = new Intent(getActivity(), WidgetListProvider.class);
                msgIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                getActivity().sendBroadcast(msgIntent);

                // The Crouton needs a live Activity. The receiver outlives the views until
                // onDestroy, so it can fire while the fragment is detached.
                if(getActivity() != null){
                    Configuration.Builder builder = new Configuration.Builder();
                    builder.setDuration(1000);
                    // The Crouton is placed inside the fragment's root view, which therefore has
                    // to be a ViewGroup for the cast to hold.
                    Crouton crouton = Crouton.makeText(getActivity(), intent.getStringExtra("com.alrero.unltd.mk.projectmarkoEXTRA_BRODCAST_MESSAGE"), Style.CONFIRM, (ViewGroup)getView());
                    crouton.setConfiguration(builder.build());
                    crouton.show();
                }
            }
            else if(intent.getAction().equals("com.alrero.unltd.mk.projectmarko.ACTION_TASK_SYNC_NOTSYNCED")){
                if(getActivity() != null){
                    Configuration.Builder builder = new Configuration.Builder();
                    builder.setDuration(1000);
                    Crouton crouton = Crouton.makeText(getActivity(), intent.getStringExtra("com.alrero.unltd.mk.projectmarkoEXTRA_BRODCAST_MESSAGE"), Style.ALERT, (ViewGroup)getView());
                    crouton.setConfiguration(builder.build());
                    crouton.show();
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Mark the fragment as having its own options menu.
        setHasOptionsMenu(true);

        // Create and then immediately register the receiver, using
        // our own custom intent.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.alrero.unltd.mk.projectmarko.ACTION_TASK_SYNC_SUCCESS");
        filter.addAction("com.alrero.unltd.mk.projectmarko.ACTION_TASK_SYNC_NOTSYNCED");
        // Registered with the local broadcast manager here and unregistered in onDestroy, so sync
        // results are received even while the fragment is stopped.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(syncReceiver, filter);

        // No tasks event was posted yet, so load the tasks.
        if (EventBus.getDefault().getStickyEvent(TaskList.class) == null) {
            TaskManager.startGetAllTasks(getActivity());
        }
        // Get user from db.
        user = MarkoDatabaseHelper.getInstance(getActivity()).getUserDao().getCurrentUser();

        if (EventBus.getDefault().getStickyEvent(TaskList.class) == null) {
            TaskManager.startGetAllTasks(getActivity());
        }
        tasksEventEnabled = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_task_recycler_view, container, false /* attachToRoot */);

        // Kept in a field because the swipe callbacks, refreshList and onResume toggle its
        // visibility and fill in its content after inflation.
        emptyView = rootView.findViewById(R.id.emptyView);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Looked up here and not in onCreateView, because getView() only returns the inflated root
        // after onCreateView has returned.
        recyclerView = (RecyclerView) getView().findViewById(R.id.mainTaskRecyclerViewList);

        // The adapter is first filled from the task DAO. refreshList is the only place in this
        // class that attaches an adapter to the RecyclerView.
        tasks = MarkoDatabaseHelper.getInstance(getActivity()).getTaskDao().getTasksByStatus(3);
        // Create the adapter.
        adapter = new TaskAdapter((TaskActivity) getActivity(), tasks, this);

        // Show the empty view when there are no tasks.
        if (adapter.getItemCount() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        }

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Example: a completed count of 2 with the flag still false sets the flag to true. A count
        // of 0 leaves it false. Once the flag is true, the check skips the write.
        Logger.debug("before the empty message check " + AppPreferences.getInstance(getActivity()).getCompletedTasksNum() + " " + AppPreferences.getInstance(getActivity()).isHasEverCompletedTask());
        // Remember that a task has been completed at least once.
        if (AppPreferences.getInstance(getActivity()).getCompletedTasksNum() > 0 && !AppPreferences.getInstance(getActivity()).isHasEverCompletedTask()) {
        AppPreferences.getInstance(getActivity()).setHasEverCompletedTask(true);
        }

        addTaskButton = (FloatingActionButton) getView().findViewById(R.id.addTaskFAB);
        // Lets the button hide and reappear as the list scrolls.
        addTaskButton.attachToRecyclerView(recyclerView);
        addTaskButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                openCreateTask();
            }
        });
    }
        /**
         * Builds a new callback and helper on each call and attaches them to the RecyclerView. It
         * is called from onResume, after onPause has detached the previous helper through
         * releaseResources, so only one helper listens at a time.
         */
        private void initTouchHelper () {

            touchCallback = new ItemTouchHelper.Callback() {
                @Override
                public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
                    // Tells holders that implement ItemTouchViewHolder that a drag or swipe has
                    // started, so they can change their look. Other holders are ignored.
                    if (actionState != ItemTouchHelper.ACTION_STATE_IDLE && viewHolder instanceof ItemTouchViewHolder) {

                        ((ItemTouchViewHolder) viewHolder).onItemSelected();
                    }
                    super.onSelectedChanged(viewHolder, actionState);
                }

                @Override
                public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder){
                    // Runs when the drag or swipe ends, so the holder can undo what onItemSelected
                    // changed.
                    super.clearView(recyclerView, viewHolder);
                    if (viewHolder instanceof ItemTouchViewHolder) {
                        ((ItemTouchViewHolder) viewHolder).onItemClear();
                    }
                }

                //defines the enabled move directions in each state (idle, swiping, dragging).

                @Override
                public boolean isLongPressDragEnabled() {
                    return true;
                }

                @Override
                public boolean isItemViewSwipeEnabled() {
                    return true;
                }

                @Override
                public int getMovementFlags(RecyclerView recyclerView,
                                            RecyclerView.ViewHolder viewHolder) {
                    // Items can be dragged only up or down, and swiped only toward the end edge.
                    // The 0 in the swipe flags adds nothing.
                    final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
                    final int swipeFlag = 0 | ItemTouchHelper.END;
                    return makeMovementFlags(dragFlags, swipeFlag);
                }

                // Called when the user drags an item over another one.
                @Override
                public boolean onMove(RecyclerView recyclerView,
                                      RecyclerView.ViewHolder source,
                                      RecyclerView.ViewHolder target) {
                    // Turned off before the type check, so even a rejected move stops TaskList
                    // events from rebuilding the adapter until the next onResume.
                    tasksEventEnabled = false;
                    // Items of different view types never swap; returning false leaves both where
                    // they are.
                    if(source.getItemViewType() != target.getItemViewType()) {
                        return false;
                    }
                    // The adapter reorders its own list. This callback does not write the new
                    // order anywhere.
                    adapter.onItemMove(source.getAdapterPosition(),target.getAdapterPosition());

                    return true;
                }

                // Called when the user swipes an item away.
                @Override
                public void onSwiped(RecyclerView.ViewHolder viewHolder,
                                     int swipeDir) {

                    // The task and its position are read before onItemDismiss, because the undo
                    // path reinserts this same task at this same position.
                    final Task task = adapter.getTask(viewHolder.getLayoutPosition());
                    final int position = viewHolder.getLayoutPosition();
                    // The row is removed from the adapter at once, while the database delete waits
                    // until the snackbar leaves the screen.
                    adapter.onItemDismiss(viewHolder.getAdapterPosition());

                    // Marks the swiped task for deletion. Tapping Undo clears this flag, which
                    // is this swipe's own, so a later swipe does not set it again.
                    final boolean[] undoPending = {true};
                    tasksEventEnabled = false;
                    // If the last row was just swiped away, show the empty view now rather than
                    // after the snackbar ends.
                    if (adapter.getItemCount() == 0) {
                        emptyView.setVisibility(View.VISIBLE);
                    }

                    Snackbar snackbar = Snackbar
                            .make(getView(), R.string.task_deleted, Snackbar.LENGTH_LONG);
                    snackbar.setAction(R.string.snackbar_action_undo, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Undo only flips the flag. The task is put back by the detach handler
                            // below, not here.
                            undoPending[0] = false;
                        }
                    });
                    // Acting on detach covers every way the snackbar leaves the screen, whether it
                    // times out or Undo is tapped.
                    snackbar.getView().addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                        @Override
                        public void onViewAttachedToWindow(View v) {

                        }

                        @Override
                        public void onViewDetachedFromWindow(View v) {
                            // Runs 500 ms after the snackbar detaches, on the thread whose Looper
                            // this Handler was created on.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {

                                    // Example: the task at position 2 is swiped. With no Undo, its
                                    // id is deleted through TaskManager. With Undo, insertTask
                                    // puts the same Task object back at position 2.
                                    if(undoPending[0]) {
                                        TaskManager.deleteTask(getActivity(), task.getId());
                                    }
                                    else {
                                        adapter.insertTask(task, position);
                                    }

                                    // Hides the empty view once the list has at least one row
                                    // again, for example after an undo on a list that had just
                                    // become empty.
                                    if(adapter.getItemCount()>=1) {
                                        emptyView.setVisibility(View.GONE);
                                    }
                                }
                            }, 500);

                        }
                    });
                    snackbar.show();
                    Logger.debug("undo tasks.size = " + adapter.getItemCount());

                }
            };

            // Attaching the helper installs its touch listener and item decoration on the
            // RecyclerView.
            touchHelper = new ItemTouchHelper(touchCallback);
            touchHelper.attachToRecyclerView(recyclerView);
        }

    @Override
    public void onResume() {
        super.onResume();
        // Recreated here because onPause detached and cleared the previous helper.
        initTouchHelper();

        Logger.debug("TaskFragment onResume");

        Logger.debug("in onCreateView user.createdTasks = " + user.getCreatedTasks().size());

        // Index 0 records this fragment as the active one. The toolbar title step below casts the
        // host to MarkOActivity, so the fragment must be hosted by one.
        AppPreferences.getInstance(getActivity()).setActiveFragment(0);
        refreshActionBar();
        ((MarkOActivity) getActivity()).getToolbar().setTitle(getString(R.string.tasks_fragment_title));

        tasksEventEnabled = true;

        // Is this the user's first time opening the app, and we don't have any tasks to show?
        if(AppPreferences.getInstance(getActivity()).isFirstLogin() && adapter.getItemCount() == 0) {
            // A borderless, untitled dialog that cannot be cancelled, so it closes only through
            // its button.
            final Dialog dialog = new Dialog(getActivity());
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.setCancelable(false);
            dialog.setContentView(R.layout.dialog_welcome);

            final View dismissButton = dialog.findViewById(R.id.dialogPositiveButton);
            dismissButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    analytics.track("Welcome dialog dismiss", null);
                    dialog.dismiss();
                }
            });

            // Shown after 1500 ms, and only if the Activity is still attached and not finishing by
            // then.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() != null && !getActivity().isFinishing())
                    {
                        dialog.show();
                    }
                }
            }, 1500);

            // We can turn off the flag here:
            AppPreferences.getInstance(getActivity()).setFirstLogin(false);
            // Makes openCreateTask use startActivityForResult, so onActivityResult can show the
            // first-task success dialog.
            AppPreferences.getInstance(getActivity()).setCreateFirstTask(true);
            // Show the create task help dialogs for the first task:
            AppPreferences.getInstance(getActivity()).setShowCreateTaskScreenDialog(true);
            AppPreferences.getInstance(getActivity()).setShowCreateTaskDescriptionDialog(true);
            AppPreferences.getInstance(getActivity()).setShowCreateTaskLocationDialog(true);
            AppPreferences.getInstance(getActivity()).setShowCreateTaskTimeDialog(true);
            AppPreferences.getInstance(getActivity()).setShowCreateTaskShareDialog(true);
        }// Has a task ever been completed?
        else if(AppPreferences.getInstance(getActivity()).isHasEverCompletedTask()) {
            // Switches the empty view's logo and message to the no-tasks-left content and shows a
            // button that opens task creation.
            ImageView emptyViewImage = (ImageView) emptyView.findViewById(R.id.emptyScreenLogo);
            emptyViewImage.setImageResource(R.drawable.logo_message);

            TextView emptyMessage = (TextView) emptyView.findViewById(R.id.emptyScreenMessage);
            emptyMessage.setText(R.string.no_tasks_left_message);
            emptyMessage.setVisibility(View.VISIBLE);

            Button actionButton = (Button) emptyView.findViewById(R.id.emptyScreenActionButton);
            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openCreateTask();
                }
            });

            actionButton.setText(R.string.no_tasks_create_new_button_text);
            actionButton.setVisibility(View.VISIBLE);
        }
        else {
            emptyView.setVisibility(View.GONE);
        }

        // Visibility is finally decided here by the item count alone, overriding what the branches
        // above set. Those branches effectively choose only the empty view's content.
        if (adapter.getItemCount() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        }
        else {
            emptyView.setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds and attaches the adapter when a new list is given, or when no adapter exists or is
     * attached. A null list otherwise keeps the current rows. Example: an event carrying 5 tasks
     * gives a new adapter with 5 rows, hides the empty view and shows the add button.
     */
    private void refreshList(List<Task> response) {
        Logger.debug("drag in refreshlist");
        if((response != null) || (recyclerView.getAdapter() == null) || (adapter == null)) {
            adapter = new TaskAdapter((TaskActivity) getActivity(), response, this);
            recyclerView.setAdapter(adapter);
        }

        // The add button is shown in both branches. Only the empty view's visibility depends on
        // the count.
        if (adapter.getItemCount()>0) {
            emptyView.setVisibility(View.GONE);
            addTaskButton.show();
        }
        else if (adapter.getItemCount() == 0) {
            addTaskButton.show();
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the registration in onCreate.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(syncReceiver);
        releaseResources();
    }

    @Override
    public String getTitle() {
        return getString(R.string.tasks_fragment_title);
    }

    @Override
    public void onStop() {

        super.onStop();
        Logger.debug("drag in onStop");
        releaseResources();

        if(undoTimer != null) {
            undoTimer.cancel();
            commitPendingDeletes();
        }

        // Matches registerSticky in onStart.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Does nothing while detached, leaving the pending list as it is for a later call. Otherwise
     * it deletes each pending task by id, drops the timer and starts a new empty list.
     */
    private synchronized void commitPendingDeletes() {
        if(getActivity() != null) {
            for (Task item : pendingDeletes) {
                TaskManager.deleteTask(getActivity(), item.getId());
            }
            undoTimer = null;
            pendingDeletes = new ArrayList<Task>();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        releaseResources();
    }

    /**
     * Each step first checks for null, so running it from onPause, onStop and onDestroy in turn
     * does no repeated work.
     */
    private void releaseResources() {

        if (dragSwipeCallback != null) {
            dragSwipeCallback = null;
        }
        if (touchCallback != null) {
            touchCallback = null;
        }
        if (touchHelper != null) {
            // Passing null removes the helper's listeners and decoration from the RecyclerView
            // before the reference is dropped.
            touchHelper.attachToRecyclerView(null);
            touchHelper = null;
        }
        if(undoTimer != null) {
            undoTimer.cancel();
            commitPendingDeletes();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Logger.debug("toolbar onCreateOptionsMenu");

        inflater.inflate(R.menu.tasks_fragment, menu);
        // Kept for refreshActionBar, which toggles the two mute items through this menu.
        this.menu = menu;
        refreshActionBar();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Muting saves the preference and shows a one-second alert Crouton. Unmuting below does
        // the same with a confirmation style.
        if (item.getItemId() == R.id.menuMuteButton) {
            analytics.track("Muted", null);
            AppPreferences.getInstance(getActivity()).setMuted(true);
            Configuration.Builder builder = new Configuration.Builder();
            builder.setDuration(1000);
            Crouton crouton = Crouton.makeText(getActivity(), getString(R.string.notifications_muted), Style.ALERT, (ViewGroup) getView());
            crouton.setConfiguration(builder.build());
            crouton.show();
        }

        if (item.getItemId() == R.id.menuUnmuteButton) {
            analytics.track("Unmuted", null);
            AppPreferences.getInstance(getActivity()).setMuted(false);
            Configuration.Builder builder = new Configuration.Builder();
            builder.setDuration(1000);
            Crouton crouton = Crouton.makeText(getActivity(), getString(R.string.notifications_unmuted), Style.CONFIRM, (ViewGroup)getView());
            crouton.setConfiguration(builder.build());
            crouton.show();
        }

        // Runs for every selected item, so the mute and unmute items swap visibility right after
        // either is tapped.
        refreshActionBar();
        return super.onOptionsItemSelected(item);
    }

    public Menu getMenu() {
        return menu;
    }

    /**
     * Shows the mute or the unmute menu item, depending on the current setting.
     */
    public void refreshActionBar() {
        // If this runs before onCreateOptionsMenu has stored the menu, getMenu() returns null. The
        // resulting exception is caught and printed, and visibility is set later when the menu is
        // created.
        try {
            Logger.debug("in refreshActionBar");
            boolean isMuted = AppPreferences.getInstance(getActivity()).isMuted();
            Logger.debug("in refreshActionBar muted = " + isMuted);
            // Exactly one of the two items is visible. When muted, only unmute shows; when
            // unmuted, only mute shows.
            getMenu().findItem(R.id.menuMuteButton).setVisible(!isMuted);
            getMenu().findItem(R.id.menuUnmuteButton).setVisible(isMuted);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        // Called by the adapter through OnStartDragListener to start a drag on a row without a
        // long press.
        touchHelper.startDrag(viewHolder);

    }

    @Override
    public void onStart() {
        super.onStart();
        // Mirrors the unregistration in onStop. Sticky, so the tasks already posted are shown.
        EventBus.getDefault().registerSticky(this);
    }

    /**
     * EventBus calls this on the main thread for each TaskList post, and once on registration for
     * the sticky one. The list is replaced only while tasksEventEnabled is true, but the widget is
     * updated on every event.
     */
    public void onEventMainThread(TaskList tasksChangedEvent) {
        Logger.debug("event catching TasksChangedEvent");
        if(tasksEventEnabled) {
            refreshList(tasksChangedEvent.getTasks());
        }

        // Both the update broadcast and notifyAppWidgetViewDataChanged are used. The second makes
        // every instance of the widget reload the data of its list view.
        Intent msgIntent = new Intent(getActivity(), WidgetListProvider.class);
        msgIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        getActivity().sendBroadcast(msgIntent);

        AppWidgetManager mgr = AppWidgetManager.getInstance(getActivity());
        mgr.notifyAppWidgetViewDataChanged(
                mgr.getAppWidgetIds(new ComponentName(getActivity(),
                        WidgetListProvider.class)), R.id.listViewWidget);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.debug("in onActivity result");

        super.onActivityResult(requestCode, resultCode, data);
        Logger.debug("in onActivity result after super");
        // Request code 1 is the one openCreateTask uses when the first task is being created.
        if (requestCode == 1) {
            // Did the user create a task?
            if (resultCode == Activity.RESULT_OK) {
                // The result's text extra becomes the body of the success dialog.
                String serverData = data.getStringExtra("CREATE_FIRST_TASK_RESULT");

                showMessageDialog(getString(R.string.dialog_successful_first_task_title_message), serverData, getString(R.string.dialog_successful_first_task_button_message), null, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        analytics.track("Create First Task, task created dialog closed", null);
                        AppPreferences.getInstance(getActivity()).setCreateFirstTask(false);
                    }
                }, null);
                // After a first task is created, the empty screen shows the no-tasks-left content
                // on later resumes.
                AppPreferences.getInstance(getActivity()).setHasEverCompletedTask(true);
            }
        }
    }

    /**
     * A null button label hides that button. A non-null label needs a non-null listener, because
     * the click calls the listener directly and then dismisses the dialog.
     */
    private void showMessageDialog(String title, String message, String positiveAction, String negativeAction, final View.OnClickListener positiveActionListener, final View.OnClickListener negativeActionListener) {

        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog_general_purpose);

        TextView dialogTitle = (TextView) dialog.findViewById(R.id.dialogTitle);
        dialogTitle.setText(title);

        TextView dialogMessage = (TextView) dialog.findViewById(R.id.dialogDescription);
        dialogMessage.setText(message);

        TextView positiveActionText = (TextView) dialog.findViewById(R.id.dialogPositiveButton);
        if(positiveAction != null) {
            positiveActionText.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    positiveActionListener.onClick(v);
                    dialog.dismiss();
                }
            });
            positiveActionText.setText(positiveAction);
        }
        else {
            positiveActionText.setVisibility(View.GONE);
        }

        TextView negativeActionText = (TextView) dialog.findViewById(R.id.dialogNegativeButton);
        if(negativeAction != null) {
            negativeActionText.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    negativeActionListener.onClick(v);
                    dialog.dismiss();
                }
            });
            negativeActionText.setText(negativeAction);
        }
        else {
            negativeActionText.setVisibility(View.GONE);
        }

        // Shown after 500 ms, and only if the Activity is still attached and not finishing by
        // then.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null && !getActivity().isFinishing())
                {
                    dialog.show();
                }
            }
        }, 500);
    }

    public void openCreateTask() {

        // When creating the first task, wait for the result to show the success dialog.
        Intent intent = new Intent(getActivity(), CreateTaskActivity.class);
        if(AppPreferences.getInstance(getActivity()).isCreateFirstTask()){
            Logger.debug("We are calling start activity for result");
            // Request code 1 routes the result to the first-task branch in onActivityResult.
            startActivityForResult(intent, 1);
        }
        else {
            startActivity(intent);
        }
    }
}
