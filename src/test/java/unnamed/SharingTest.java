/*
 * Drives the friends, sharing and push flows end to end under Robolectric. Each test starts with a
 * signed-in user and a second user who is registered and phone-verified on the backend, then
 * clicks through real activities and checks both the local database and what the backend returns.
 * setUp shares its results with the tests through the account, the two global ids and the second
 * user's token. The system never queues the contacts sync here: runContactsSync takes the adapter
 * out of the sync service, calls onPerformSync directly and then idles the main looper. SyncShadow
 * records status listeners so tests can count how many screens watch the sync, and PhoneBook
 * serves the single contact that the sync matches on the backend.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static unnamed.TestSupport.drawerScreen;
import static unnamed.TestSupport.post;
import static unnamed.TestSupport.runStartedServices;
import static unnamed.TestSupport.serverTasks;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.content.SyncStatusObserver;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alrero.unltd.mk.projectmarko.R;
import com.alrero.unltd.mk.projectmarko.activity.ShareActivity;
import com.alrero.unltd.mk.projectmarko.activity.TaskActivity;
import com.alrero.unltd.mk.projectmarko.activity.TaskDetailsActivity;
import com.alrero.unltd.mk.projectmarko.model.Task;
import com.alrero.unltd.mk.projectmarko.model.User;
import com.alrero.unltd.mk.projectmarko.syncadapters.ContactsSyncProvider;
import com.alrero.unltd.mk.projectmarko.syncadapters.ContactsSyncService;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowTelephony;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import backendstub.BackendServer;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Friends, sharing and push, each from the screen a user starts it on, against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SharingTest.SyncShadow.class)
public class SharingTest {
    /**
     * PhoneBook returns this number and the second user verifies it, so the contacts sync can
     * match the phone-book contact to that user.
     */
    private static final String BOB_PHONE = "+14155550123";
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Added to the shadow AccountManager in setUp; runContactsSync and the sync status checks both
     * name this account.
     */
    private Account account;
    private int myId;
    /**
     * Lets a test act as the second user on the backend, for example to post that user's tasks or
     * read them back.
     */
    private String bobToken;
    private int bobId;

    @Rule
    public final TestSupport.Backend backend = new TestSupport.Backend();

    @Before
    public void setUp() throws Exception {
        // Other users' tasks and push payloads name the signed-in user by this global id, as
        // participant or originator.
        myId = TestSupport.signedIn("Ana", "+14155550100", "ana@example.com").getGlobalId();
        JsonObject bob = TestSupport.register("bob@example.com", "pw", "Bob");
        bobToken = bob.get("token").getAsString();
        bobId = bob.getAsJsonObject("user").get("id").getAsInt();
        // Requests an SMS code and then verifies it, reading the code back from
        // BackendServer.lastSent. This is the phone verification the second user gets before the
        // contacts sync runs.
        post("/app/public/getsmscode", bobToken, "phone_number", BOB_PHONE);
        post("/app/public/verifysmscode", bobToken, "phone_token", BackendServer.lastSent(BOB_PHONE));
        account = new Account("ana@example.com", app.getString(R.string.account_type));
        // The account has to exist before any sync runs or any sync status is read.
        shadowOf(AccountManager.get(app)).addAccount(account);
        // Every test starts from the one-contact phone book; a test may register a different
        // provider after this.
        ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, new PhoneBook());
        // listeners is static and outlives each test; clearing it keeps earlier tests'
        // registrations out of the listener counts.
        SyncShadow.listeners.clear();
    }

    @Test
    public void friendTheContactsSyncFoundIsPutIntoFamilyStoredSentWithTheNextSyncAndFiltered() throws Exception {
        // The first sync stores the contact's matching user locally, which gives the friends
        // screen a row for it.
        runContactsSync();
        TaskActivity activity = drawerScreen(R.id.drawerFriendsButton);

        // Clicking the row opens a group picker popup; clicking item 0 is what makes the stored
        // user family, as the assertion below checks.
        row(activity, "Bobby").performClick();
        PopupWindow picker = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView groups = (ListView) picker.getContentView();
        groups.getAdapter().getView(0, null, groups).performClick();
        picker.dismiss();
        assertTrue(MarkoDatabaseHelper.getInstance(app).getUserDao().getUserByGlobalId((long) bobId).isFamily());

        // The second sync sends the family flag to the backend, which then reports family as "1".
        // After the change is sent, no local users are left marked for update.
        runContactsSync();
        // Sending an empty number list with an early timestamp returns the signed-in user's
        // friends as the backend stores them.
        JsonArray myFriends = post("/app/public/v2/synccontacts", MarkoDatabaseHelper.getInstance(app).getUserDao().getApiToken(),
                "numbers", "{\"numbers\":[]}", "timestamp", "2014-01-01 00:00:00").getAsJsonArray("friends");
        assertEquals("1", myFriends.get(0).getAsJsonObject().get("family").getAsString());
        assertEquals(0, MarkoDatabaseHelper.getInstance(app).getUserDao().getUsersToBeUpdated().size());

        ((TextView) activity.findViewById(R.id.familyFilter)).performClick();
        UserShareAdapter filtered = (UserShareAdapter) ((StickyListHeadersListView) activity.findViewById(R.id.shareUserList)).getAdapter();
        assertEquals(0, filtered.getHeaderId(0));
        assertEquals("Family/", ((TextView) filtered.getHeaderView(0, null, null)).getText().toString());
        ((TextView) activity.findViewById(R.id.familyFilter)).performClick();
        View list = activity.findViewById(R.id.shareUserList);
        // Idling and laying the list out at 480x800 recreates its child rows, so row() can find
        // the contact again after the filter change.
        shadowOf(Looper.getMainLooper()).idle();
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);

        // Taking him out of Family again is a change the next sync must send too
        row(activity, "Bobby").performClick();
        picker = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        groups = (ListView) picker.getContentView();
        groups.getAdapter().getView(0, null, groups).performClick();
        picker.dismiss();
        // Taking the user out of family marks exactly one user for the next sync.
        assertEquals(1, MarkoDatabaseHelper.getInstance(app).getUserDao().getUsersToBeUpdated().size());
    }

    @Test
    public void contactsSyncRunsAgainAfterAPhoneBookRefusalAndTakesGroupsSentAsNumbers() {
        // This provider refuses every query, the way the platform does when the contacts
        // permission is missing.
        ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, new ContactsSyncProvider() {
            @Override
            public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
                throw new SecurityException("Permission Denial: reading contacts");
            }
        });
        // The refusal propagates out of onPerformSync, and fail() catches the case where it would
        // be swallowed.
        try {
            runContactsSync();
            fail();
        } catch (SecurityException refused) {
            // Android's sync thread counts it as a failed sync.
        }
        // Once the phone book is back, a sync on a freshly set up service succeeds, so the earlier
        // failure leaves nothing behind that blocks it.
        ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, new PhoneBook());
        ContactSyncAdapter adapter = runContactsSync();
        UserRepository users = MarkoDatabaseHelper.getInstance(app).getUserDao();
        assertFalse(users.getUserByGlobalId((long) bobId).isFamily());

        // A reply that sends the groups as JSON numbers.
        adapter.handleSyncedContacts(new Gson().fromJson("{\"friends\":[{\"user_id\":" + bobId + ",\"name\":\"Bob\",\"last_name\":\"\","
                + "\"email\":\"bob@example.com\",\"family\":1,\"friends\":0,\"work\":0,\"updated_at\":{\"date\":\"2014-01-01 00:00:00\"}}]}", Map.class));
        assertTrue(users.getUserByGlobalId((long) bobId).isFamily());
    }

    @Test
    public void everyFriendOfTheFirstGroupHasItsTitleOverThem() {
        // A plain activity, only to give the adapter a context.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UserShareAdapter adapter = new UserShareAdapter(activity, Arrays.asList(new User("Bob", "", null, "bob@example.com", 2),
                new User("Cy", "", null, "cy@example.com", 3), new User("Di", "", null, "di@example.com", 4)), "Family/", 2, false, null, null);
        // With these arguments, position 1 still shows the group title and position 2 shows the
        // catch-all header, so the boundary falls between them.
        assertEquals("Family/", ((TextView) adapter.getHeaderView(1, null, null)).getText().toString());
        assertEquals("All other friends", ((TextView) adapter.getHeaderView(2, null, null)).getText().toString());
    }

    @Test
    public void friendsAndShareScreensFollowTheContactsSyncOnceWhenShownAgain() {
        ActivityController<TaskActivity> tasks = Robolectric.buildActivity(TaskActivity.class).setup();
        // Runs the services the task screen started, so the drawer opens on settled state.
        runStartedServices();
        tasks.get().findViewById(R.id.drawerFriendsButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A place reminder's notification opens its map over the friends; Back returns to them.
        tasks.newIntent(new Intent().putExtra("com.alrero.unltd.mk.projectmarkoEXTRA_MAP_FROM_NOTIFICATION", true));
        shadowOf(Looper.getMainLooper()).idle();
        tasks.get().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, SyncShadow.listeners.size());
        tasks.pause().stop().destroy();

        // The share screen comes back from the phone number screen.
        ActivityController<ShareActivity> share = Robolectric.buildActivity(ShareActivity.class, shareIntent()).setup();
        // Stop, restart and resume model coming back from another screen. The count must stay at
        // one, so the share screen's listener is neither doubled nor lost.
        share.pause().stop().restart().resume();
        assertEquals(1, SyncShadow.listeners.size());
    }

    @Test
    public void tryAgainWithTheAccountRemovedInTheSettingsRequestsNoSync() {
        // Removing the account here is what deleting it in the system settings does.
        AccountManager.get(app).removeAccountExplicitly(account);
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class, shareIntent()).setup().get();
        share.findViewById(R.id.PhonebookTryAgainButton).performClick();
        drawerScreen(R.id.drawerFriendsButton).findViewById(R.id.PhonebookTryAgainButton).performClick();
        // getStatus is null when no sync request was recorded for this account and authority, so
        // neither try-again button requested a sync.
        assertNull(ShadowContentResolver.getStatus(account, app.getString(R.string.authority)));
    }

    @Test
    public void taskSharedFromItsDetailsReachesTheFriendOnTheirNextSync() throws Exception {
        // The sync makes the contact a local user, so it appears in the share list.
        runContactsSync();
        // A locally created task with no global id yet; the assertions below show that sharing
        // gets it one from the backend.
        Task task = new Task("pick up the keys", 0, 1, 200);
        task.setCreatedBy(myId);
        MarkoDatabaseHelper.getInstance(app).getTaskDao().addOrUpdateTask(task);
        // The details screen looks the task up by the local id passed as TASK_DETAIL_ID.
        TaskDetailsActivity details = Robolectric.buildActivity(TaskDetailsActivity.class,
                new Intent().putExtra("TASK_DETAIL_ID", task.getId())).setup().get();
        runStartedServices();

        details.findViewById(R.id.shareBtnContainer).performClick();
        // The share button starts ShareActivity for a result; its intent is reused to build the
        // share screen, so that screen gets the same extras.
        ShadowActivity.IntentForResult request = shadowOf(details).getNextStartedActivityForResult();
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class, request.intent).setup().get();
        row(share, "Bobby").performClick();
        share.findViewById(R.id.fab).performClick();
        assertTrue(share.isFinishing());
        // Robolectric does not pass results between activities built separately, so the share
        // screen's result code and intent are handed to the details screen here.
        shadowOf(details).receiveResult(request.intent, shadowOf(share).getResultCode(), shadowOf(share).getResultIntent());
        // Running the started services again sends the shared task to the backend. Afterwards the
        // task has a global id, lists the contact among its users and appears in the second user's
        // server tasks.
        runStartedServices();

        Task stored = MarkoDatabaseHelper.getInstance(app).getTaskDao().getTaskById(task.getId());
        assertTrue(stored.getGlobalId() > 0);
        assertTrue(stored.getUsersOnTask().contains(MarkoDatabaseHelper.getInstance(app).getUserDao().getUserByGlobalId((long) bobId)));
        JsonArray bobsTasks = serverTasks(bobToken);
        assertEquals("pick up the keys", bobsTasks.get(0).getAsJsonObject().get("text").getAsString());
    }

    @Test
    public void taskTextIsSharedBySms() {
        // With the extra package installed and a default SMS package set, position 1 of the apps
        // grid is the SMS entry in this test.
        installWhatsApp();
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.android.messaging");
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class, shareIntent()).setup().get();
        assertEquals("Share", share.getToolbar().getTitle().toString());

        GridView apps = (GridView) share.findViewById(R.id.chatAppsGrid);
        apps.getAdapter().getView(1, null, apps).performClick();
        Intent sms = shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        assertEquals("com.android.messaging", sms.getPackage());
        // The SMS body is the task text followed by the app's fixed suffix.
        assertEquals("pick up the keys - via MarkO at www.taskapp.example/download", sms.getStringExtra("sms_body"));
    }

    @Test
    public void friendsAreInvitedThroughAMessagingAppFromTheGangScreen() {
        installWhatsApp();
        TaskActivity activity = drawerScreen(R.id.drawerFriendsButton);

        GridView apps = (GridView) activity.findViewById(R.id.chatAppsGrid);
        // Position 0 of the grid is the package installed by installWhatsApp.
        apps.getAdapter().getView(0, null, apps).performClick();
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("com.whatsapp", sent.getPackage());
        // The invitation is sent as ACTION_SEND, addressed to the installed package and carrying
        // the invitation string.
        assertEquals(app.getString(R.string.invitation_text), sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void pushFromAnotherUserShowsItsNotificationAndSyncsTheTasks() throws Exception {
        // Acting as the second user, this posts a task that lists the signed-in user among its
        // users, so the next task sync has something to bring down.
        post("/marko/public/v2/synctasks", bobToken, "timestamp", "2014-01-01 00:00:00", "data",
                "[{\"id\":1,\"text\":\"fix the bike\",\"status\":1,\"usersOnTask\":[{\"id\":" + myId + "}]}]");

        // The push payload travels as a JSON string. Its originator is the second user, not the
        // signed-in one, and with that originator a notification is shown.
        app.sendBroadcast(new Intent("com.parse.push.intent.RECEIVE").putExtra("com.parse.Data",
                "{\"message\":\"fix the bike\",\"messageTitle\":\"Bob shared a task\",\"originator\":\"" + bobId + "\"}"));
        shadowOf(Looper.getMainLooper()).idle();

        // The notification is posted under id 5 and takes its title from the payload's
        // messageTitle.
        Notification shown = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(5);
        assertEquals("Bob shared a task", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // Running the service the push started syncs tasks, and the shared task is then found
        // among the tasks with status 3.
        runStartedServices();
        assertEquals("fix the bike", MarkoDatabaseHelper.getInstance(app).getTaskDao().getTasksByStatus(3).get(0).getText());
    }

    private Intent shareIntent() {
        // The task goes to the share screen serialized as JSON in this extra.
        return new Intent(app, ShareActivity.class).putExtra("com.alrero.unltd.mk.projectmarkoEXTRA_SHARE_TASK_JSON",
                new Gson().toJson(new Task("pick up the keys", 0, 1, 200)));
    }

    /**
     * Registering a PackageInfo with the shadow package manager is enough for the app to see the
     * package as installed.
     */
    private void installWhatsApp() {
        PackageInfo whatsapp = new PackageInfo();
        whatsapp.packageName = "com.whatsapp";
        whatsapp.applicationInfo = new ApplicationInfo();
        whatsapp.applicationInfo.packageName = "com.whatsapp";
        whatsapp.applicationInfo.name = "WhatsApp";
        shadowOf(app.getPackageManager()).installPackage(whatsapp);
    }

    @Test
    public void ownContactPushStartsTheContactsSync() {
        // Here the push names the signed-in user as originator and sets contact_notification.
        app.sendBroadcast(new Intent("com.parse.push.intent.RECEIVE").putExtra("com.parse.Data",
                "{\"message\":\"\",\"messageTitle\":\"\",\"originator\":\"" + myId + "\",\"contact_notification\":true}"));
        shadowOf(Looper.getMainLooper()).idle();

        // The push requests exactly one contacts sync for the account and posts no notification
        // under id 5.
        assertEquals(1, ShadowContentResolver.getStatus(account, app.getString(R.string.authority)).syncRequests);
        assertNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(5));
    }

    /** The list row that shows the given name. */
    private static View row(Activity activity, String name) {
        StickyListHeadersListView list = (StickyListHeadersListView) activity.findViewById(R.id.shareUserList);
        // Only rows that currently exist as children of the wrapped ListView are searched, which
        // is why tests lay the list out before looking.
        ViewGroup rows = list.getWrappedList();
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView text = (TextView) rows.getChildAt(i).findViewById(R.id.shareTaskUserName);
            // contentEquals compares the name directly against the CharSequence the TextView
            // holds.
            if (text != null && name.contentEquals(text.getText())) {
                // The name view's parent is the row that takes the click.
                return (View) text.getParent();
            }
        }
        // An AssertionError makes a missing row fail the calling test at once.
        throw new AssertionError("No row shows " + name);
    }

    /** Runs the contacts sync the way Android's sync manager runs the adapter the app's sync service binds. */
    private ContactSyncAdapter runContactsSync() {
        ContactsSyncService service = Robolectric.setupService(ContactsSyncService.class);
        // Binding with the sync-adapter action is how the platform reaches the service's adapter.
        service.onBind(new Intent("android.content.SyncAdapter"));
        ContactSyncAdapter adapter;
        try {
            // The service keeps the adapter in a static field named syncAdapter, which is why
            // field.get takes null; if the field is renamed, this becomes an AssertionError.
            Field field = ContactsSyncService.class.getDeclaredField("syncAdapter");
            field.setAccessible(true);
            adapter = (ContactSyncAdapter) field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // Runs on the test thread with an empty extras bundle, no provider client and a new
        // SyncResult, so any exception, such as the refused phone book, reaches the caller.
        adapter.onPerformSync(account, new Bundle(), app.getString(R.string.authority), null, new SyncResult());
        // Delivers the UI updates the sync posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
        return adapter;
    }

    /** Robolectric's content resolver has no sync queue to ask; the tests run each sync themselves and see the listeners. */
    @Implements(ContentResolver.class)
    public static class SyncShadow extends ShadowContentResolver {
        static final List<Object> listeners = new ArrayList<>();

        @Implementation
        protected static boolean isSyncPending(Account account, String authority) {
            // Always reports no pending sync, so code that checks for one never waits on it.
            return false;
        }

        @Implementation
        protected static Object addStatusChangeListener(int mask, SyncStatusObserver callback) {
            // The callback serves as its own handle, so removeStatusChangeListener drops it from
            // the list when given the same object.
            listeners.add(callback);
            return callback;
        }

        @Implementation
        protected static void removeStatusChangeListener(Object handle) {
            listeners.remove(handle);
        }
    }

    /** The phone book: one contact, Bobby, with Bob's number (a provider that serves no rows but these). */
    public static class PhoneBook extends ContactsSyncProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // The contacts URI returns one contact, id 1, named Bobby, with no photo.
            if (uri.equals(ContactsContract.Contacts.CONTENT_URI)) {
                MatrixCursor contacts = new MatrixCursor(new String[]{ContactsContract.Contacts._ID,
                        ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.PHOTO_THUMBNAIL_URI});
                contacts.addRow(new Object[]{1, "Bobby", null});
                return contacts;
            }
            // Every other URI returns version and number columns. All URIs except the email one
            // get a single row with version 1 and the verified number, so email lookups find
            // nothing.
            MatrixCursor rows = new MatrixCursor(new String[]{ContactsContract.RawContacts.VERSION, ContactsContract.CommonDataKinds.Phone.NUMBER});
            if (!uri.equals(ContactsContract.CommonDataKinds.Email.CONTENT_URI)) {
                rows.addRow(new Object[]{1, BOB_PHONE});
            }
            return rows;
        }
    }
}
