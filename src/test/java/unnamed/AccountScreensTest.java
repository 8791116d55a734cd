/*
 * Runs the app's start, register, login, password reset, account-authenticator, phone verification
 * and logout flows under Robolectric, against the backend held by the TestSupport.Backend rule.
 * Each test builds real activities, types into fields and clicks views through small helpers; a
 * click also idles the main looper, so work the listener posted has run before the test asserts.
 * Work on other threads is then flushed with runStartedServices or TestSupport.idleUntil. Outcomes
 * are read from the queue of started activities, the app's database and preferences, the
 * AccountManager and the server's own answers to post.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static unnamed.TestSupport.post;
import static unnamed.TestSupport.runStartedServices;
import static unnamed.TestSupport.taskScreen;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.AlarmManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.alrero.unltd.mk.projectmarko.R;
import com.alrero.unltd.mk.projectmarko.activity.ForgotPasswordActivity;
import com.alrero.unltd.mk.projectmarko.activity.LandingActivity;
import com.alrero.unltd.mk.projectmarko.activity.PhoneNumberActivity;
import com.alrero.unltd.mk.projectmarko.activity.TaskActivity;
import com.alrero.unltd.mk.projectmarko.model.Country;
import com.alrero.unltd.mk.projectmarko.model.Task;
import com.alrero.unltd.mk.projectmarko.model.User;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import backendstub.BackendServer;
import de.keyboardsurfer.android.widget.crouton.Crouton;

/**
 * App start and the account screens, each job from the landing screen as a user uses it.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {
    /**
     * Application context shared by every test; the database and preference singletons below are
     * all fetched through it.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Used to count, read and add accounts of the app's own type, so a test can check what login,
     * registration and logout did to the device's accounts.
     */
    private final AccountManager accounts = AccountManager.get(app);
    private final String accountType = app.getString(R.string.account_type);

    /**
     * JUnit rule wrapping each test; TestSupport.post and TestSupport.register send their requests
     * to it.
     */
    @Rule
    public final TestSupport.Backend backend = new TestSupport.Backend();

    /**
     * Croutons from an earlier test could still be queued; cancelling them keeps this test's
     * shownViews list to its own messages.
     */
    @Before
    public void setUp() {
        Crouton.cancelAllCroutons();
    }

    /**
     * setup() runs create, start, postCreate, resume and visible, so the container fragment and
     * its views exist when this returns.
     */
    private static LandingActivity landing(Intent intent) {
        return Robolectric.buildActivity(LandingActivity.class, intent).setup().get();
    }

    /**
     * Sets the text in one call, without focusing or clicking the field first.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * performClick runs the listener at once; idling the main looper then runs what it posted
     * (fragment changes, croutons, results handed back to the main thread), so the screen is
     * settled before the next line.
     */
    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first search: true when this view or any descendant is a TextView (buttons and edit
     * fields included) whose text contains the given substring, e.g. a label "Log in now" matches
     * "Log in".
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The views added to the landing screen from now on. Its messages (croutons) go again after 2 s of the looper's clock,
     * which can pass before the test looks at the screen, so a test looks at what was shown.
     */
    private static List<View> shownViews(LandingActivity activity) {
        // Must be called before the click whose message is checked; it replaces any hierarchy
        // listener the container had, and since removals are ignored a crouton that has already
        // gone still stays in the list.
        final List<View> added = new ArrayList<>();
        ViewGroup screen = (ViewGroup) activity.getSupportFragmentManager().findFragmentById(R.id.container).getView();
        screen.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
                added.add(child);
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
            }
        });
        return added;
    }

    private static boolean showed(List<View> views, String text) {
        for (View view : views) {
            if (shows(view, text)) {
                return true;
            }
        }
        return false;
    }

    /**
     * getNextStartedActivity takes the intent off the shadow's queue, so a second call gives the
     * next start or null; only the component's class name is returned.
     */
    private static String nextActivity(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void appStartsOnTheLandingScreen() {
        // The phone's launcher is the landing screen (the watch's launcher is in the same manifest).
        List<String> launchers = new ArrayList<>();
        // The query is limited to this app's package, so launchers of other installed apps cannot
        // affect the two checks below.
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName()), 0)) {
            launchers.add(info.activityInfo.name);
        }
        assertTrue(launchers.contains(LandingActivity.class.getName()));
        assertFalse(launchers.contains(TaskActivity.class.getName()));

        LandingActivity activity = landing(new Intent(Intent.ACTION_MAIN));
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof LandingFragment);
        assertTrue(shows(activity.findViewById(R.id.container), app.getString(R.string.login_marko_moto)));
        // The skip button is visible only on the start state; the form tests check it goes to GONE
        // once a form opens.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.landingSkip).getVisibility());
    }

    @Test
    public void aLoggedInUserOpensTheAppOnTheTaskList() {
        AppPreferences.getInstance(app).setLoggedIn(true);
        // Only create() is called: the redirect to the task list and finish() must both happen
        // during onCreate for these checks to pass.
        LandingActivity activity = Robolectric.buildActivity(LandingActivity.class, new Intent(Intent.ACTION_MAIN)).create().get();
        assertEquals(TaskActivity.class.getName(), nextActivity(activity));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void registerCreatesTheAccountStoresTheUserAndOpensTheTaskList() throws Exception {
        LandingActivity activity = landing(new Intent());
        // The first click on register opens the registration form, shown by the name field turning
        // visible; it does not submit.
        click(activity, R.id.landingRegisterButton);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.landingName).getVisibility());
        type(activity, R.id.landingEmail, "ana.example.com");
        type(activity, R.id.landingPassword, "secret1");
        List<View> shown = shownViews(activity);
        // The email has no "@", so this submit is refused with a message and nothing starts.
        click(activity, R.id.landingRegisterButton);
        assertTrue(showed(shown, "The email must be a valid email address"));

        type(activity, R.id.landingName, "Ana Petrova");
        type(activity, R.id.landingEmail, "ana@example.com");
        click(activity, R.id.landingRegisterButton);

        // Registration answers from another thread, so the looper is idled until a start is
        // queued; peek leaves the intent in the queue for nextActivity to take.
        TestSupport.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(TaskActivity.class.getName(), nextActivity(activity));
        User stored = MarkoDatabaseHelper.getInstance(app).getUserDao().getCurrentUser();
        assertEquals("ana@example.com", stored.getEmail());
        // Logging in again with the same details returns a token, which shows the server holds the
        // new user with that password.
        assertTrue(post("/marko/public/login", null, "email", "ana@example.com", "password", "secret1").toString().contains("token"));
        // Exactly one account of the app's type, so registration also added the device account.
        assertEquals(1, accounts.getAccountsByType(accountType).length);
    }

    @Test
    public void backFromTheFormReturnsToTheStartThenLeaves() {
        LandingActivity activity = landing(new Intent());
        click(activity, R.id.landingLoginButton);
        assertEquals(View.GONE, activity.findViewById(R.id.landingSkip).getVisibility());

        // The first back closes the form and restores the start state without leaving; only the
        // second back finishes the activity.
        activity.onBackPressed();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.landingSkip).getVisibility());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void shortPasswordIsRefusedWithoutAnAccount() {
        LandingActivity activity = landing(new Intent());
        click(activity, R.id.landingRegisterButton);
        type(activity, R.id.landingName, "Fay");
        type(activity, R.id.landingEmail, "fay@example.com");
        // Five characters, which the app refuses as too short.
        type(activity, R.id.landingPassword, "12345");
        List<View> shown = shownViews(activity);
        click(activity, R.id.landingRegisterButton);

        assertTrue(showed(shown, app.getString(R.string.password_short)));
        assertNull(nextActivity(activity));
        // No account and no started screen: the refusal stops the flow before an account is made.
        assertEquals(0, accounts.getAccountsByType(accountType).length);
    }

    @Test
    public void loginShowsAWrongPasswordThenSyncsTheTasksDownAndOpensTheTaskList() throws Exception {
        // The user is created on the server first and one task with status 1 is uploaded for them,
        // so a later sync has something to bring down.
        String token = TestSupport.register("bo@example.com", "right1", "Bo").get("token").getAsString();
        post("/marko/public/v2/synctasks", token, "timestamp", "2014-01-01 00:00:00", "data",
                "[{\"id\":1,\"text\":\"water the plants\",\"status\":1}]");
        LandingActivity activity = landing(new Intent());
        click(activity, R.id.landingLoginButton);
        type(activity, R.id.landingEmail, "bo@example.com");
        type(activity, R.id.landingPassword, "wrong1");
        List<View> shown = shownViews(activity);
        click(activity, R.id.landingLoginButton);
        // The wrong password is answered with this message, and the test stays on the landing
        // screen.
        assertTrue(showed(shown, "Invalid email or password"));
        assertNull(nextActivity(activity));

        type(activity, R.id.landingPassword, "right1");
        click(activity, R.id.landingLoginButton);
        // Login starts a service; running it performs the task sync, and only after that does the
        // task list open and the task appear locally.
        runStartedServices();

        assertEquals(TaskActivity.class.getName(), nextActivity(activity));
        assertEquals("bo@example.com", MarkoDatabaseHelper.getInstance(app).getUserDao().getCurrentUser().getEmail());
        assertEquals("water the plants", MarkoDatabaseHelper.getInstance(app).getTaskDao().getTasksByStatus(1).get(0).getText());
        assertTrue(AppPreferences.getInstance(app).isLoggedIn());
    }

    @Test
    public void aTaskSyncThatFailsAfterLoginLetsTheUserLogInAgain() throws Exception {
        TestSupport.register("fe@example.com", "pass12", "Fe");
        LandingActivity activity = landing(new Intent());
        click(activity, R.id.landingLoginButton);
        type(activity, R.id.landingEmail, "fe@example.com");
        type(activity, R.id.landingPassword, "pass12");
        click(activity, R.id.landingLoginButton);
        ConnectivityManager network = app.getSystemService(ConnectivityManager.class);
        NetworkInfo online = network.getActiveNetworkInfo();
        // The network is taken away after login but before the started sync service runs, so the
        // sync fails and the task list never opens.
        shadowOf(network).setActiveNetworkInfo(null);
        runStartedServices();
        assertNull(nextActivity(activity));

        shadowOf(network).setActiveNetworkInfo(online);
        // Back returns to the start state; the first click reopens the login form and the second
        // submits it, with the email and password typed earlier still in place.
        activity.onBackPressed();
        click(activity, R.id.landingLoginButton);
        click(activity, R.id.landingLoginButton);
        runStartedServices();
        assertEquals(TaskActivity.class.getName(), nextActivity(activity));
    }

    @Test
    public void playAroundOpensTheTaskListAsAGuest() {
        LandingActivity activity = landing(new Intent());
        click(activity, R.id.landingSkip);

        assertEquals(TaskActivity.class.getName(), nextActivity(activity));
        assertTrue(AppPreferences.getInstance(app).isSkipped());
        // The landing screen stays open under the task list, unlike the logged-in start above.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aGuestsLoginOpensLandingOverTheListAndKeepsTheirTasks() {
        TestSupport.offlineUser();
        MarkoDatabaseHelper.getInstance(app).getTaskDao().addOrUpdateTask(new Task("buy milk", 0, 1, 200));
        TaskActivity tasks = taskScreen(new Intent());
        // A guest's logout opens the landing screen but leaves the task list open underneath and
        // keeps the local task.
        click(tasks, R.id.drawerLogoutButton);
        Intent next = shadowOf(tasks).getNextStartedActivity();
        assertFalse(tasks.isFinishing());
        assertEquals("buy milk", MarkoDatabaseHelper.getInstance(app).getTaskDao().getTasksByStatus(1).get(0).getText());

        LandingActivity activity = landing(next);
        // Opened from the task list, skip just finishes the landing screen and starts nothing, so
        // the guest returns to the list below.
        click(activity, R.id.landingSkip);
        assertTrue(activity.isFinishing());
        assertNull(nextActivity(activity));
    }

    @Test
    public void forgotPasswordSendsTheResetForTheEmailGiven() throws Exception {
        TestSupport.register("cy@example.com", "old123", "Cy");
        LandingActivity activity = landing(new Intent());
        click(activity, R.id.landingLoginButton);
        click(activity, R.id.landingForgotPasswordButton);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ForgotPasswordActivity.class.getName(), next.getComponent().getClassName());

        ForgotPasswordActivity forgot = Robolectric.buildActivity(ForgotPasswordActivity.class, next).setup().get();
        type(forgot, R.id.registerEmail, "cy@example.com");
        click(forgot, R.id.registerButton);

        // The server's last message to that address carries the new password; logging in with it
        // proves the reset took effect.
        String newPassword = BackendServer.lastSent("cy@example.com");
        assertNotNull(newPassword);
        assertTrue(post("/marko/public/login", null, "email", "cy@example.com", "password", newPassword).toString().contains("token"));
    }

    @Test
    public void leavingTheForgotPasswordScreenBeforeTheResetFailsIsQuiet() {
        // AsyncTask work is held in this executor until runAll, so the screen can be destroyed
        // while the reset request is still waiting.
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        ActivityController<ForgotPasswordActivity> screen = Robolectric.buildActivity(ForgotPasswordActivity.class).setup();
        type(screen.get(), R.id.registerEmail, "nobody@example.com");
        click(screen.get(), R.id.registerButton);
        screen.pause().stop().destroy();

        // The refusal reaches a screen that is gone: nothing to show it on, and nothing thrown.
        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void addingTheAccountFromSettingsOpensLandingAndGivesAToken() throws Exception {
        TestSupport.register("di@example.com", "pass12", "Di");
        final Bundle[] reported = new Bundle[1];
        // Records the bundle the authenticator reports on success; the other two callbacks are
        // ignored.
        AccountAuthenticatorResponse response = new AccountAuthenticatorResponse(new IAccountAuthenticatorResponse.Stub() {
            public void onResult(Bundle result) { reported[0] = result; }
            public void onRequestContinued() { }
            public void onError(int code, String message) { }
        });
        // Adding an account from settings returns an intent instead of an account, pointing at the
        // landing screen the user must log in through.
        Bundle answer = new MarkoAccountAuthenticator(app).addAccount(response, accountType, "MarkO Token", null, null);
        Intent intent = answer.getParcelable(AccountManager.KEY_INTENT);
        assertEquals(LandingActivity.class.getName(), intent.getComponent().getClassName());

        LandingActivity activity = landing(intent);
        click(activity, R.id.landingLoginButton);
        type(activity, R.id.landingEmail, "di@example.com");
        type(activity, R.id.landingPassword, "pass12");
        click(activity, R.id.landingLoginButton);
        runStartedServices();
        // After login the authenticator response received the account name, which completes the
        // add-account request.
        assertEquals("di@example.com", reported[0].getString(AccountManager.KEY_ACCOUNT_NAME));

        Account account = accounts.getAccountsByType(accountType)[0];
        assertEquals("di@example.com", account.name);
        String token = accounts.peekAuthToken(account, "MarkO Token");
        assertNotNull(token);
        // With the cached token invalidated, the authenticator's getAuthToken must produce a new
        // one, which the server accepts for an authenticated call.
        accounts.invalidateAuthToken(accountType, token);
        Bundle fresh = new MarkoAccountAuthenticator(app).getAuthToken(null, account, "MarkO Token", null);
        assertTrue(post("/app/public/changename", fresh.getString(AccountManager.KEY_AUTHTOKEN), "name", "Di").toString().contains("Di"));
    }

    @Test
    public void logInFromTheLauncherThenVerifyPhoneWithTheCodeFromTheSms() throws Exception {
        TestSupport.register("ed@example.com", "pass12", "Ed");
        LandingActivity landing = landing(new Intent(Intent.ACTION_MAIN));
        click(landing, R.id.landingLoginButton);
        type(landing, R.id.landingEmail, "ed@example.com");
        type(landing, R.id.landingPassword, "pass12");
        click(landing, R.id.landingLoginButton);
        runStartedServices();
        assertEquals("ed@example.com", accounts.getAccountsByType(accountType)[0].name);

        PhoneNumberActivity activity = Robolectric.buildActivity(PhoneNumberActivity.class).setup().get();

        Spinner countries = activity.findViewById(R.id.countrySpinner);
        for (int i = 0; i < countries.getCount(); i++) {
            // Selects by country name rather than a fixed position, so the test holds whatever
            // order the spinner lists countries in.
            if ("North Macedonia".equals(((Country) countries.getItemAtPosition(i)).getName())) {
                countries.setSelection(i);
            }
        }
        // The selection listener runs on the looper; afterwards the number field holds the
        // country's dialing code.
        shadowOf(Looper.getMainLooper()).idle();
        EditText number = activity.findViewById(R.id.registerPhoneNumber);
        assertEquals("+389", number.getText().toString().trim());
        number.append("70123456");
        click(activity, R.id.verifyPhoneButton);
        // Asking to verify the number reveals the pin container where the code is entered.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.verifyPinContainer).getVisibility());

        // The SMS as the network delivers it: a PDU from +38970000000 with the code in the text.
        byte[] text = (byte[]) Class.forName("com.android.internal.telephony.GsmAlphabet")
                .getMethod("stringToGsm7BitPacked", String.class).invoke(null, "MarkO: " + BackendServer.lastSent("+38970123456"));
        byte[] head = {0, 4, 11, (byte) 0x91, (byte) 0x83, (byte) 0x79, 0, 0, 0, (byte) 0xF0, 0, 0, 0x52, 0x21, 0x71, 0x21, 0, 0, 0};
        // The PDU is the fixed head followed directly by the packed text, as one byte array.
        byte[] pdu = Arrays.copyOf(head, head.length + text.length);
        System.arraycopy(text, 0, pdu, head.length, text.length);
        // The broadcast carries the PDU in a "pdus" array, the form in which incoming SMS are
        // delivered; idling then runs the app's receiver.
        app.sendOrderedBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", new Object[]{pdu}), null);
        shadowOf(Looper.getMainLooper()).idle();
        // No pin is typed, so the code can only reach the screen through the broadcast just sent.
        click(activity, R.id.verifyPinButton);

        assertEquals("+38970123456", MarkoDatabaseHelper.getInstance(app).getUserDao().getCurrentUser().getPhoneNumber());
        assertTrue(activity.isFinishing());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void thePhoneScreenListensForTheSmsOnceWhileShownAndNotAfter() throws Exception {
        // LocalBroadcastManager keeps, per action, a list of registered receivers in this private
        // map; reading it is the only way to count who listens for the action.
        Field actions = LocalBroadcastManager.class.getDeclaredField("mActions");
        actions.setAccessible(true);
        Map<String, List<?>> listening = (Map<String, List<?>>) actions.get(LocalBroadcastManager.getInstance(app));
        String sms = "com.alrero.unltd.mk.projectmarko.ACTION_SMS_VERIFICATION";
        // Other code may already listen, so counts are relative to this starting value; a missing
        // key counts as zero.
        int before = listening.containsKey(sms) ? listening.get(sms).size() : 0;

        ActivityController<PhoneNumberActivity> screen = Robolectric.buildActivity(PhoneNumberActivity.class).setup();
        // A second resume must not register the receiver again: the count rises by exactly one.
        screen.pause().resume();
        assertEquals(before + 1, listening.get(sms).size());
        screen.pause().stop().destroy();
        // After destroy the count is back to where it started, so the receiver is removed when the
        // screen goes.
        assertEquals(before, listening.containsKey(sms) ? listening.get(sms).size() : 0);
    }

    @Test
    public void facebookSignUpThenLogInRunThroughTheStandInToTheBackend() throws Exception {
        final LandingActivity activity = landing(new Intent());
        // The first click signs up a new user through the landing screen's landingFacebookCircle
        // button.
        click(activity, R.id.landingFacebookCircle);
        // Parse's save of the new user answers from its own thread.
        TestSupport.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(TaskActivity.class.getName(), nextActivity(activity));
        User user = MarkoDatabaseHelper.getInstance(app).getUserDao().getCurrentUser();
        assertEquals("100004213@users.example", user.getEmail());
        assertEquals("100004213", user.getFbID());
        // The sign-up stores the user's id, an email built from that id and two friends in the
        // preferences.
        assertEquals(2, AppPreferences.getInstance(app).getFacebookFriends().size());

        // Clearing the database and preferences makes the second click log in an existing user
        // rather than sign up again.
        MarkoDatabaseHelper.getInstance(app).clearDatabase();
        AppPreferences.getInstance(app).clearAll();
        LandingActivity again = landing(new Intent());
        click(again, R.id.landingFacebookCircle);
        runStartedServices();
        assertEquals(TaskActivity.class.getName(), nextActivity(again));
        assertEquals("100004213@users.example", MarkoDatabaseHelper.getInstance(app).getUserDao().getCurrentUser().getEmail());
    }

    @Test
    public void logoutFromTheDrawerCancelsTheRemindersAndReturnsToLandingWithTheDataCleared() {
        MarkoDatabaseHelper.getInstance(app).getUserDao().saveUser(new User("Ann", "Lee", null, "ann@example.com", "token", 7));
        Task task = new Task("buy milk", 0, 1, 200);
        // 86400000 ms is one day, so the reminder is set for tomorrow at 10:00 and saving the task
        // schedules an alarm, checked below.
        task.setDateReminder(new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() + 86400000L)));
        task.setTimeReminder("10:00:00");
        MarkoDatabaseHelper.getInstance(app).getTaskDao().addOrUpdateTask(task);
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        assertNotNull(alarms.peekNextScheduledAlarm());
        AppPreferences.getInstance(app).setLoggedIn(true);
        accounts.addAccountExplicitly(new Account("ann@example.com", accountType), "pw", null);
        TaskActivity activity = taskScreen(new Intent());

        // Logout has to undo each piece set up above: token, tasks, logged-in flag, device account
        // and the scheduled alarm.
        click(activity, R.id.drawerLogoutButton);

        assertEquals(LandingActivity.class.getName(), nextActivity(activity));
        assertNull(MarkoDatabaseHelper.getInstance(app).getUserDao().getApiToken());
        assertTrue(MarkoDatabaseHelper.getInstance(app).getTaskDao().getTasksByStatus(1).isEmpty());
        assertFalse(AppPreferences.getInstance(app).isLoggedIn());
        assertEquals(0, accounts.getAccountsByType(accountType).length);
        assertNull(alarms.peekNextScheduledAlarm());
    }
}
