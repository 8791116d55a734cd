package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static unnamed.StartApp.runStartedServices;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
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
import com.alrero.unltd.mk.projectmarko.syncadapters.ContactsSyncService;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowTelephony;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import backendstub.BackendServer;
import de.greenrobot.event.EventBus;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Friends, sharing and push, each from the screen a user starts it on, against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SharingTest.SyncShadow.class)
public class SharingTest {
    private static final String BOB_PHONE = "+14155550123";
    private final Context app = RuntimeEnvironment.getApplication();
    private Account account;
    private int myId;
    private String bobToken;
    private int bobId;

    @Before
    public void setUp() throws Exception {
        // The app's singletons keep the first context (and the bus its subscribers); each test has a new application.
        for (Class<?> singleton : new Class<?>[]{AppPreferences.class, AlarmScheduler.class, RecurrentAlarmScheduler.class,
                MessagingAppLister.class, SyncState.class, EventBus.class, ContactsSyncService.class}) {
            Field instance = singleton.getDeclaredField(singleton == EventBus.class ? "defaultInstance"
                    : singleton == ContactsSyncService.class ? "syncAdapter" : "instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        MarkoDatabaseHelper.getInstance(app).clearDatabase();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        BackendServer.start(Uri.parse(app.getString(R.string.server_url)).getPort());
        JsonObject me = post("/marko/public/register", null, "email", "ana@example.com", "password", "pw", "name", "Ana")
                .getAsJsonObject("data");
        myId = me.getAsJsonObject("user").get("id").getAsInt();
        MarkoDatabaseHelper.getInstance(app).getUserDao().saveUser(
                new User("Ana", "", "+14155550100", "ana@example.com", me.get("token").getAsString(), myId));
        JsonObject bob = post("/marko/public/register", null, "email", "bob@example.com", "password", "pw", "name", "Bob")
                .getAsJsonObject("data");
        bobToken = bob.get("token").getAsString();
        bobId = bob.getAsJsonObject("user").get("id").getAsInt();
        post("/app/public/getsmscode", bobToken, "phone_number", BOB_PHONE);
        post("/app/public/verifysmscode", bobToken, "phone_token", BackendServer.lastSent(BOB_PHONE));
        account = new Account("ana@example.com", app.getString(R.string.account_type));
        shadowOf(AccountManager.get(app)).addAccount(account);
        ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, new PhoneBook());
    }

    @After
    public void tearDown() {
        BackendServer.stop();
    }

    @Test
    public void gangScreenListsTheFriendsTheContactsSyncFound() {
        runContactsSync();

        TaskActivity activity = friendsScreen();

        UserShareAdapter friends = (UserShareAdapter) ((StickyListHeadersListView) activity.findViewById(R.id.shareUserList)).getAdapter();
        assertEquals(1, friends.getCount());
        assertEquals("Bobby", friends.getItem(0).getName());
        assertEquals(bobId, friends.getItem(0).getGlobalId());
    }

    @Test
    public void friendPutIntoFamilyIsStoredSentWithTheNextSyncAndFiltered() throws Exception {
        runContactsSync();
        TaskActivity activity = friendsScreen();

        row(activity, "Bobby").performClick();
        PopupWindow picker = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView groups = (ListView) picker.getContentView();
        groups.getAdapter().getView(0, null, groups).performClick();
        picker.dismiss();
        assertTrue(MarkoDatabaseHelper.getInstance(app).getUserDao().getUserByGlobalId((long) bobId).isFamily());

        runContactsSync();
        JsonArray myFriends = post("/app/public/v2/synccontacts", MarkoDatabaseHelper.getInstance(app).getUserDao().getApiToken(),
                "numbers", "{\"numbers\":[]}", "timestamp", "2014-01-01 00:00:00").getAsJsonArray("friends");
        assertEquals("1", myFriends.get(0).getAsJsonObject().get("family").getAsString());
        assertEquals(0, MarkoDatabaseHelper.getInstance(app).getUserDao().getUsersToBeUpdated().size());

        ((TextView) activity.findViewById(R.id.familyFilter)).performClick();
        UserShareAdapter filtered = (UserShareAdapter) ((StickyListHeadersListView) activity.findViewById(R.id.shareUserList)).getAdapter();
        assertEquals(0, filtered.getHeaderId(0));
        assertEquals("Family/", ((TextView) filtered.getHeaderView(0, null, null)).getText().toString());
    }

    @Test
    public void taskSharedFromItsDetailsReachesTheFriendOnTheirNextSync() throws Exception {
        runContactsSync();
        Task task = new Task("pick up the keys", 0, 1, 200);
        task.setCreatedBy(myId);
        MarkoDatabaseHelper.getInstance(app).getTaskDao().addOrUpdateTask(task);
        TaskDetailsActivity details = Robolectric.buildActivity(TaskDetailsActivity.class,
                new Intent().putExtra("TASK_DETAIL_ID", task.getId())).setup().get();
        runStartedServices();

        details.findViewById(R.id.shareBtnContainer).performClick();
        ShadowActivity.IntentForResult request = shadowOf(details).getNextStartedActivityForResult();
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class, request.intent).setup().get();
        row(share, "Bobby").performClick();
        share.findViewById(R.id.fab).performClick();
        assertTrue(share.isFinishing());
        shadowOf(details).receiveResult(request.intent, shadowOf(share).getResultCode(), shadowOf(share).getResultIntent());
        runStartedServices();

        Task stored = MarkoDatabaseHelper.getInstance(app).getTaskDao().getTaskById(task.getId());
        assertTrue(stored.getGlobalId() > 0);
        assertTrue(stored.getUsersOnTask().contains(MarkoDatabaseHelper.getInstance(app).getUserDao().getUserByGlobalId((long) bobId)));
        JsonArray bobsTasks = post("/marko/public/v2/synctasks", bobToken, "timestamp", "2014-01-01 00:00:00", "data", "[]")
                .getAsJsonObject("data").getAsJsonObject("data").getAsJsonArray("tasks");
        assertEquals("pick up the keys", bobsTasks.get(0).getAsJsonObject().get("text").getAsString());
    }

    @Test
    public void taskTextIsSharedThroughAMessagingAppOrSms() {
        installWhatsApp();
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.android.messaging");
        Task task = new Task("pick up the keys", 0, 1, 200);
        Intent open = new Intent(app, ShareActivity.class).putExtra("com.alrero.unltd.mk.projectmarkoEXTRA_SHARE_TASK_JSON",
                new com.google.gson.Gson().toJson(task));
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class, open).setup().get();

        GridView apps = (GridView) share.findViewById(R.id.chatAppsGrid);
        apps.getAdapter().getView(0, null, apps).performClick();
        Intent sent = shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("com.whatsapp", sent.getPackage());
        assertEquals("pick up the keys - via MarkO at www.taskapp.example/download", sent.getStringExtra(Intent.EXTRA_TEXT));

        apps.getAdapter().getView(1, null, apps).performClick();
        Intent sms = shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        assertEquals("com.android.messaging", sms.getPackage());
        assertEquals("pick up the keys - via MarkO at www.taskapp.example/download", sms.getStringExtra("sms_body"));
    }

    @Test
    public void friendsAreInvitedThroughAMessagingAppFromTheGangScreen() {
        installWhatsApp();
        TaskActivity activity = friendsScreen();

        GridView apps = (GridView) activity.findViewById(R.id.chatAppsGrid);
        apps.getAdapter().getView(0, null, apps).performClick();
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("com.whatsapp", sent.getPackage());
        assertEquals(app.getString(R.string.invitation_text), sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void pushFromAnotherUserShowsItsNotificationAndSyncsTheTasks() throws Exception {
        post("/marko/public/v2/synctasks", bobToken, "timestamp", "2014-01-01 00:00:00", "data",
                "[{\"id\":1,\"text\":\"fix the bike\",\"status\":1,\"usersOnTask\":[{\"id\":" + myId + "}]}]");

        app.sendBroadcast(new Intent("com.parse.push.intent.RECEIVE").putExtra("com.parse.Data",
                "{\"message\":\"fix the bike\",\"messageTitle\":\"Bob shared a task\",\"originator\":\"" + bobId + "\"}"));
        shadowOf(Looper.getMainLooper()).idle();

        Notification shown = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(5);
        assertEquals("Bob shared a task", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        runStartedServices();
        assertEquals("fix the bike", MarkoDatabaseHelper.getInstance(app).getTaskDao().getTasksByStatus(3).get(0).getText());
    }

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
        app.sendBroadcast(new Intent("com.parse.push.intent.RECEIVE").putExtra("com.parse.Data",
                "{\"message\":\"\",\"messageTitle\":\"\",\"originator\":\"" + myId + "\",\"contact_notification\":true}"));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, ShadowContentResolver.getStatus(account, app.getString(R.string.authority)).syncRequests);
        assertNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(5));
    }

    /** Opens the friends screen from the task list's drawer. */
    private TaskActivity friendsScreen() {
        TaskActivity activity = Robolectric.buildActivity(TaskActivity.class).setup().get();
        runStartedServices();
        activity.findViewById(R.id.drawerFriendsButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The list row that shows the given name. */
    private static View row(Activity activity, String name) {
        StickyListHeadersListView list = (StickyListHeadersListView) activity.findViewById(R.id.shareUserList);
        ViewGroup rows = list.getWrappedList();
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView text = (TextView) rows.getChildAt(i).findViewById(R.id.shareTaskUserName);
            if (text != null && name.contentEquals(text.getText())) {
                return (View) text.getParent();
            }
        }
        throw new AssertionError("No row shows " + name);
    }

    /** Runs the contacts sync the way Android's sync manager runs the adapter the app's sync service binds. */
    private void runContactsSync() {
        ContactsSyncService service = Robolectric.setupService(ContactsSyncService.class);
        service.onBind(new Intent("android.content.SyncAdapter"));
        try {
            Field adapter = ContactsSyncService.class.getDeclaredField("syncAdapter");
            adapter.setAccessible(true);
            ((ContactSyncAdapter) adapter.get(null)).onPerformSync(account, new Bundle(),
                    app.getString(R.string.authority), null, new SyncResult());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A form POST to the stand-in, as another device would send it. */
    private JsonObject post(String path, String authToken, String... form) throws Exception {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < form.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(app.getString(R.string.server_url) + path).openConnection();
        connection.setDoOutput(true);
        if (authToken != null) {
            connection.setRequestProperty("X-Auth-Token", authToken);
        }
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getInputStream()) {
            return new JsonParser().parse(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    /** Robolectric's content resolver has no sync queue to ask; the tests run each sync themselves. */
    @Implements(ContentResolver.class)
    public static class SyncShadow extends ShadowContentResolver {
        @Implementation
        protected static boolean isSyncPending(Account account, String authority) {
            return false;
        }

        @Implementation
        protected static Object addStatusChangeListener(int mask, SyncStatusObserver callback) {
            return callback;
        }

        @Implementation
        protected static void removeStatusChangeListener(Object handle) {
        }
    }

    /** The phone book: one contact, Bobby, with Bob's number. */
    public static class PhoneBook extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            if (uri.equals(ContactsContract.Contacts.CONTENT_URI)) {
                MatrixCursor contacts = new MatrixCursor(new String[]{ContactsContract.Contacts._ID,
                        ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.PHOTO_THUMBNAIL_URI});
                contacts.addRow(new Object[]{1, "Bobby", null});
                return contacts;
            }
            MatrixCursor rows = new MatrixCursor(new String[]{ContactsContract.RawContacts.VERSION, ContactsContract.CommonDataKinds.Phone.NUMBER});
            if (!uri.equals(ContactsContract.CommonDataKinds.Email.CONTENT_URI)) {
                rows.addRow(new Object[]{1, BOB_PHONE});
            }
            return rows;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
