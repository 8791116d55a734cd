/*
 * Runs settings, calendar import, the tutorial, the TestActivity panel screen, both home-screen
 * widgets and the install-referrer receiver under Robolectric. Before each test an offline user is
 * set up and a calendar provider backed by an in-memory SQLite database is registered under the
 * "com.android.calendar" authority, with three calendars and no events. Tests act through the UI
 * or through broadcasts, call settle to run the main looper and then any started services, and
 * check the tasks in the shared DAO and the preferences.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static unnamed.TestSupport.drawerScreen;
import static unnamed.TestSupport.runStartedServices;

import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alrero.unltd.mk.projectmarko.R;
import com.alrero.unltd.mk.projectmarko.activity.CreateTaskActivity;
import com.alrero.unltd.mk.projectmarko.activity.TaskActivity;
import com.alrero.unltd.mk.projectmarko.activity.TestActivity;
import com.alrero.unltd.mk.projectmarko.activity.TutorialActivity;
import com.alrero.unltd.mk.projectmarko.broadcastreceivers.CalendarEventChangedBroadcastReceiver;
import com.alrero.unltd.mk.projectmarko.model.Task;
import com.alrero.unltd.mk.projectmarko.syncadapters.ContactsSyncProvider;
import com.alrero.unltd.mk.projectmarko.widget.WidgetCreateRemProvider;
import com.alrero.unltd.mk.projectmarko.widget.WidgetListProvider;
import com.alrero.unltd.mk.projectmarko.widget.WidgetService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Settings, calendar import, tutorial, home-screen widgets and install referrer, each from where a user or the
 * system starts it, and the panel prototype screen (which nothing opens).
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsWidgetsTest {
    /**
     * One hour in milliseconds; event times and lengths are built from it.
     */
    private static final long HOUR = 3600000L;
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Task DAO of the app's database, fetched anew in setUp and read by every test.
     */
    private TaskDao dao;
    private SQLiteDatabase calendarDb;

    /** The device's calendar provider: calendars and events tables, queried as the platform provider is. */
    public static class Calendars extends ContactsSyncProvider {
        /**
         * Static because Robolectric instantiates the provider itself; setUp assigns it before
         * registering the provider.
         */
        static SQLiteDatabase db;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return db.query(uri.getLastPathSegment(), projection, selection, args, null, null, order);
        }
    }

    @Before
    public void setUp() throws Exception {
        TestSupport.offlineUser();
        dao = MarkoDatabaseHelper.getInstance(app).getTaskDao();
        // A null path gives an in-memory database, so every test starts from empty tables.
        calendarDb = SQLiteDatabase.create(null);
        calendarDb.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY, name TEXT, ownerAccount TEXT)");
        calendarDb.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, calendar_id INTEGER, title TEXT, dtstart INTEGER,"
                + " lastDate INTEGER, eventLocation TEXT, account_name TEXT, deleted INTEGER DEFAULT 0)");
        calendar(1, "Work");
        calendar(2, "Home");
        calendar(3, "Birthdays");
        Calendars.db = calendarDb;
        Robolectric.setupContentProvider(Calendars.class, "com.android.calendar");
    }

    private void calendar(long id, String name) {
        calendarDb.execSQL("INSERT INTO calendars VALUES (?, ?, ?)", new Object[]{id, name, "me@example.com"});
    }

    private void event(long id, long calendarId, String title, long start, int deleted) {
        // A single event: its last date is one hour after its start.
        event(id, calendarId, title, start, start + HOUR, deleted);
    }

    /** lastDate: the end of the event (of its last repeat), null for one that repeats for ever. */
    private void event(long id, long calendarId, String title, long start, Long lastDate, int deleted) {
        // INSERT OR REPLACE lets a test call this again with an existing id to change an event, as
        // the calendar-change test does.
        calendarDb.execSQL("INSERT OR REPLACE INTO events VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
                new Object[]{id, calendarId, title, start, lastDate, null, "me@example.com", deleted});
    }

    /** The calendar provider's change broadcast (to its receiver: Robolectric hands implicit ones to no manifest receiver). */
    private void calendarChanged() {
        app.sendBroadcast(new Intent(Intent.ACTION_PROVIDER_CHANGED, Uri.parse("content://com.android.calendar"))
                .setComponent(new ComponentName(app, CalendarEventChangedBroadcastReceiver.class)));
        settle();
    }

    /** Delivers what was posted to the main thread (broadcasts, dialog clicks), then runs the services it started. */
    private static void settle() {
        shadowOf(Looper.getMainLooper()).idle();
        runStartedServices();
    }

    private static String reminder(long start) {
        // The reminder time the app is expected to set, 35 minutes before the start; e.g. a start
        // at 14:00 gives "… 13:25". "H" leaves hours unpadded and there are no seconds, which
        // callers add as ":00".
        return new SimpleDateFormat("yyyy-MM-dd H:mm").format(new Date(start - 35 * 60000L));
    }

    @Test
    public void settingsSlidersStoreFrequencyAndRadius() {
        // Setting progress calls the seek bar listeners at once, so the values are stored without
        // idling the looper.
        TaskActivity activity = drawerScreen(R.id.drawerSettingsButton);
        ((SeekBar) activity.findViewById(R.id.notificationFrequencySeekBar)).setProgress(7);
        ((SeekBar) activity.findViewById(R.id.notificationRadiusSeekBar)).setProgress(1);

        assertEquals(7, AppPreferences.getInstance(app).getNotificationFrequency());
        assertEquals(1, AppPreferences.getInstance(app).getNotificationRadius());
    }

    @Test
    public void calendarImportOnImportsChosenCalendarsComingEventsAndOffCompletesThem() {
        // One day ahead. Events: 9 has no title, 10 lasts two days, 11 ended two days ago, 12
        // repeats for ever, 13 is deleted, and 20 belongs to the second calendar.
        long soon = System.currentTimeMillis() + 24 * HOUR;
        event(9, 1, null, soon, 0);
        event(10, 1, "Dentist", soon, soon + 48 * HOUR, 0);
        event(11, 1, "Old meeting", soon - 72 * HOUR, 0);
        event(12, 1, "Weekly review", soon, null, 0);
        event(13, 1, "Cancelled", soon, 1);
        event(20, 2, "Cinema", soon, 0);
        TaskActivity activity = drawerScreen(R.id.drawerSettingsButton);

        activity.findViewById(R.id.importGoogleEvents).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ListView calendars = dialog.getListView();
        // Three calendars exist but the dialog offers two, with "Work" first.
        assertEquals(2, calendars.getCount());
        assertEquals("Work", calendars.getItemAtPosition(0));
        // Ticks the first calendar only, then confirms, so only its events are candidates.
        calendars.performItemClick(null, 0, 0);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();

        // A calendar task's id is the account name, an underscore and the event id.
        Task dentist = dao.getTaskByCalendarId("me@example.com_10");
        assertEquals("Dentist", dentist.getText());
        // Only event 10 of the first calendar is checked for its reminder: 35 minutes before its
        // start, stored with seconds.
        assertEquals(reminder(soon) + ":00", dentist.getDateReminder() + " " + dentist.getTimeReminder());
        assertNull(dao.getTaskByCalendarId("me@example.com_11"));
        assertEquals("Weekly review", dao.getTaskByCalendarId("me@example.com_12").getText());
        assertNull(dao.getTaskByCalendarId("me@example.com_13"));
        assertNull(dao.getTaskByCalendarId("me@example.com_20"));

        // A second click turns the import off; the imported tasks are set to status 4 and the
        // preference is cleared.
        activity.findViewById(R.id.importGoogleEvents).performClick();
        runStartedServices();
        assertEquals(4, dao.getTaskByCalendarId("me@example.com_10").getStatus());
        assertFalse(AppPreferences.getInstance(app).isImportCalendarEvents());
    }

    @Test
    public void calendarChangeAddsUpdatesAndCompletesTasks() {
        long soon = System.currentTimeMillis() + 24 * HOUR;
        // The import is switched on directly, with no calendars chosen, and events from both
        // calendars are then taken.
        AppPreferences.getInstance(app).setImportCalendarEvents(true);
        event(9, 1, null, soon, 0);
        event(10, 1, "Dentist", soon, 0);
        event(11, 2, "Gym", soon, 0);
        calendarChanged();
        assertEquals("Dentist", dao.getTaskByCalendarId("me@example.com_10").getText());

        // The same ids are rewritten: 10 is renamed and moved two hours later, 11 is deleted, 12
        // is new and repeats for ever, and 13 is new but already deleted.
        event(10, 1, "Dentist, room 4", soon + 2 * HOUR, soon + 50 * HOUR, 0);
        event(11, 2, "Gym", soon, 1);
        event(12, 2, "Call Ana", soon, null, 0);
        event(13, 2, "Cancelled", soon, 1);
        calendarChanged();

        Task dentist = dao.getTaskByCalendarId("me@example.com_10");
        assertEquals("Dentist, room 4", dentist.getText());
        assertEquals(reminder(soon + 2 * HOUR).split(" ")[0], dentist.getDateReminder());
        assertEquals(4, dao.getTaskByCalendarId("me@example.com_11").getStatus());
        assertEquals("Call Ana", dao.getTaskByCalendarId("me@example.com_12").getText());
        assertNull(dao.getTaskByCalendarId("me@example.com_13"));
        // Three tasks means events 10, 11 and 12; the untitled event 9 and the deleted event 13
        // were never imported.
        assertEquals(3, dao.getCalendarTasks().size());
    }

    @Test
    public void tutorialPagesThroughAndMarksItselfSeenAtTheEnd() {
        AppPreferences.getInstance(app).setShowTutorial(true);
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        // Six clicks on next reach the last page; each waits a second and draws a frame so the
        // pager's scroll can finish.
        for (int page = 0; page < 6; page++) {
            tutorial.findViewById(R.id.tutorialNext).performClick();
            // The pager scrolls as frames are drawn.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            View screen = tutorial.getWindow().getDecorView();
            screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
        }
        assertEquals(View.VISIBLE, tutorial.findViewById(R.id.tutorialSkip).getVisibility());
        View create = null;
        for (Fragment page : tutorial.getSupportFragmentManager().getFragments()) {
            // The page whose section_number argument is 6 holds the create button that ends the
            // tutorial.
            if (page.getArguments().getInt("section_number") == 6) {
                create = page.getView().findViewById(R.id.tutorialCreateButton);
            }
        }
        create.performClick();

        assertFalse(AppPreferences.getInstance(app).isShowTutorial());
        assertTrue(tutorial.isFinishing());
    }

    @Test
    public void panelPrototypeSlidesTheGreenPanelOutOnAClick() {
        TestActivity panels = Robolectric.buildActivity(TestActivity.class).setup().get();
        // Idling after setup lets the first layout finish, so the panel has a height.
        shadowOf(Looper.getMainLooper()).idle();
        View green = panels.findViewById(R.id.greenView);

        panels.findViewById(R.id.parentLayout).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertTrue(green.getHeight() > 0);
        // After one second the slide has finished and the green panel is moved up by its full
        // height, with no tolerance allowed.
        assertEquals(-green.getHeight(), green.getTranslationY(), 0);
    }

    @Test
    public void listWidgetShowsOpenTasksCompletesTickedOneAndAddsTasks() {
        // Statuses 1, 2 and 4: the widget lists only the first two, in that order.
        Task bread = new Task("Buy bread", 0, 1, 200);
        dao.addOrUpdateTask(bread);
        dao.addOrUpdateTask(new Task("Pay bills", 0, 2, 200));
        dao.addOrUpdateTask(new Task("Old errand", 0, 4, 200));
        int widgetId = shadowOf(AppWidgetManager.getInstance(app)).createWidget(WidgetListProvider.class, R.layout.widget_list_layout);
        View widget = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widgetId);

        RemoteViewsService.RemoteViewsFactory rows = Robolectric.buildService(WidgetService.class).create().get()
                .onGetViewFactory(new Intent(app, WidgetService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
        final List<View> rowViews = new ArrayList<>();
        List<String> texts = new ArrayList<>();
        ListView list = (ListView) widget.findViewById(R.id.listViewWidget);
        for (int i = 0; i < rows.getCount(); i++) {
            // Marked as the host's collection adapter marks the rows it gets from the factory.
            RemoteViews remoteRow = rows.getViewAt(i);
            // With this flag, apply wires the row's click fill-in to the list's click template
            // instead of sending its own intent.
            remoteRow.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
            View row = remoteRow.apply(app, list);
            rowViews.add(row);
            texts.add(((TextView) row.findViewById(R.id.widget_list_item)).getText().toString());
        }
        assertEquals(Arrays.asList("Buy bread", "Pay bills"), texts);

        // The host lists the rows; a tick sends the row's fill-in through the list's click template.
        list.setAdapter(new BaseAdapter() {
            public int getCount() { return rowViews.size(); }
            public Object getItem(int i) { return rowViews.get(i); }
            public long getItemId(int i) { return i; }
            public View getView(int i, View convert, ViewGroup parent) { return rowViews.get(i); }
        });
        // Without a measure and a layout the list creates no children, and getChildAt(0) would be
        // null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        // The tick on the first row, "Buy bread", goes through the template; settle then runs the
        // broadcast and the service that set its status to 4.
        list.getChildAt(0).findViewById(R.id.widgetTickIcon).performClick();
        settle();
        assertEquals(4, dao.getTaskById(bread.getId()).getStatus());

        widget.findViewById(R.id.widgetAddButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The add button opens the task screen, which in turn starts the task creation screen.
        TaskActivity tasks = Robolectric.buildActivity(TaskActivity.class, opened).setup().get();
        assertEquals(CreateTaskActivity.class.getName(), shadowOf(tasks).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void createReminderWidgetOpensTaskCreationWithSpeechInput() {
        int widgetId = shadowOf(AppWidgetManager.getInstance(app)).createWidget(WidgetCreateRemProvider.class,
                R.layout.widget_create_reminder_layout);
        shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widgetId).findViewById(R.id.createTaskWidget).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(CreateTaskActivity.class.getName(), opened.getComponent().getClassName());
        CreateTaskActivity create = Robolectric.buildActivity(CreateTaskActivity.class, opened).setup().get();
        // The create screen opens at once with speech recognition as its first started activity.
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, shadowOf(create).getNextStartedActivity().getAction());
    }

    @Test
    public void installReferrerOpensItsTargetWithTheReferrersParameters() {
        // The referrer's parameters are URL-encoded: the target parameter names the activity to
        // open, and the rest arrive as string extras, e.g. utm_source=newsletter becomes extra
        // "utm_source" with value "newsletter".
        Intent referrer = new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName())
                .putExtra("referrer", "utm_source=newsletter&yozio_target=" + TaskActivity.class.getName());
        app.sendBroadcast(referrer);
        shadowOf(Looper.getMainLooper()).idle();

        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(TaskActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("newsletter", opened.getStringExtra("utm_source"));
    }
}
