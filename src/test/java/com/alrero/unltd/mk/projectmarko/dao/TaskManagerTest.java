/*
 * Drives TaskManager's service-start methods for saving, reserving, completing and syncing tasks,
 * then runs the started services so their work ends before the assertions. Each test checks three
 * things: the local row through TaskDao, the server's copy through serverTasks with the signed-in
 * user's token, and what reached the EventBus. That means the sticky TaskList and the
 * TaskSyncedEvent caught by onEventMainThread. The Backend rule supplies the server, setUp signs a
 * user in, and the reminder tests fire the scheduled alarm and read the notification it posts.
 */
package com.alrero.unltd.mk.projectmarko.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static unnamed.TestSupport.post;
import static unnamed.TestSupport.runStartedServices;
import static unnamed.TestSupport.serverTasks;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.alrero.unltd.mk.projectmarko.R;
import com.alrero.unltd.mk.projectmarko.broadcastreceivers.RecurrentAlarmBroadcastReceiver;
import com.alrero.unltd.mk.projectmarko.model.Task;
import com.alrero.unltd.mk.projectmarko.model.User;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import de.greenrobot.event.EventBus;
import unnamed.AppPreferences;
import unnamed.MarkoDatabaseHelper;
import unnamed.TaskSyncedEvent;
import unnamed.TaskDao;
import unnamed.TaskList;
import unnamed.TestSupport;

/**
 * The task service's jobs, run through TaskManager against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class TaskManagerTest {
    private Context context;
    private String token;
    private int myId;
    /**
     * Set by onEventMainThread on each sync result, so after runStartedServices it holds the
     * latest outcome, or null if no sync has reported.
     */
    private TaskSyncedEvent lastSyncResult;

    @Rule
    public final TestSupport.Backend backend = new TestSupport.Backend();

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Registering lets EventBus find onEventMainThread by its name and deliver each
        // TaskSyncedEvent to it.
        EventBus.getDefault().register(this);
        // The token and server id are kept because the server queries and the created_by,
        // reserved_by and completed_by checks need them.
        User me = TestSupport.signedIn("Ana", null, "ana@example.com");
        token = me.getApiToken();
        myId = me.getGlobalId();
    }

    public void onEventMainThread(TaskSyncedEvent syncResult) {
        lastSyncResult = syncResult;
    }

    @Test
    public void savedTaskIsStoredPostedAndGetsItsServerId() throws Exception {
        Task stored = save(new Task("buy milk", 0, 1, 200));

        assertEquals("buy milk", stored.getText());
        // A positive global id and a cleared update flag show the server's reply was written back
        // to the stored row.
        assertTrue(stored.getGlobalId() > 0);
        assertFalse(stored.isToBeUpdated());
        assertTrue(lastSyncResult.isSynced());
        List<Task> posted = EventBus.getDefault().getStickyEvent(TaskList.class).getTasks();
        assertEquals(stored.getGlobalId(), posted.get(0).getGlobalId());
        JsonObject onServer = serverTasks(token).get(0).getAsJsonObject();
        assertEquals(stored.getGlobalId(), onServer.get("id").getAsLong());
        assertEquals("buy milk", onServer.get("text").getAsString());
        assertEquals(myId, onServer.get("created_by").getAsInt());
    }

    @Test
    public void reserveAndCompleteAreStoredSyncedAndPosted() throws Exception {
        long id = save(new Task("paint the fence", 0, 1, 200)).getId();

        // startReserveTask only queues a service; runStartedServices performs it, and then both
        // the row and the server record this user as reserver.
        TaskManager.startReserveTask(context, id, true);
        runStartedServices();
        assertEquals(2, dao().getTaskById(id).getStatus());
        assertEquals(myId, dao().getTaskById(id).getReservedBy());
        assertEquals(myId, serverTasks(token).get(0).getAsJsonObject().get("reserved_by").getAsInt());

        TaskManager.startCompleteTask(context, id);
        runStartedServices();
        Task done = dao().getTaskById(id);
        assertEquals(4, done.getStatus());
        assertEquals(myId, done.getCompletedBy());
        assertEquals(4, serverTasks(token).get(0).getAsJsonObject().get("status").getAsInt());
        // Completing raises the completed count in preferences from 0 to 1 and takes the task out
        // of the sticky TaskList, which is then empty.
        assertEquals(1, AppPreferences.getInstance(context).getCompletedTasksNum());
        assertTrue(EventBus.getDefault().getStickyEvent(TaskList.class).getTasks().isEmpty());
    }

    @Test
    public void taskSharedByAnotherUserComesDownWithItsReminders() throws Exception {
        JsonObject bob = TestSupport.register("bob@example.com", "pw", "Bob");
        int bobId = bob.getAsJsonObject("user").get("id").getAsInt();
        // A 30-day recurrence does not fit in an int; it must not stop the sync.
        post("/marko/public/v2/synctasks", bob.get("token").getAsString(), "timestamp", "2014-01-01 00:00:00", "data",
                "[{\"id\":1,\"text\":\"fix the bike\",\"status\":1,\"date_reminder\":\"2031-05-01\","
                        + "\"time_reminder\":\"09:30:00\",\"recurring_time_millis\":2592000000,"
                        + "\"usersOnTask\":[{\"id\":" + myId + "}]}]");

        // The other user's task lists this user in usersOnTask, so the sync downloads it, stored
        // with status 3 and the other user as creator.
        TaskManager.startSyncTasks(context);
        runStartedServices();

        Task shared = dao().getTasksByStatus(3).get(0);
        assertEquals("fix the bike", shared.getText());
        assertEquals(bobId, shared.getCreatedBy());
        assertEquals("2031-05-01", shared.getDateReminder());
        assertEquals("09:30:00", shared.getTimeReminder());
        // 2592000000 ms is 30 days, above Integer.MAX_VALUE of 2147483647, so it comes through
        // only if read as a long.
        assertEquals(2592000000L, shared.getRecurringTimeMillis());
        assertFalse(shared.isToBeUpdated());
    }

    @Test
    public void syncWhoseReplyCannotBeReadReportsAFailure() throws Exception {
        JsonObject bob = TestSupport.register("bob@example.com", "pw", "Bob");
        // Unlike the shared-task case, this reply carries a fractional radius, 150.5; the sync
        // must end with a failed event rather than stop.
        post("/marko/public/v2/synctasks", bob.get("token").getAsString(), "timestamp", "2014-01-01 00:00:00", "data",
                "[{\"id\":1,\"text\":\"fix the bike\",\"status\":1,\"radius\":150.5,\"usersOnTask\":[{\"id\":" + myId + "}]}]");

        TaskManager.startSyncTasks(context);
        runStartedServices();

        assertFalse(lastSyncResult.isSynced());
    }

    @Test
    public void dateReminderAlarmShowsTheTaskWithItsCompleteAction() throws Exception {
        Task task = new Task("call mum", 0, 1, 200);
        // The reminder falls tomorrow at 10:00, so the alarm lies ahead and its trigger must equal
        // the task's own getReminderDate.
        task.setDateReminder(new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() + 86400000L)));
        task.setTimeReminder("10:00:00");
        save(task);

        ShadowAlarmManager alarms = shadowOf(context.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(task.getReminderDate().getTime(), alarm.getTriggerAtMs());
        alarms.fireAlarm(alarm);
        // Idling the main looper runs the broadcast from the fired alarm, which posts the
        // notification read back under id 5.
        shadowOf(Looper.getMainLooper()).idle();

        Notification shown = shadowOf(context.getSystemService(NotificationManager.class)).getNotification(5);
        assertEquals("call mum", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Complete", shown.actions[0].title.toString());
    }

    @Test
    public void recurringReminderFiresAndRearms() throws Exception {
        Task task = new Task("water the plants", 0, 1, 200);
        // 3600000 ms is one hour; the re-armed alarm must target RecurrentAlarmBroadcastReceiver
        // more than 3500000 ms ahead, with slack for time spent running.
        task.setRecurringTimeMillis(3600000L);
        save(task);

        ShadowAlarmManager alarms = shadowOf(context.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm first = alarms.peekNextScheduledAlarm();
        alarms.fireAlarm(first);
        shadowOf(Looper.getMainLooper()).idle();

        Notification shown = shadowOf(context.getSystemService(NotificationManager.class)).getNotification(5);
        assertEquals("water the plants", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        ShadowAlarmManager.ScheduledAlarm next = alarms.peekNextScheduledAlarm();
        Intent rearmed = shadowOf(next.operation).getSavedIntent();
        assertEquals(RecurrentAlarmBroadcastReceiver.class.getName(), rearmed.getComponent().getClassName());
        assertTrue(next.getTriggerAtMs() > System.currentTimeMillis() + 3500000L);
    }

    @Test
    public void failedSyncIsRetriedWhenConnectivityComesBack() throws Exception {
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        // With no active network the save reports the check-connection message and never posts, so
        // the row keeps global id 0.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Task offline = save(new Task("post the letter", 0, 1, 200));
        assertEquals(0, offline.getGlobalId());
        assertFalse(lastSyncResult.isSynced());
        assertEquals(context.getString(R.string.please_check_internet_connection), lastSyncResult.getMessage());

        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // A connected Wi-Fi network plus a CONNECTIVITY_ACTION broadcast restarts the sync, and
        // the service it starts posts the task.
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        runStartedServices();

        assertTrue(dao().getTaskById(offline.getId()).getGlobalId() > 0);
    }

    @Test
    public void refusedSyncReportsTheServersErrorAndKeepsTheTaskPending() throws Exception {
        // Restarted with empty data: the stand-in no longer knows the stored token.
        backend.before();

        // The task stays stored, flagged for update with no server id, so a later sync can still
        // post it.
        Task task = save(new Task("book tickets", 0, 1, 200));

        assertFalse(lastSyncResult.isSynced());
        assertEquals("Invalid auth token", lastSyncResult.getMessage());
        assertTrue(AppPreferences.getInstance(context).getTaskSyncProblem());
        assertTrue(task.isToBeUpdated());
        assertEquals(0, task.getGlobalId());
    }

    private TaskDao dao() {
        return MarkoDatabaseHelper.getInstance(context).getTaskDao();
    }

    /** Saves through TaskManager, runs what it starts and returns the stored row. */
    private Task save(Task task) {
        // The row is reloaded by task.getId(), read after the save, so the save must give the
        // passed object its local id.
        TaskManager.startSaveTask(context, task);
        runStartedServices();
        return dao().getTaskById(task.getId());
    }
}
