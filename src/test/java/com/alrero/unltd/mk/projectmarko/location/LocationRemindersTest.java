/*
 * Runs the location reminders end to end. A boot broadcast or the task screen starts MainService,
 * locations go in through the platform location manager, and run() pumps the loopers and hands
 * each started MainService intent to one ServiceController. PlacesServer answers place searches on
 * the port from the places_url resource and counts the requests. Tests read the location request
 * intervals, the active notifications, the stored request areas, and the markers TaskMapFragment
 * adds when a notification's Show on Map action is followed.
 */
package com.alrero.unltd.mk.projectmarko.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationRequest;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.alrero.unltd.mk.projectmarko.R;
import com.alrero.unltd.mk.projectmarko.activity.CreateTaskActivity;
import com.alrero.unltd.mk.projectmarko.activity.TaskActivity;
import com.alrero.unltd.mk.projectmarko.activity.TasksSummaryActivity;
import com.alrero.unltd.mk.projectmarko.fragment.TaskMapFragment;
import com.alrero.unltd.mk.projectmarko.model.Geofencable;
import com.alrero.unltd.mk.projectmarko.model.Place;
import com.alrero.unltd.mk.projectmarko.model.PlaceGeometry;
import com.alrero.unltd.mk.projectmarko.model.PlaceLocation;
import com.alrero.unltd.mk.projectmarko.model.RequestArea;
import com.alrero.unltd.mk.projectmarko.model.Task;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import placesstub.PlacesServer;
import unnamed.AppPreferences;
import unnamed.DateFormats;
import unnamed.GeofenceManager;
import unnamed.GeofenceRemover;
import unnamed.MarkoDatabaseHelper;
import unnamed.NotificationHelper;
import unnamed.TestSupport;

/**
 * The location reminders, run from MainService's own start on locations given to the platform location manager,
 * with the places web service stand-in answering the place searches.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationRemindersTest {
    // in Skopje: 500 m north of a cash machine, then on the way to it, then at it
    static final double LNG = 21.43152;
    /**
     * A degree of latitude is about 111 km, so START lies about 480 m north of AT_ATM and HALFWAY
     * about 235 m.
     */
    static final double START = 42.00075, HALFWAY = 41.99850, AT_ATM = 41.99640;

    private Application context;
    private LocationManager locations;
    /**
     * One controller, made from the first MainService intent run() sees and reused after; startId
     * gives each startCommand a new id.
     */
    private ServiceController<MainService> service;
    private int startId;

    @Rule
    public final TestSupport.Backend backend = new TestSupport.Backend();

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // The places server listens on the places_url port, so the app's place searches reach it.
        PlacesServer.start(Uri.parse(context.getString(R.string.places_url)).getPort());
        locations = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Location and GPS are on, so the service's requests register and simulated locations are
        // delivered.
        shadowOf(locations).setLocationEnabled(true);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    @After
    public void tearDown() {
        // Destroying the service ends its work before the next test, and stopping PlacesServer
        // frees its port for the next start.
        if (service != null) service.destroy();
        PlacesServer.stop();
    }

    @Test
    public void bootStartsTheServiceWhichAsksForLocationsAndActivities() {
        boot();

        assertNotNull(service);
        // the fused request at the interval for an unknown activity (3 minutes)
        assertTrue(intervals().contains(180000L));
        // activity recognition answers the service once locations show walking: the on-foot interval
        walkTo(START);
        walkTo(HALFWAY);
        // The unknown-activity interval must also be gone, so the on-foot request replaces it
        // rather than adding to it.
        assertTrue(intervals().contains(70000L));
        assertFalse(intervals().contains(180000L));
    }

    @Test
    public void taskForAKindOfPlaceNotifiesNearOneOnceWithinTheFrequencyAndShowsItsPlacesOnTheMap() throws Exception {
        atmTask();
        boot();

        walkTo(START);
        walkTo(HALFWAY);
        assertNull(geoNotification());
        walkTo(AT_ATM);
        Notification shown = geoNotification();
        assertNotNull(shown);
        // its summary screen lists the task
        Intent[] opens = shadowOf(shown.contentIntent).getSavedIntents();
        // The content intent can carry a stack; the last intent is the screen a tap shows, so the
        // summary is built from it.
        TasksSummaryActivity summary = Robolectric.buildActivity(TasksSummaryActivity.class, opens[opens.length - 1]).setup().get();
        View card = ((RecyclerView) summary.findViewById(R.id.tasksSuggestedPlacesRecyclerView)).getChildAt(0);
        assertEquals("cash machine", ((TextView) card.findViewById(R.id.tasksSummaryCardTitle)).getText().toString());
        assertEquals("take out cash", ((TextView) card.findViewById(R.id.tasksSummaryItemTitle)).getText().toString());

        // out and back in again within the frequency set in Settings: no second notification
        notifications().cancelAll();
        // All notifications were cleared first, so a null result below can only mean none was
        // posted on re-entry.
        walkTo(HALFWAY);
        walkTo(AT_ATM);
        assertNull(geoNotification());

        // the cash machines the service fetched, within 1000 m of here
        assertEquals(Arrays.asList("Bazaar Gate ATM", "Centar Commercial Bank", "Square Cash Point", "Vardar Savings Bank"),
                markersOnMapFrom(shown));
    }

    @Test
    public void taskForOneSpecificPlaceNotifiesOnArrival() throws Exception {
        // The task refers to the stored place row, so the place is saved before the task.
        Place bakery = new Place(0, "Square Bakery", new PlaceGeometry(new PlaceLocation(41.997, 21.4319)), null,
                "Makedonija 3, Skopje", 0, "skp-bake-01", 0, 0, Place.TYPE_SPECIFIC, 200);
        db().getPlaceDao().save(bakery);
        Task task = new Task("buy bread", Place.TYPE_SPECIFIC, 1, 0);
        task.setPlace(bakery);
        task.setGlobalId(72);
        db().getTaskDao().addOrUpdateTask(task);
        boot();

        walkTo(START);
        // At 42.0000 the walker is about 335 m from the bakery, so nothing fires; the final move
        // ends about 18 m from it.
        walkTo(42.0000);
        assertNull(geoNotification());
        move(41.99715, 21.4318, 1.4f);
        assertEquals(Arrays.asList("Square Bakery"), markersOnMapFrom(geoNotification()));
    }

    @Test
    public void placesAreFetchedOncePerAreaAndAgainOnLeavingIt() {
        atmTask();
        boot();
        walkTo(START);
        // The first location makes the service fetch the places around it from PlacesServer.
        int fetched = PlacesServer.requests();
        assertTrue(fetched > 0);

        // inside the 1000 m area the stored places are used
        walkTo(HALFWAY);
        // 42.0040 is about 360 m north of START, still inside the area fetched there.
        walkTo(42.0040);
        assertEquals(fetched, PlacesServer.requests());
        // leaving it fetches the places around the new position
        walkTo(42.0120);
        // 42.0120 is about 1250 m from START, outside the 1000 m area, so exactly one more request
        // is made and an area now covers that spot.
        assertEquals(fetched + 1, PlacesServer.requests());
        assertEquals(1, db().getRequestAreaDao().getRequestAreasWithin(1, new LatLng(42.0120, LNG)).size());
    }

    @Test
    public void drivingShortensTheLocationIntervalAndWidensTheReminderRadius() {
        atmTask();
        boot();
        walkTo(START);
        walkTo(HALFWAY);
        assertTrue(intervals().contains(70000L));
        assertNull(geoNotification()); // 250 m from the cash machine: outside the 200 m on foot

        // At 15 m/s the same position gets the 10 s interval and the wider radius, so the
        // notification appears without moving.
        move(HALFWAY, LNG, 15f);
        assertTrue(intervals().contains(10000L));
        assertFalse(intervals().contains(70000L));
        assertNotNull(geoNotification()); // inside the 800 m in a vehicle
    }

    @Test
    public void locationOffArmsTheReminderAndLocationOnClearsIt() {
        boot();
        walkTo(START);

        shadowOf(locations).setLocationEnabled(false);
        // With location off, the service stores a date for the location-off reminder.
        run();
        assertTrue(AppPreferences.getInstance(context).getLocationOffNotificationDate() > 0);
        // the reminder that MainService's timer (a java.util.Timer, real time) shows 20 minutes later
        NotificationHelper.getInstance().showReminderNotification(context, "Tap here to take care of it",
                "Your location reminders are off", 0L, false, false, false, 100);

        // The reminder posted above uses id 100, the id geoNotification skips; switching location
        // back on must cancel it and clear the date.
        shadowOf(locations).setLocationEnabled(true);
        run();
        assertEquals(0L, (long) AppPreferences.getInstance(context).getLocationOffNotificationDate());
        assertEquals(0, notifications().getActiveNotifications().length);
    }

    @Test
    public void afterSignInTheTaskScreenStartsTheRemindersWithNoBoot() throws Exception {
        TestSupport.signedIn("Ana", null, "ana@example.com");
        atmTask();
        // After sign-in, building the task screen starts MainService, which run() then picks up
        // with no boot broadcast.
        Robolectric.buildActivity(TaskActivity.class).setup();
        run();

        walkTo(START);
        walkTo(HALFWAY);
        walkTo(AT_ATM);
        assertNotNull(geoNotification());
    }

    @Test
    public void anAreaExitBeforeAnyLocationFixIsTakenAndTheFirstFixSetsTheRemindersUp() throws Exception {
        atmTask();
        // an area fetched on an earlier day, 11 km north
        RequestArea area = new RequestArea(new LatLng(42.1, LNG), 1000, DateFormats.getInstance().getUtcFormat()
                .format(new Date()), db().getPlaceTypeDao().getPlaceTypeByValue("atm"));
        db().getRequestAreaDao().save(area);
        // its exit starts the service before the platform has any location
        Method toIntent = GeofencingEvent.class.getDeclaredMethod("toIntent", int.class, List.class);
        toIntent.setAccessible(true);
        Intent exit = (Intent) toIntent.invoke(null, Geofence.GEOFENCE_TRANSITION_EXIT, Arrays.asList(area.toGeofence()));
        // The intent is started straight at MainService with the geofence-update action, before
        // any location is known.
        context.startService(exit.setClass(context, MainService.class).putExtra("ARG_GEOFENCE_TYPE", 2)
                .setAction("com.alrero.unltd.mk.projectmarko.ACTION_GEOFENCE_UPDATE"));
        run();

        // the first fix (with no speed, so no change of activity reloads the tasks) sets the reminders up around it
        move(START, LNG, -1);
        assertTrue(PlacesServer.requests() > 0);
    }

    @Test
    public void aGeoBatchOfFiveTasksOfAKindOfPlaceIsShownBesideAReminder() {
        // A reminder is posted first, so the count below shows the geo batch sits beside it rather
        // than replacing it.
        NotificationHelper.getInstance().showReminderNotification(context, "pay the rent", "Due now", 90L, false, true,
                false, 0);
        ArrayList<Task> tasks = new ArrayList<>();
        for (int i = 1; i <= 5; i++) {
            Task task = new Task("cash " + i, Place.TYPE_CATEGORY, 1, 0);
            task.setPlaceType(db().getPlaceTypeDao().getPlaceTypeByValue("atm")); // as stored: no descriptions yet
            task.setGlobalId(80 + i);
            tasks.add(task);
        }
        // The batch goes with an empty map and empty JSON object and array strings, so only the
        // task list shapes what is posted.
        NotificationHelper.getInstance().sendGeoNotification(context, tasks, new HashMap<Long, String>(), "{}", "[]");

        List<String> titles = new ArrayList<>();
        for (StatusBarNotification shown : notifications().getActiveNotifications()) {
            titles.add(String.valueOf(shown.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE)));
        }
        assertEquals(7, titles.size()); // the reminder, the summary and the five tasks
        assertTrue(titles.contains("Due now"));
    }

    @Test
    public void geofenceResultsAreBroadcastOnceWithTheirMessage() {
        final List<String> heard = new ArrayList<>();
        // These names are the package name with the suffix appended directly, and the filter must
        // match them exactly to hear the results.
        IntentFilter filter = new IntentFilter("com.alrero.unltd.mk.projectmarkoACTION_GEOFENCES_DELETED");
        filter.addAction("com.alrero.unltd.mk.projectmarkoACTION_GEOFENCES_ERROR");
        filter.addCategory("com.alrero.unltd.mk.projectmarkoCATEGORY_LOCATION_SERVICES");
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent.getStringExtra("com.alrero.unltd.mk.projectmarkoEXTRA_GEOFENCE_STATUS"));
            }
        }, filter);
        GoogleApiClient client = new GoogleApiClient.Builder(context).build();

        new GeofenceRemover(client, context).removeGeofencesByIds(Arrays.asList("Place-3"));
        // Location is switched off before the add, and that makes the add report the
        // geofence-not-available message.
        shadowOf(locations).setLocationEnabled(false);
        Place bakery = new Place(3, "Square Bakery", new PlaceGeometry(new PlaceLocation(41.997, 21.4319)), null,
                "Makedonija 3, Skopje", 0, "skp-bake-01", 0, 0, Place.TYPE_SPECIFIC, 200);
        new GeofenceManager(client, context).addGeofences(Arrays.asList((Geofencable) bakery));
        // Local broadcasts run on the main looper, so idling it delivers both results to the
        // receiver in order.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList("Geofences removed", context.getString(R.string.geofence_not_available)), heard);
    }

    @Test
    public void placeSuggestionsCountNoRowsBeforeAnyMatch() {
        CreateTaskActivity create = Robolectric.buildActivity(CreateTaskActivity.class).setup().get();
        assertEquals(0, ((AutoCompleteTextView) create.findViewById(R.id.createTaskLocation)).getAdapter().getCount());
    }

    // ---- helpers

    private void atmTask() {
        // A category task for the stored atm place type, with a server id set.
        Task task = new Task("take out cash", Place.TYPE_CATEGORY, 1, 0);
        task.setPlaceType(db().getPlaceTypeDao().getPlaceTypeByValue("atm"));
        task.setGlobalId(71);
        db().getTaskDao().addOrUpdateTask(task);
    }

    /** Taps the notification's "Show on Map" and reads the task map's markers. */
    @SuppressWarnings("unchecked")
    private List<String> markersOnMapFrom(Notification shown) throws Exception {
        // actions[1] must be Show on Map; the last intent saved in its pending intent opens
        // TaskActivity with the map.
        assertEquals("Show on Map", shown.actions[1].title.toString());
        Intent[] opens = shadowOf(shown.actions[1].actionIntent).getSavedIntents();
        TaskActivity activity = Robolectric.buildActivity(TaskActivity.class, opens[opens.length - 1]).setup().get();
        // Idling lets the map fragment finish setup and add its markers before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        TaskMapFragment map = (TaskMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        List<String> titles = new ArrayList<>();
        Field added = TaskMapFragment.class.getDeclaredField("markersByKey"); // the markers the map fragment added
        added.setAccessible(true);
        // markersByKey is private and read by reflection; the titles from every key are merged and
        // sorted, so map order has no effect.
        for (List<Marker> markers : ((Map<String, ArrayList<Marker>>) added.get(map)).values()) {
            for (Marker marker : markers) titles.add(marker.getTitle());
        }
        Collections.sort(titles);
        return titles;
    }

    private MarkoDatabaseHelper db() {
        return MarkoDatabaseHelper.getInstance(context);
    }

    private NotificationManager notifications() {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private void boot() {
        // The boot broadcast starts MainService, and run() then creates the service from the
        // intent it left.
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        run();
    }

    private void walkTo(double lat) {
        // Every walking step reports 1.4 m/s.
        move(lat, LNG, 1.4f);
    }

    private void move(double lat, double lng, float speed) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        // A negative speed leaves the location with no speed at all; the area-exit test uses this.
        if (speed >= 0) location.setSpeed(speed);
        location.setAccuracy(10);
        // Moving the main looper a minute ahead before the times are stamped puts each location a
        // minute after the last, in both wall and elapsed time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locations).simulateLocation(location);
        run();
    }

    /**
     * Runs the main and worker loopers, 4 s at a time, and hands each started service intent to the service, until all
     * is done (at least 8 s, for the notification batch).
     */
    private void run() {
        // At most 100 rounds, 400 s of main-looper time; the loop ends sooner once nothing is
        // waiting and the main looper is idle.
        for (int round = 0; round < 100; round++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                // The main looper's clock does not run the other loopers, so each is drained on
                // its own every round.
                if (looper != Looper.getMainLooper()) shadowOf(looper).idle();
            }
            Intent started = shadowOf(context).getNextStartedService();
            if (started != null && !MainService.class.getName().equals(started.getComponent().getClassName())) {
                continue; // the task screen's other services
            } else if (started == null) {
                // Returns no earlier than round 2, after three 4 s steps (12 s), and only when no
                // intent is waiting and the main looper is idle.
                if (round > 1 && shadowOf(Looper.getMainLooper()).isIdle()) return;
            } else if (service == null) {
                // The first MainService intent creates the controller and runs onCreate; later
                // intents reuse it with a new start id.
                service = Robolectric.buildService(MainService.class, started).create().startCommand(0, ++startId);
            } else {
                service.withIntent(started).startCommand(0, ++startId);
            }
        }
    }

    private List<Long> intervals() {
        List<Long> intervals = new ArrayList<>();
        // Only GPS provider requests are read; their intervals show which activity the service is
        // set for.
        for (LocationRequest request : shadowOf(locations).getLocationRequests(LocationManager.GPS_PROVIDER)) {
            intervals.add(request.getIntervalMillis());
        }
        return intervals;
    }

    private Notification geoNotification() {
        for (StatusBarNotification shown : notifications().getActiveNotifications()) {
            // Any active notification not under id 100, the location-off reminder's id in this
            // file, counts as the geo notification.
            if (shown.getId() != 100) return shown.getNotification();
        }
        return null;
    }
}
