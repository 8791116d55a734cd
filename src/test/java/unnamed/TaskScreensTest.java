/*
 * Drives the app's task screens under Robolectric the way a user would, checking what ends up in
 * the task database and on screen. Each test stores tasks through the TaskDao, opens a screen with
 * TestSupport.taskScreen or Robolectric.buildActivity, clicks views or menu items, and then reads
 * rows, texts or stored tasks. Clicks usually start TaskManager intent services rather than
 * writing at once, so runStartedServices must run before the database or the list shows the
 * change. setUp stores an offline user first, so every task made here is created by that user and
 * the app is set to skip backend sync. Lists and dialogs only update once the main looper is
 * idled.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static unnamed.TestSupport.runStartedServices;
import static unnamed.TestSupport.taskScreen;
import static unnamed.TestSupport.text;

import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.drawable.InsetDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.alrero.unltd.mk.projectmarko.R;
import com.alrero.unltd.mk.projectmarko.activity.CreateTaskActivity;
import com.alrero.unltd.mk.projectmarko.activity.TaskActivity;
import com.alrero.unltd.mk.projectmarko.activity.TaskDetailsActivity;
import com.alrero.unltd.mk.projectmarko.activity.TasksSummaryActivity;
import com.alrero.unltd.mk.projectmarko.model.LocationInfo;
import com.alrero.unltd.mk.projectmarko.model.Place;
import com.alrero.unltd.mk.projectmarko.model.PlaceGeometry;
import com.alrero.unltd.mk.projectmarko.model.PlaceLocation;
import com.alrero.unltd.mk.projectmarko.model.PlaceType;
import com.alrero.unltd.mk.projectmarko.model.Task;
import com.alrero.unltd.mk.projectmarko.model.User;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.google.gson.typeadapters.RuntimeTypeAdapterFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * The main screen's jobs, each from the screen a user would use.
 */
@RunWith(RobolectricTestRunner.class)
public class TaskScreensTest {
    /**
     * The test application, shared by the DAOs, services and notification checks below.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private TaskDao dao;
    private User me;

    /**
     * Runs before each test so the offline user is the current user before any screen opens and
     * before tasks are stored with its id.
     */
    @Before
    public void setUp() throws Exception {
        me = TestSupport.offlineUser();
        dao = MarkoDatabaseHelper.getInstance(app).getTaskDao();
    }

    /**
     * Saves a task with the given status and list position, created by the offline user; the
     * returned task's id is what later getTaskById lookups use.
     */
    private Task stored(String text, int status, int placeInList) {
        Task task = new Task(text, 0, status, 200);
        task.setPlaceInList(placeInList);
        task.setCreatedBy(me.getGlobalId());
        dao.addOrUpdateTask(task);
        return task;
    }

    /**
     * Texts of the main list's bound rows, in on-screen order.
     */
    private static List<String> rows(Activity activity) {
        return TestSupport.rows(activity, R.id.mainTaskRecyclerViewList, R.id.taskText);
    }

    /**
     * Only the status 1 and 2 tasks are listed, ordered by placeInList: bills (0) comes before
     * bread (2), and the status 4 task at position 1 is left out.
     */
    @Test
    public void listShowsOpenAndReservedTasksInTheirOrderAndRefreshes() {
        stored("Buy bread", 1, 2);
        Task bills = stored("Pay bills", 2, 0);
        stored("Old errand", 4, 1);
        // The calendar flag is set after the first save, so the second addOrUpdateTask must update
        // the existing row rather than add one.
        bills.setGoogleCalendarEvent(1);
        dao.addOrUpdateTask(bills);
        TaskActivity activity = taskScreen(new Intent());
        assertEquals(Arrays.asList("Pay bills", "Buy bread"), rows(activity));
        // the calendar task's row, rebound to a task that is no calendar event, hides the calendar icon
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.mainTaskRecyclerViewList);
        // Adapter position 0 is the bills task, the only calendar event, so its icon starts
        // visible.
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(0);
        assertEquals(View.VISIBLE, row.itemView.findViewById(R.id.taskCalendarIcon).getVisibility());
        // Binding position 1 (bread) into the same holder checks that binding resets the icon
        // rather than keeping the recycled state.
        list.getAdapter().bindViewHolder(row, 1);
        assertEquals(View.GONE, row.itemView.findViewById(R.id.taskCalendarIcon).getVisibility());

        // This only starts a TaskManager service; the row disappears only after that service runs
        // and the looper is idled.
        com.alrero.unltd.mk.projectmarko.dao.TaskManager.startCompleteTask(activity, bills.getId());
        runStartedServices();
        assertEquals(Arrays.asList("Buy bread"), rows(activity));
    }

    /**
     * Goes from the floating add button to CreateTaskActivity, picks a kind of place from the
     * suggestions and sets a date and time before saving.
     */
    @Test
    public void createTaskWithTextKindOfPlaceAndTime() throws Exception {
        TaskActivity list = taskScreen(new Intent());
        list.findViewById(R.id.addTaskFAB).performClick();
        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals(CreateTaskActivity.class.getName(), next.getComponent().getClassName());
        // The started intent is replayed into a new activity, since Robolectric does not launch it
        // by itself.
        CreateTaskActivity create = Robolectric.buildActivity(CreateTaskActivity.class, next).setup().get();

        ((TextView) create.findViewById(R.id.createTaskText)).setText("Withdraw cash");
        AutoCompleteTextView location = (AutoCompleteTextView) create.findViewById(R.id.createTaskLocation);
        // Typing "cash" offers the kind of place shown as "cash machine"; the stored value read
        // below is "atm".
        pickFirstSuggestion(location, "cash");
        assertEquals("cash machine", location.getText().toString());

        create.findViewById(R.id.createTaskDateButton).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The month argument is zero-based, so 0 shows up as month 01 in the stored date string.
        date.updateDate(2030, 0, 15);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        create.findViewById(R.id.createTaskTimeButton).performClick();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(18, 30);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        create.findViewById(R.id.createTaskSaveButton).performClick();
        // Saving finishes the screen; the task itself is written by the service run on the next
        // line.
        assertTrue(create.isFinishing());
        runStartedServices();

        // The new task is found by the status 3 query.
        Task saved = dao.getTasksByStatus(3).get(0);
        assertEquals("Withdraw cash", saved.getText());
        assertEquals("atm", saved.getPlaceType().getValue());
        assertEquals("2030-01-15", saved.getDateReminder());
        assertEquals("18:30:00", saved.getTimeReminder());
        // The list opened before the save shows the new task once the services ran, so it
        // refreshes without being reopened.
        assertEquals(Arrays.asList("Withdraw cash"), rows(list));
    }

    /**
     * Same flow as above, but picking a named place rather than a kind of place.
     */
    @Test
    public void createTaskForAPlacePickedFromThePlacesSuggestions() throws Exception {
        // the places suggestions come once the location client is connected, as MainService connects it
        LocationClient.init(app, new GoogleApiClient.ConnectionCallbacks() {
            public void onConnected(Bundle bundle) {
            }

            public void onConnectionSuspended(int cause) {
            }
        }, null);
        // Lets the connection work queued by init run before the create screen asks for
        // suggestions.
        shadowOf(Looper.getMainLooper()).idle();
        CreateTaskActivity create = Robolectric.buildActivity(CreateTaskActivity.class).setup().get();
        ((TextView) create.findViewById(R.id.createTaskText)).setText("Buy bread");
        AutoCompleteTextView location = (AutoCompleteTextView) create.findViewById(R.id.createTaskLocation);
        // The first suggestion for this prefix is the place whose name and place id are checked
        // after saving.
        pickFirstSuggestion(location, "Square Bak");
        create.findViewById(R.id.createTaskSaveButton).performClick();
        runStartedServices();

        Task saved = dao.getTasksByStatus(3).get(0);
        assertEquals("Square Bakery", saved.getPlace().getName());
        assertEquals("skp-bake-01", saved.getPlace().getPlaceId());
    }

    /**
     * Follows a task from the list row into details, then edit, reserve and complete, each change
     * passing through the services.
     */
    @Test
    public void detailsOpenFromTheListThenEditReserveAndComplete() {
        Task task = new Task("Pay bills", 0, 1, 200);
        task.setUsersOnTask(new ArrayList<>(Arrays.asList(me, new User("Ivo", "Kos", "+38970000002", "ivo@example.com", 9))));
        // The second user is stored in the user table as well, since the task only refers to users
        // on it.
        MarkoDatabaseHelper.getInstance(app).getUserDao().saveUser(task.getUsersOnTask().get(1));
        dao.addOrUpdateTask(task);
        TaskActivity list = taskScreen(new Intent());
        ((RecyclerView) list.findViewById(R.id.mainTaskRecyclerViewList)).getChildAt(0).performClick();
        Intent open = shadowOf(list).getNextStartedActivity();
        assertEquals(TaskDetailsActivity.class.getName(), open.getComponent().getClassName());
        ActivityController<TaskDetailsActivity> details = Robolectric.buildActivity(TaskDetailsActivity.class, open).setup();
        assertEquals("Pay bills", text(details.get(), R.id.taskDescTv));

        // The edit menu item starts CreateTaskActivity filled from the task; after saving and
        // running services the still-open details screen shows the new text.
        shadowOf(details.get()).clickMenuItem(R.id.menu_edit_task);
        Intent edit = shadowOf(details.get()).getNextStartedActivity();
        CreateTaskActivity create = Robolectric.buildActivity(CreateTaskActivity.class, edit).setup().get();
        assertEquals("Pay bills", text(create, R.id.createTaskText));
        ((TextView) create.findViewById(R.id.createTaskText)).setText("Pay all bills");
        create.findViewById(R.id.createTaskSaveButton).performClick();
        runStartedServices();
        assertEquals("Pay all bills", text(details.get(), R.id.taskDescTv));

        details.get().findViewById(R.id.reserveBtnContainer).performClick();
        // The reserve click is only sent when the screen is left, so the screen is paused and
        // stopped before the services run.
        details.pause().stop();
        runStartedServices();
        assertEquals(2, dao.getTaskById(task.getId()).getStatus());
        assertEquals(me.getGlobalId(), dao.getTaskById(task.getId()).getReservedBy());

        // The screen is brought back so the complete button can be clicked on the same instance.
        details.restart().resume();
        details.get().findViewById(R.id.complBtnContainer).performClick();
        details.pause().stop();
        runStartedServices();
        assertEquals(4, dao.getTaskById(task.getId()).getStatus());
        // The completed task no longer shows in the list opened at the start.
        assertEquals(Arrays.asList(), rows(list));
    }

    /**
     * Covers three cases on leaving details: a task reserved by another user, one reserved by the
     * current user, and completing.
     */
    @Test
    public void leavingTheDetailsSendsWhatTheUserDidThere() {
        User ivo = new User("Ivo", "Kos", "+38970000002", "ivo@example.com", 9);
        MarkoDatabaseHelper.getInstance(app).getUserDao().saveUser(ivo);
        // Reserved by the second user, with that user on the task.
        Task ivos = reserved("Paint the fence", ivo, ivo);
        Task mine = reserved("Pay bills", me, ivo);
        Task done = reserved("Post the letter", me, ivo);

        // reserved by another user: nothing is sent, also when the screen is recreated
        ActivityController<TaskDetailsActivity> details = details(ivos);
        details.recreate();
        assertEquals("Paint the fence", text(details.get(), R.id.taskDescTv));
        details.pause().stop();
        // No service was queued at all, after recreate or on stop, and the reservation stays
        // unchanged.
        assertEquals(null, shadowOf(app).getNextStartedService());
        assertEquals(ivo.getGlobalId(), dao.getTaskById(ivos.getId()).getReservedBy());

        // unreserved
        details = details(mine);
        // Clicking reserve on a task the current user holds releases it: status goes back to 1 and
        // reservedBy to 0.
        details.get().findViewById(R.id.reserveBtnContainer).performClick();
        details.pause().stop();
        runStartedServices();
        assertEquals(1, dao.getTaskById(mine.getId()).getStatus());
        assertEquals(0, dao.getTaskById(mine.getId()).getReservedBy());

        // completed: no reserve follows
        details = details(done);
        details.get().findViewById(R.id.complBtnContainer).performClick();
        details.pause().stop();
        // The service queue is read without running it: exactly one intent, the complete action,
        // and no reserve change after it.
        assertEquals("ACTION_COMPLETE_TASK", shadowOf(app).getNextStartedService().getAction());
        assertEquals(null, shadowOf(app).getNextStartedService());
    }

    /**
     * Stores a status 2 task at position 0, reserved by one user and shared between the offline
     * user and another.
     */
    private Task reserved(String text, User by, User with) {
        Task task = stored(text, 2, 0);
        task.setReservedBy(by.getGlobalId());
        task.setUsersOnTask(new ArrayList<>(Arrays.asList(me, with)));
        dao.addOrUpdateTask(task);
        return task;
    }

    /**
     * Opens details for a task by its TASK_DETAIL_ID extra and runs whatever services opening
     * started, so later queue checks only see what the test's own clicks start.
     */
    private ActivityController<TaskDetailsActivity> details(Task task) {
        ActivityController<TaskDetailsActivity> details = Robolectric.buildActivity(TaskDetailsActivity.class,
                new Intent(app, TaskDetailsActivity.class).putExtra("TASK_DETAIL_ID", task.getId())).setup();
        runStartedServices();
        return details;
    }

    /**
     * With no user location the details map centres on the task's place.
     */
    @Test
    public void detailsMapWithoutTheUsersLocationShowsThePlace() {
        // Initialises the location updater without a location source, so no user position is
        // known.
        LocationUpdater.init(null, app, null);
        // The first English place type is used as the kind of place in both tests that need one.
        PlaceType atm = MarkoDatabaseHelper.getInstance(app).getPlaceTypeDao().getAllPlaceTypes("en").get(0);
        Place bank = new Place(0, "Bank", new PlaceGeometry(new PlaceLocation(41.99, 21.43)), null, null, 0, "bank-1", 0, 0, 0, 100);
        bank.setPlaceTypes(new ArrayList<>(Arrays.asList(atm)));
        MarkoDatabaseHelper.getInstance(app).getPlaceDao().save(bank);
        // the place's type: no place is near an unknown location
        Task cash = new Task("Withdraw cash", 0, 1, 200);
        cash.setPlaceType(atm);
        dao.addOrUpdateTask(cash);
        // Opening details for the kind-of-place task must get through setup without a user
        // location.
        details(cash);
        Task deposit = new Task("Deposit the cheque", 0, 1, 200);
        deposit.setPlace(bank);
        dao.addOrUpdateTask(deposit);

        // This task has a concrete place, so its map has a position to show.
        TaskDetailsActivity details = details(deposit).get();
        Fragment fragment = details.getSupportFragmentManager().findFragmentById(R.id.container);
        GoogleMap map = ((SupportMapFragment) fragment.getChildFragmentManager().findFragmentById(R.id.taskDetailsMap)).getMap();
        // The camera target equals the place's stored coordinates.
        assertEquals(new LatLng(41.99, 21.43), map.getCameraPosition().target);
    }

    /**
     * Four tasks at positions 0 to 3 are swiped and dragged through the fragment's touch callback
     * directly.
     */
    @Test
    public void swipeDeletesUnlessUndoneAndDragOrderIsStored() {
        Task first = stored("First", 1, 0);
        Task second = stored("Second", 1, 1);
        Task third = stored("Third", 1, 2);
        stored("Fourth", 1, 3);
        TaskActivity activity = taskScreen(new Intent());
        TaskFragment fragment = (TaskFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.mainTaskRecyclerViewList);

        // Swiping row 0 (First) shows an undo snackbar; advancing five seconds lets it time out so
        // the delete goes ahead and its service runs.
        fragment.touchCallback.onSwiped(list.findViewHolderForAdapterPosition(0), ItemTouchHelper.END);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        runStartedServices();
        assertEquals(null, dao.getTaskById(first.getId()));
        assertEquals(Arrays.asList("Second", "Third", "Fourth"), rows(activity));

        // Undo on one swipe, then at once another swipe: only the second task goes
        fragment.touchCallback.onSwiped(list.findViewHolderForAdapterPosition(0), ItemTouchHelper.END);
        shadowOf(Looper.getMainLooper()).idle();
        // Clicks the snackbar's undo action before the second swipe below.
        activity.findViewById(android.support.design.R.id.snackbar_action).performClick();
        fragment.touchCallback.onSwiped(list.findViewHolderForAdapterPosition(0), ItemTouchHelper.END);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        runStartedServices();
        // The undone task is still stored and only Third is deleted, leaving two rows.
        assertEquals("Second", dao.getTaskById(second.getId()).getText());
        assertEquals(null, dao.getTaskById(third.getId()));
        assertEquals(Arrays.asList("Second", "Fourth"), rows(activity));

        // Moving row 0 (Second) onto row 1 (Fourth) swaps them; clearView ends the drag.
        fragment.touchCallback.onMove(list, list.findViewHolderForAdapterPosition(0), list.findViewHolderForAdapterPosition(1));
        fragment.touchCallback.clearView(list, list.findViewHolderForAdapterPosition(1));
        // The new order is read back without running services, so ending the drag writes it at
        // once.
        assertEquals("Fourth", dao.getTasksByStatus(3).get(0).getText());
        assertEquals("Second", dao.getTasksByStatus(3).get(1).getText());
    }

    /**
     * The list menu's mute and unmute items swap visibility, and a reminder posted while muted
     * shows no notification.
     */
    @Test
    public void remindersAreMutedAndUnmutedFromTheListMenu() {
        TaskActivity activity = taskScreen(new Intent());
        TaskFragment fragment = (TaskFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        shadowOf(activity).clickMenuItem(R.id.menuMuteButton);
        assertTrue(fragment.getMenu().findItem(R.id.menuUnmuteButton).isVisible());
        assertFalse(fragment.getMenu().findItem(R.id.menuMuteButton).isVisible());
        NotificationHelper.getInstance().showReminderNotification(app, "Hi", "Pay bills", 1, false, true, false, 0);
        // Nothing is posted while muted.
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());

        shadowOf(activity).clickMenuItem(R.id.menuUnmuteButton);
        assertTrue(fragment.getMenu().findItem(R.id.menuMuteButton).isVisible());
        NotificationHelper.getInstance().showReminderNotification(app, "Hi", "Pay bills", 1, false, true, false, 0);
        // After unmuting the same call posts exactly one notification.
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
    }

    /**
     * TasksSummaryActivity gets its data only from JSON extras: one card per kind of place with
     * its tasks, plus a card for the due tasks in the database.
     */
    @Test
    public void geoSummaryListsTheDueTasksOfAKindOfPlaceAndOpensOne() {
        PlaceType atm = MarkoDatabaseHelper.getInstance(app).getPlaceTypeDao().getAllPlaceTypes("en").get(0);
        // This task is only passed in the extra and never stored.
        Task cash = new Task("Withdraw cash", 0, 1, 200);
        cash.setPlaceType(atm);
        Task due = stored("Call mum", 1, 0);
        // Due today at midnight, so it already counts as overdue when the screen opens.
        due.setDateReminder(new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
        due.setTimeReminder("00:00:00");
        dao.addOrUpdateTask(due);
        HashMap<String, ArrayList<Task>> tasksByPlace = new HashMap<>();
        tasksByPlace.put(atm.getLocInfoId(), new ArrayList<>(Arrays.asList(cash)));
        ArrayList<LocationInfo> places = new ArrayList<LocationInfo>(Arrays.asList(atm));
        // The runtime type adapter writes a "kind" field naming PlaceType or Place, so the list of
        // LocationInfo keeps each entry's subtype.
        Gson gson = new GsonBuilder().registerTypeAdapterFactory(RuntimeTypeAdapterFactory.of(LocationInfo.class, "kind")
                .registerSubtype(PlaceType.class, "PlaceType").registerSubtype(Place.class, "Place")).create();
        // Tasks are keyed by the place type's location info id, matching the entry in the second
        // extra.
        Intent intent = new Intent(app, TasksSummaryActivity.class)
                .putExtra("com.alrero.unltd.mk.projectmarkoEXTRA_TS_LOC_INFOS_TASKS", gson.toJson(tasksByPlace, new TypeToken<HashMap<String, ArrayList<Task>>>(){}.getType()))
                .putExtra("com.alrero.unltd.mk.projectmarkoEXTRA_TS_LOC_INFOS", gson.toJson(places, new TypeToken<ArrayList<LocationInfo>>(){}.getType()));

        TasksSummaryActivity summary = Robolectric.buildActivity(TasksSummaryActivity.class, intent).setup().get();
        RecyclerView cards = (RecyclerView) summary.findViewById(R.id.tasksSuggestedPlacesRecyclerView);
        assertEquals("cash machine", ((TextView) cards.getChildAt(0).findViewById(R.id.tasksSummaryCardTitle)).getText().toString());
        assertEquals("Withdraw cash", ((TextView) cards.getChildAt(0).findViewById(R.id.tasksSummaryItemTitle)).getText().toString());
        // The second card lists the stored due task and labels it "Overdue".
        assertEquals("Due tasks", ((TextView) cards.getChildAt(1).findViewById(R.id.tasksSummaryCardTitle)).getText().toString());
        assertEquals("Overdue", ((TextView) cards.getChildAt(1).findViewById(R.id.tasksSummaryItemCreated)).getText().toString());

        ((ViewGroup) cards.getChildAt(0).findViewById(R.id.tasksSummaryTasksContainer)).getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Withdraw cash", text(summary, R.id.taskDescTv));
        assertEquals("cash machine", text(summary, R.id.taskLocationTv));
    }

    /**
     * The reminder's Complete action leads back to the task list, which completes the task and
     * removes the notification.
     */
    @Test
    public void notificationCompleteActionCompletesTheTaskThroughTheTaskScreen() {
        Task task = stored("Pay bills", 1, 0);
        // The global id must match the id passed to the reminder below, which is how the action
        // finds the task.
        task.setGlobalId(42);
        dao.addOrUpdateTask(task);
        NotificationHelper.getInstance().sendReminderNotification(app, "Hi", "Pay bills", 42, false, true, false);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Complete", notification.actions[0].title.toString());
        // The action's pending intent holds a stack of intents; the last one is the task screen.
        Intent[] stack = shadowOf(notification.actions[0].actionIntent).getSavedIntents();

        // Opening the task screen with that intent completes the task and cancels the
        // notification.
        taskScreen(stack[stack.length - 1]);
        assertEquals(4, dao.getTaskById(task.getId()).getStatus());
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
    }

    /**
     * The drawer header shows the offline user's first and last name, and the toolbar icon is
     * built from the burger menu drawable.
     */
    @Test
    public void drawerShowsTheUserAndOpensTheTasks() {
        TaskActivity activity = taskScreen(new Intent());
        assertEquals("Ann Lee", text(activity, R.id.nav_drawer_name_tv));
        assertEquals(R.drawable.action_bar_burger_menu, shadowOf(((InsetDrawable) activity.getToolbar().getNavigationIcon()).getDrawable()).getCreatedFromResId());

        // Clicking the drawer's tasks button leaves a TaskFragment in the container.
        activity.findViewById(R.id.drawerTasksButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof TaskFragment);
    }

    /**
     * With the drawer open the toolbar shows the app name, and closing it restores the list title.
     */
    @Test
    public void closingTheDrawerGivesTheScreenItsTitleBack() {
        TaskActivity activity = taskScreen(new Intent());
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("MarkO", activity.getToolbar().getTitle().toString());

        drawer.closeDrawer(GravityCompat.START, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Tasks", activity.getToolbar().getTitle().toString());
    }

    /** Types the text and picks the first suggestion; the filter runs on its own thread, the list drops down once it has results. */
    private static void pickFirstSuggestion(AutoCompleteTextView location, String text) {
        // An array so the anonymous observer can set the flag.
        final boolean[] published = {false};
        // Registered before the text changes so the first published results are not missed.
        location.getAdapter().registerDataSetObserver(new DataSetObserver() {
            public void onChanged() {
                published[0] = true;
            }
        });
        location.requestFocus();
        location.setText(text);
        // Waits for the filter thread to publish results before the drop-down can list them.
        TestSupport.idleUntil(() -> published[0]);
        location.showDropDown();
        shadowOf(Looper.getMainLooper()).idle();
        // Selecting row 0 and completing puts the suggestion's text in the field and fires the
        // item selection; the idle runs what that posts.
        location.setListSelection(0);
        location.performCompletion();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
