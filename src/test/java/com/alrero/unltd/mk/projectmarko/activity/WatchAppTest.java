/*
 * Drives the watch app end to end under Robolectric. dictate feeds a speech result into
 * DictateTaskActivity, next builds each activity the previous one started, and click presses a
 * picker row by its text. Each test walks through the location, date, time and share pickers to
 * the summary. Two contacts are saved before every test, and the checks then read the stored task,
 * its alarm and the confirmation screen.
 */
package com.alrero.unltd.mk.projectmarko.activity;

import static org.hamcrest.CoreMatchers.endsWith;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static unnamed.TestSupport.text;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.support.wearable.activity.ConfirmationActivity;
import android.support.wearable.view.WearableListView;

import com.alrero.unltd.mk.projectmarko.R;
import com.alrero.unltd.mk.projectmarko.model.Task;
import com.alrero.unltd.mk.projectmarko.model.User;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import unnamed.MarkoDatabaseHelper;
import unnamed.TestSupport;

/**
 * The watch app from its start: the task is dictated, the phone's WearListenerService answers and
 * stores the task, both in this process through the wearable stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class WatchAppTest {

    /**
     * Contains a place cue, a relative day, a time and a contact's first name, so every picker
     * step has rows to offer.
     */
    private static final String TASK = "withdraw cash tomorrow at 5 with Anna";
    /**
     * The application of the current test, whose start cleared the database that phoneContacts
     * fills.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Both users are saved as in-contacts, but only the first one's first name appears in TASK, so
     * it is the one expected first among the share suggestions.
     */
    @Before
    public void phoneContacts() {
        for (User user : Arrays.asList(new User("Anna", "Smith", null, null, 1), new User("Marija", "Petrova", null, null, 2))) {
            user.setInContacts(true);
            MarkoDatabaseHelper.getInstance(context).getUserDao().saveUser(user);
        }
    }

    @Test
    public void dictatedTaskGetsThePhonesRankedSuggestions() {
        Activity picker = dictate(TASK);

        // The location picker comes first after dictation: its first row is the no-choice row and
        // its second is the place category found in the text.
        assertEquals("Pick location", text(picker, R.id.suggestionTitle));
        List<String> rows = rows(picker);
        assertEquals("No location", rows.get(0));
        assertEquals("cash machine", rows.get(1));
        // Share suggestions arrive in the picker's starting intent, with the contact named in the
        // text first.
        assertEquals("Anna Smith", picker.getIntent().getStringArrayListExtra("TASK_SHARE_SUGGESTIONS").get(0));
    }

    @Test
    public void stepsWithNothingToPickAreSkippedAndNoChoiceLeavesPlaceholders() {
        Activity picker = dictate("buy bread with Anna");
        // No date or time in the text: the location pick goes straight on to the share step.
        Activity summary = next(click(next(click(picker, "No location")), "Don't share it"));

        // Only no-choice rows were clicked, so each summary field shows its placeholder string.
        assertEquals(context.getString(R.string.wear_reminder_overview_time_placeholder), text(summary, R.id.summaryTaskDate));
        assertEquals(context.getString(R.string.wear_reminder_overview_location_placeholder), text(summary, R.id.summaryTaskLocation));
        assertEquals(context.getString(R.string.wear_reminder_overview_share_placeholder), text(summary, R.id.summaryTaskShare));
    }

    @Test
    public void picksAreShownInTheSummaryAndAfterTheCountdownThePhoneStoresTheTask() {
        // Picks the "cash machine" row, date index 1 (the first date found, tomorrow), time 05:00,
        // and the named contact as the share.
        Activity summary = summary(TASK, "cash machine", 1, "05:00", "Anna Smith");
        assertEquals(TASK, text(summary, R.id.summaryTaskText));
        // The summary shows tomorrow as MMM, dd in the default locale, followed by the picked
        // time.
        assertEquals(new SimpleDateFormat("MMM, dd").format(tomorrow().getTime()) + " 05:00", text(summary, R.id.summaryTaskDate));
        assertEquals("cash machine", text(summary, R.id.summaryTaskLocation));
        assertEquals("Anna Smith", text(summary, R.id.summaryTaskShare));

        // Six seconds of main-looper time let the summary's countdown run out; no Done click is
        // needed before the phone stores the task.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        Task stored = storedSharedTask();

        assertEquals(TASK, stored.getText());
        // The category shown as "cash machine" is stored as the place type value "atm".
        assertEquals("atm", stored.getPlaceType().getValue());
        // The date is stored as yyyy-MM-dd and the time gains seconds, so 05:00 becomes 05:00:00.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(tomorrow().getTime()), stored.getDateReminder());
        assertEquals("05:00:00", stored.getTimeReminder());
        assertEquals("Anna Smith", stored.getUsersOnTask().get(0).getName());
        assertConfirmation(summary, ConfirmationActivity.SUCCESS_ANIMATION, R.string.reminder_saved_success);
    }

    @Test
    public void aPhoneOutOfReachShowsTheFailure() {
        Activity summary = summary(TASK, "No location", 0, "No time", "Don't share it");
        // Airplane mode is switched on only after the summary is built, so the failure shows up
        // when the task is sent.
        Settings.Global.putInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);

        // Done is clicked instead of waiting for the countdown.
        summary.findViewById(R.id.summaryTaskDone).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertConfirmation(summary, ConfirmationActivity.FAILURE_ANIMATION, R.string.reminder_saved_failure);
    }

    @Test
    public void aNumericDateIsStoredWithItsAlarm() {
        // Day-month form 24.12 with time 10:30; date index 1 picks the parsed date.
        summary("send the parcel on 24.12 at 10:30", "No location", 1, "10:30", "Don't share it");

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        ShadowAlarmManager alarms = shadowOf(context.getSystemService(AlarmManager.class));
        // The task is stored and its alarm scheduled off the main thread, so the test waits for an
        // alarm to appear before reading the task.
        TestSupport.idleUntil(() -> alarms.peekNextScheduledAlarm() != null);
        Task stored = tasks().get(0);
        assertThat(stored.getDateReminder(), endsWith("-12-24")); // this year or the next
        assertEquals("10:30:00", stored.getTimeReminder());
        // The alarm's trigger time must equal the task's reminder date in milliseconds, which ties
        // the scheduled alarm to the stored 24.12 at 10:30.
        assertEquals(stored.getReminderDate().getTime(), alarms.peekNextScheduledAlarm().getTriggerAtMs());
    }

    /** Dictates the task, picks the rows named (date by index: 0 "No date", 1 the first found) and opens the summary. */
    private Activity summary(String task, String location, int date, String time, String share) {
        // After the location pick comes the date picker, whose rows are read so the date can be
        // picked by index.
        Activity dates = next(click(dictate(task), location));
        Activity times = next(click(dates, rows(dates).get(date)));
        // The time row is clicked by its text, then the share row, and the activity started after
        // that is the summary.
        return next(click(next(click(times, time)), share));
    }

    /**
     * Starts DictateTaskActivity and checks that it launched the speech recognizer. It then
     * returns the given sentence as the only recognition result and builds the next screen, the
     * location picker.
     */
    static Activity dictate(String task) {
        Activity start = Robolectric.buildActivity(DictateTaskActivity.class).setup().get();
        Intent speech = shadowOf(start).getNextStartedActivity();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, speech.getAction());
        // receiveResult delivers the result to the activity as if the recognizer had finished.
        shadowOf(start).receiveResult(speech, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList(task))));
        // The phone answers from its service's own thread.
        TestSupport.idleUntil(() -> shadowOf(start).peekNextStartedActivity() != null);
        return next(start);
    }

    private static Activity next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Builds the started activity from the exact intent it was launched with, so its extras
        // arrive; setup takes it through create, start and resume.
        Activity activity = Robolectric.buildActivity(classOf(intent), intent).setup().get();
        // Idling the main looper lets work the new activity posted finish before the caller reads
        // its views.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classOf(Intent intent) {
        try {
            // The class is loaded from the intent's component name; an intent without a component
            // throws a NullPointerException here.
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static List<String> rows(Activity picker) {
        // Delegates to TestSupport.rows with the list's id and the id of each row's text view.
        return TestSupport.rows(picker, R.id.suggestionList, R.id.suggestion);
    }

    private static Activity click(Activity picker, String row) {
        WearableListView list = (WearableListView) picker.findViewById(R.id.suggestionList);
        // The row's position among the texts is used as a child index, so the row must be a
        // laid-out child. An unknown text gives -1, getChildAt returns null, and the click throws.
        list.getChildAt(rows(picker).indexOf(row)).performClick();
        // Returns the picker itself so that next can read the activity the click started.
        return picker;
    }

    private static Calendar tomorrow() {
        // Tomorrow at the current time; callers format only its date part.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_YEAR, 1);
        return day;
    }

    /** Waits for the phone's service thread to store the task with the user it is shared with. */
    private Task storedSharedTask() {
        // Also waits for the task's users, since the task row can exist before its shared user is
        // attached.
        TestSupport.idleUntil(() -> !tasks().isEmpty() && !tasks().get(0).getUsersOnTask().isEmpty());
        return tasks().get(0);
    }

    private List<Task> tasks() {
        // Queries the database again on every call, so the idle loops see rows written meanwhile.
        return MarkoDatabaseHelper.getInstance(context).getTaskDao().getAllTasks();
    }

    private void assertConfirmation(Activity summary, int animation, int message) {
        Intent confirmation = shadowOf(summary).getNextStartedActivity();
        // -1 is the default so that a missing animation extra fails the comparison.
        assertEquals(animation, confirmation.getIntExtra(ConfirmationActivity.EXTRA_ANIMATION_TYPE, -1));
        assertEquals(context.getString(message), confirmation.getStringExtra(ConfirmationActivity.EXTRA_MESSAGE));
        // The summary must finish itself after starting the confirmation.
        assertTrue(summary.isFinishing());
    }
}
