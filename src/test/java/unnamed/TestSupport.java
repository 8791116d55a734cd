/*
 * Helpers shared by the Robolectric tests. Backend is a JUnit rule that starts BackendServer on
 * server_url's port before a test and stops it after; post, register, signedIn and serverTasks
 * talk to it over HTTP as another device would. offlineUser instead stores a local user and marks
 * sign-in as skipped, for tests with no server. taskScreen and runStartedServices run the task
 * list and the TaskManager intent services on the test thread, so a test can click, drain the
 * service queue and then read the database in a fixed order.
 */
package unnamed;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alrero.unltd.mk.projectmarko.R;
import com.alrero.unltd.mk.projectmarko.activity.TaskActivity;
import com.alrero.unltd.mk.projectmarko.dao.TaskManager;
import com.alrero.unltd.mk.projectmarko.model.User;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPausedLooper;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import backendstub.BackendServer;

/**
 * The set-up the tests share: the backend stand-in, accounts on it, the task screen and the services it starts.
 * (The app's singletons are reset for each test by TestMarkoApplication.)
 */
public final class TestSupport {

    /**
     * Static helpers only; no instances.
     */
    private TestSupport() {
    }

    /** The backend stand-in, with empty data, on server_url's port for the length of each test. */
    public static class Backend extends ExternalResource {
        @Override
        public void before() throws Exception {
            BackendServer.start(Uri.parse(app().getString(R.string.server_url)).getPort());
        }

        @Override
        public void after() {
            BackendServer.stop();
        }
    }

    public static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A form POST to the stand-in, as another device would send it. */
    public static JsonObject post(String path, String authToken, String... form) throws Exception {
        // The varargs are name and value pairs, so there must be an even number;
        // "email","a@b","password","pw" becomes email=a%40b&password=pw, with only the values
        // URL-encoded.
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < form.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], "UTF-8"));
        }
        // The path is appended to server_url as it stands, so it must start with a slash.
        HttpURLConnection connection = (HttpURLConnection) new URL(app().getString(R.string.server_url) + path).openConnection();
        // Sending a body makes HttpURLConnection use POST.
        connection.setDoOutput(true);
        // register passes null, so public calls go without the X-Auth-Token header.
        if (authToken != null) {
            connection.setRequestProperty("X-Auth-Token", authToken);
        }
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        // Reading the response throws on an error status, so a failed call fails the test rather
        // than returning JSON.
        try (InputStream in = connection.getInputStream()) {
            return new JsonParser().parse(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    /** Registers an account on the stand-in; its data holds the token and the user. */
    public static JsonObject register(String email, String password, String name) throws Exception {
        // The response's data object holds the token and the user.
        return post("/marko/public/register", null, "email", email, "password", password, "name", name).getAsJsonObject("data");
    }

    /** Registers an account on the stand-in and stores it as the app's user. */
    public static User signedIn(String name, String phone, String email) throws Exception {
        JsonObject data = register(email, "pw", name);
        // The user's token and global id come from the registration response.
        User user = new User(name, "", phone, email, data.get("token").getAsString(), data.getAsJsonObject("user").get("id").getAsInt());
        MarkoDatabaseHelper.getInstance(app()).getUserDao().saveUser(user);
        return user;
    }

    /** A user stored on the phone alone, who skipped the sign-in: no backend sync. */
    public static User offlineUser() {
        // Global id 7; the skipped flag makes the app treat sign-in as skipped.
        User me = new User("Ann", "Lee", "+38970000001", "ann@example.com", "token", 7);
        MarkoDatabaseHelper.getInstance(app()).getUserDao().saveUser(me);
        AppPreferences.getInstance(app()).setSkipped(true);
        return me;
    }

    /** The tasks the server holds for the given account. */
    public static JsonArray serverTasks(String authToken) throws Exception {
        // An early timestamp and an empty task list ask for everything the server holds without
        // sending any; the tasks sit two "data" levels down.
        return post("/marko/public/v2/synctasks", authToken, "timestamp", "2014-01-01 00:00:00", "data", "[]")
                .getAsJsonObject("data").getAsJsonObject("data").getAsJsonArray("tasks");
    }

    /** Runs the task services started so far (and those they start), as Android would, then the main looper's work. */
    public static void runStartedServices() {
        // Drains the started-service queue, including services started while earlier ones ran;
        // intents for other services are taken off the queue without running.
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (TaskManager.class.getName().equals(intent.getComponent().getClassName())) {
                // Create, handleIntent and destroy run the service's work on the test thread, so
                // it is finished before the loop reads the next intent.
                Robolectric.buildIntentService(TaskManager.class, intent).create().handleIntent().destroy();
            }
        }
        // Delivers what the services posted to the main thread, such as list refreshes.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The task list started with the intent, with the services it started run. */
    public static TaskActivity taskScreen(Intent intent) {
        // setup runs create, start and resume, then the services the screen started on opening are
        // run.
        TaskActivity activity = Robolectric.buildActivity(TaskActivity.class, intent).setup().get();
        runStartedServices();
        return activity;
    }

    /** The screen the task list's drawer button opens. */
    public static TaskActivity drawerScreen(int button) {
        // The button is clicked on a fully set up task screen, and the looper is idled so the
        // fragment change has happened.
        TaskActivity activity = taskScreen(new Intent());
        activity.findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The texts a list's rows show in their view of the given id. */
    public static List<String> rows(Activity activity, int list, int text) {
        // Only rows the RecyclerView has bound are its children, and each must contain the given
        // text view.
        ViewGroup rows = (ViewGroup) activity.findViewById(list);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            texts.add(((TextView) rows.getChildAt(i).findViewById(text)).getText().toString());
        }
        return texts;
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Runs the main looper's work, waiting up to ten seconds for what other threads post to it, until done. */
    public static void idleUntil(BooleanSupplier done) {
        // Needs Robolectric's paused looper mode, whose shadow can poll the main queue.
        ShadowPausedLooper looper = Shadow.extract(Looper.getMainLooper());
        // At most 100 rounds of waiting up to 100 ms for a message from another thread and then
        // running what is due; if done never holds it returns after about ten seconds and the
        // caller's assertions fail instead.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            looper.poll(100);
            looper.idleFor(Duration.ofMillis(10));
        }
    }
}
