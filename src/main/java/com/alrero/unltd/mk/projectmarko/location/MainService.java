/*
 * Runs in the background to remind the user of tasks when they come near matching places.
 * initializeTasks loads active tasks and splits them into tasks tied to a place type and tasks
 * tied to one place. It fills tasksByPlaceType, tasksByPlace and activeAreasByPlaceType, which the
 * geofence handlers read later. refreshGeofences registers geofences around nearby request areas,
 * the clusters of places inside them and single places, and calls fetchNewPlaces for a type when
 * no stored area covers the user. Geofence and activity-recognition results arrive as intents
 * through onHandleIntent. Detected movement sets the location interval and geofence radii, and
 * entering a geofence sends a notification limited by per-place and per-type timeouts, which are
 * kept as JSON in preferences.
 */
package com.alrero.unltd.mk.projectmarko.location;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.Toast;

import com.alrero.unltd.mk.projectmarko.R;
import com.alrero.unltd.mk.projectmarko.activity.MapTestActivity;
import com.alrero.unltd.mk.projectmarko.model.Cluster;
import com.alrero.unltd.mk.projectmarko.model.Geofencable;
import com.alrero.unltd.mk.projectmarko.model.GetPlacesResponse;
import com.alrero.unltd.mk.projectmarko.model.LocationInfo;
import com.alrero.unltd.mk.projectmarko.model.Place;
import com.alrero.unltd.mk.projectmarko.model.PlaceRequestParameters;
import com.alrero.unltd.mk.projectmarko.model.PlaceType;
import com.alrero.unltd.mk.projectmarko.model.RadarSearchResponse;
import com.alrero.unltd.mk.projectmarko.model.RequestArea;
import com.alrero.unltd.mk.projectmarko.model.Task;
import com.alrero.unltd.mk.projectmarko.service.NonStopIntentService;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import unnamed.GeoUtils;
import unnamed.GeofenceManager;
import unnamed.GeofenceRemover;
import unnamed.ActivityDetectionRequester;
import unnamed.ActivityStatusCallback;
import unnamed.DateFormats;
import de.greenrobot.event.EventBus;
import unnamed.LocationClient;
import unnamed.LocationUpdater;
import unnamed.MarkoDatabaseHelper;
import unnamed.NotificationHelper;
import unnamed.PlacesCallback;
import unnamed.PlacesFetchTask;
import unnamed.GeoNotificationTimer;
import unnamed.AppPreferences;
import unnamed.TaskList;
import unnamed.Logger;

/**
 * Implements both GoogleApiClient callback interfaces so it can be handed to LocationClient.init,
 * and so location and activity updates start again each time the client connects.
 */
public class MainService extends NonStopIntentService implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    /**
     * Used only to tag the connection-suspended and connection-failed log lines.
     */
    private final String logTag = this.getClass().getSimpleName();

    /**
     * onHandleIntent dispatches on these action strings. Both start actions do the same work,
     * while the activity-recognition and geofence actions carry Play services results.
     */
    private static final String ACTION_ACTIVITY_RECOGNITION = "com.alrero.unltd.mk.projectmarko.ACTION_ACTIVITY_RECOGNITION";
    private static final String ACTION_GEOFENCE_UPDATE = "com.alrero.unltd.mk.projectmarko.ACTION_GEOFENCE_UPDATE";
    private static final String ACTION_START_FROM_BOOT = "com.alrero.unltd.mk.projectmarko.ACTION_START_FROM_BOOT";
    private static final String ACTION_START_FROM_ACTIVITY = "com.alrero.unltd.mk.projectmarko.ACTION_START_FROM_ACTIVITY";

    /**
     * Gets the first chance to handle each geofence intent in onGeofenceUpdate. Its
     * createPendingIntents result is also passed to geofenceRemover whenever all geofences are
     * cleared before a reload.
     */
    private GeofenceManager geofenceManager;

    private GeofenceRemover geofenceRemover;

    /**
     * requestUpdates is called on every start action and on every onConnected, so activity updates
     * are requested again after each reconnection.
     */
    private ActivityDetectionRequester activityRecognizer;

    private ActivityStatusCallback activityStatusCallback;

    /**
     * Stays false until initializeTasks completes with a last known location. Until then, location
     * and geofence callbacks load the tasks first.
     */
    private boolean active;

    /**
     * Tasks that have a place type, keyed by that type. Such a task never appears in tasksByPlace,
     * even if it also has a place. initializeTasks replaces the whole map, and the cluster handler
     * and handleActivityRecognition read it.
     */
    private HashMap<PlaceType, ArrayList<Task>> tasksByPlaceType;

    /**
     * For each place type, the request areas the user is currently inside. refreshGeofences
     * creates a key only for types that have at least one request area within 5000 m, and the
     * region handler skips every area whose type has no key.
     */
    private HashMap<PlaceType, ArrayList<RequestArea>> activeAreasByPlaceType;

    /**
     * Tasks tied to one specific place. Lookups go through HashMap, so the Place loaded from the
     * database in handlePlaceGeofenceUpdate must be equal, by equals and hashCode, to the instance
     * stored here by initializeTasks.
     */
    private HashMap<Place, ArrayList<Task>> tasksByPlace;

    /**
     * The current GeoNotificationTimer. While it reports active, sendNotification adds data to it
     * instead of creating another one.
     */
    private GeoNotificationTimer notificationQueue;

    /**
     * One-shot timer for the location-off reminder. It is cancelled when location becomes
     * available again.
     */
    private Timer reminderTimer;

    // maps that contain info about the last notification date for certain placetype and place
    private HashMap<String, String> placeTypeTimeouts;
    /**
     * Keys are place ids for placeTimeouts and place type values for placeTypeTimeouts, and values
     * are timestamps formatted with the UTC format from DateFormats. onCreate restores both maps,
     * and onUnbind and onDestroy write each one back only when it is not empty.
     */
    private HashMap<String, String> placeTimeouts;

    /**
     * Optional map screen attached through setMapActivity. Every drawing call checks it for null,
     * so the service works without it.
     */
    private MapTestActivity mapActivity;

    /**
     * Latest detected movement type, starting as UNKNOWN. It chooses the location interval and the
     * place and cluster radii. While it is STILL, TILTING or UNKNOWN, geofence entries send no
     * notification.
     */
    private int activityType;

    private final IBinder binder = new LocalBinder();

    /**
     * Search radius in meters for each place type id, used by fetchNewPlaces. It starts at 1000
     * for a type and becomes the distance to the farthest result whenever a search returns 200 or
     * more places.
     */
    private HashMap<Long, Double> placeRadii = new HashMap<Long, Double>();

    /**
     * Starts the service with the boot action. onHandleIntent treats it exactly like the action
     * sent by startFromActivity.
     */
    public static void startFromBoot(Context context) {
        Intent service = new Intent(context, MainService.class);
        service.setAction(ACTION_START_FROM_BOOT);
        context.startService(service);
    }

    public static void startFromActivity(Context context) {
        Intent service = new Intent(context, MainService.class);
        service.setAction(ACTION_START_FROM_ACTIVITY);
        context.startService(service);
    }

    /**
     * Calls the super constructor with a name for the worker thread.
     */
    public MainService() {
            super("MainService");
    }

    /**
     * Restores the timeout maps, sets up location updates and the geofence and activity helpers on
     * the shared API client, and registers for EventBus events. No tasks are loaded here; that
     * waits for the first location result, geofence event or bound map screen.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        Logger.debug("in onCreate");
        //initialize the placeTypesTimeouts, placesTimeouts

        Gson gson = new Gson();
        // A missing value or an empty JSON object gives a fresh empty map. Any other stored string
        // is parsed by Gson into a String-to-String map.
        if (AppPreferences.getInstance(this).getNotificationTimeoutsPlace() != null && !AppPreferences.getInstance(this).getNotificationTimeoutsPlace().equals("{}")) {
            Logger.debug("the timeout in the shared preferences is " + AppPreferences.getInstance(this).getNotificationTimeoutsPlace());
            Type type = new TypeToken<HashMap<String, String>>(){}.getType();
            placeTimeouts = gson.fromJson(AppPreferences.getInstance(this).getNotificationTimeoutsPlace(), type);
        }else {
            placeTimeouts = new HashMap<String, String>();
        }

        // Same restore rule as for place timeouts, applied to the place type timeouts.
        if (AppPreferences.getInstance(this).getNotificationTimeoutsPlaceType() != null && !AppPreferences.getInstance(this).getNotificationTimeoutsPlaceType().equals("{}")) {
            Type type = new TypeToken<HashMap<String, String>>(){}.getType();
            Logger.debug("the timeout in the shared preferences is " + placeTypeTimeouts);
            placeTypeTimeouts = gson.fromJson(AppPreferences.getInstance(this).getNotificationTimeoutsPlaceType(), type);
        }else {
            placeTypeTimeouts = new HashMap<String, String>();
        }
        // The service is passed as the context and as both connection callbacks, so onConnected
        // and onConnectionFailed receive the client's events.
        LocationClient.init(this,this,this);
        // Every helper built on LocationClient.getInstance() is inside this one try. If any step
        // throws, the helpers after it stay null and the error is only logged.
        try {
            LocationUpdater.init(LocationClient.getInstance().getApiClient(), this, new LocationCallback() {
                @Override
                public void onLocationResult(LocationResult locationResult) {
                    Logger.debug("onLocationResult the location is " + locationResult.getLastLocation());
                    // active turns true only once initializeTasks runs with a last known location.
                    // Each location result therefore retries the full load until one succeeds.
                    if (!isActive()) {
                        initializeTasks(null);
                    }
                    try {
                        if (mapActivity != null) {
                            mapActivity.showLocation(LocationUpdater.getInstance().getLastLocation());
                        }
                    }catch (Exception e) {
                        Logger.error(e.getMessage());
                    }
                }

                @Override
                public void onLocationAvailability(LocationAvailability locationAvailability) {
                    Logger.debug("onLocationAvailability, Location availability changed " + locationAvailability);
                    // Example of the weekly gate: 7*24*60*60*1000 = 604,800,000 ms, which still
                    // fits in an int. A stored date of 0 is the epoch, so the first outage after a
                    // reset always passes and schedules the reminder.
                    if (!locationAvailability.isLocationAvailable()) {
                        // if the location services are off, pass a week before they notify the user
                        Date now = new Date();
                         Date LocationNotificationDate = new Date(AppPreferences.getInstance(MainService.this).getLocationOffNotificationDate());
                        Logger.debug("onLocationAvailability, LocationNotificationDate is " + LocationNotificationDate);
                        if ((now.getTime() - LocationNotificationDate.getTime()) > 7 * 24 * 60 *60 * 1000) {
                            Logger.debug("onLocationAvailability, LocationNotificationDate, passes the if");
                            // The current time is stored before the timer is scheduled. Further
                            // unavailable callbacks within the next week therefore schedule
                            // nothing new.
                            AppPreferences.getInstance(MainService.this).setLocationOffNotificationDate(new Date().getTime());
                            // set a timer that will notify the user in 20 minutes
                            reminderTimer = new Timer();
                            reminderTimer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    Logger.debug("onLocationAvailability, LocationNotificationDate, in the timer execution");
                                    // Notification id 100 is the same id cancelled below when
                                    // location comes back.
                                    NotificationHelper.getInstance().showReminderNotification(MainService.this, "Tap here to take care of it", "Your location reminders are off", 0L, false, false, false, 100);
                                    AppPreferences.getInstance(MainService.this).setSkipLocationServices(false);
                                }
                            }, 20 * 60 * 1000);
                        }
                    } else {
                        // The stored date is reset to 0 only when a reminder timer exists. That
                        // lets the next outage schedule a reminder right away; without a timer,
                        // the weekly gate still applies.
                        if ((reminderTimer != null)) {
                            Logger.debug("onLocationAvailability, in the else the timer is not null");
                            reminderTimer.cancel();
                            AppPreferences.getInstance(MainService.this).setLocationOffNotificationDate(0L);
                        }
                        // if they are on and the notification exists cancel it
                        Logger.debug("onLocationAvailability, in the else");
                        // Runs on every available callback, whether or not a reminder was ever
                        // shown.
                        NotificationHelper.getInstance().cancelNotification(MainService.this, 100);
                    }
                }
            });
            // All four helpers share the one API client from LocationClient.
            geofenceManager = new GeofenceManager(LocationClient.getInstance().getApiClient(), this);

            geofenceRemover = new GeofenceRemover(LocationClient.getInstance().getApiClient(),this);

            activityRecognizer = new ActivityDetectionRequester(LocationClient.getInstance().getApiClient(), this);

            activityStatusCallback = new ActivityStatusCallback(LocationClient.getInstance().getApiClient(), this);
        }catch(Exception e) {
            Logger.error(e.getMessage());
        }

        // Until the first recognition result arrives, the location interval is 180000 ms and
        // geofence entries stay silent.
        activityType = DetectedActivity.UNKNOWN;

        // onEventAsync(TaskList) receives the events. onDestroy unregisters, matching this call.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onHandleIntent(final Intent intent) {
        Logger.debug("in onHandleIntent");
        // Null intents and unknown actions do nothing. An activity-recognition intent without a
        // result is also ignored.
        if (intent != null) {
            final String action = intent.getAction();

                // Both start actions restart location updates with the current interval and
                // request activity updates again.
                if (ACTION_START_FROM_BOOT.equals(action)) {
                    Logger.debug("in onHandleIntent start from boot");
                    updateLocationRequest();
                    startActivityRecognition();
                } else if (ACTION_START_FROM_ACTIVITY.equals(action)){
                    updateLocationRequest();
                    startActivityRecognition();
                    Logger.debug("in onHandleIntent from activity");
                } else if (ACTION_ACTIVITY_RECOGNITION .equals(action)) {
                    Logger.debug("in onHandleIntent activity recognition");

                    if (ActivityRecognitionResult.hasResult(intent)) {
                        handleActivityRecognition(intent);
                    }
                } else if (ACTION_GEOFENCE_UPDATE.equals(action)) {
                    Logger.debug("in onHandleIntent geofence update");
                    onGeofenceUpdate(intent);
                }
            }
        }

    /**
     * Initializes new tasks with existing RequestArea-s
     * @param currentTasks the tasks to use, or null to load them from the database
     */
    public synchronized void initializeTasks(ArrayList<Task> currentTasks) {
        // initialize from database
        if (currentTasks == null) {
            // A null argument means the tasks are reloaded from the database. onEventAsync passes
            // the changed list it received, and every other caller in this class passes null.
            currentTasks = MarkoDatabaseHelper.getInstance(this).getTaskDao().getTasksByStatus(1);
        }

        // Groups are built in local maps and assigned to the fields together at the end, so a
        // reader never sees a half-filled map.
        HashMap<PlaceType, ArrayList<Task>> tempPlaceTypes = new HashMap<PlaceType, ArrayList<Task>>();
        HashMap<Place, ArrayList<Task>> tempPlaces = new HashMap<Place, ArrayList<Task>>();
        // Reset before refreshGeofences, which adds a key again only for types with request areas
        // near the user.
        activeAreasByPlaceType = new HashMap<PlaceType, ArrayList<RequestArea>>();
        ArrayList<Geofencable> placesToBeAdded = new ArrayList<Geofencable>();

        // Clears the map before the geofences are drawn again below.
        if (mapActivity != null) {
            mapActivity.clearMap();
        }
        Logger.debug("In initializeTasks the size of currentTasks is  " + currentTasks.size());
        for (Task t : currentTasks) {
            Logger.debug("In initializeTasks the task is " + t);
            // A task with both a place type and a place is grouped only by type. A task with
            // neither is skipped.
            if (t.getPlaceType() != null) {
                if (tempPlaceTypes.get(t.getPlaceType()) == null) {
                    tempPlaceTypes.put(t.getPlaceType(), new ArrayList<Task>());
                }
                Logger.debug("in initializeTasks task.getplacetype is " + t.getPlaceType());
                tempPlaceTypes.get(t.getPlaceType()).add(t);
            } else if (t.getPlace() != null){
                // List.contains uses equals, so each distinct place has its radius set and is
                // geofenced only once, even when several tasks share it.
                if (!placesToBeAdded.contains(t.getPlace())){
                    // Integer division maps the radius preference onto small steps: 0 to 2 gives
                    // 1, 3 to 5 gives 2 and 6 to 8 gives 3. That step and activityType decide the
                    // place's radius.
                    int notificationRadius = 1 + (AppPreferences.getInstance(this).getNotificationRadius() / 3);
                    t.getPlace().setRadiusBasedOnActivityType(activityType, notificationRadius);
                    placesToBeAdded.add(t.getPlace());
                }
                if (tempPlaces.get(t.getPlace()) == null) {
                    tempPlaces.put(t.getPlace(),new ArrayList<Task>());
                }
                tempPlaces.get(t.getPlace()).add(t);
            }
        }
        tasksByPlaceType = tempPlaceTypes;
        tasksByPlace = tempPlaces;
        Logger.debug("toBeAdded size vo initialize tasks e " + placesToBeAdded.size());
        // Passes every place type that has tasks and every distinct single place. refreshGeofences
        // does nothing when there is no last known location.
        refreshGeofences(new ArrayList<PlaceType>(tempPlaceTypes.keySet()), placesToBeAdded);
        // The service counts as active only after a full initialization, which refreshGeofences
        // makes only with a last known location; without one the next location result tries again.
        try {
            // If getInstance throws, active keeps its previous value.
            setActive(LocationUpdater.getInstance().getLastLocation() != null);
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }

        Logger.debug("on the end of initializeTasks");
    }

    /**
     * Restarts location updates with an interval chosen by the detected movement: the faster the
     * movement, the shorter the interval. For example, IN_VEHICLE uses 10000 ms (10 s), ON_BICYCLE
     * 20 s, RUNNING 50 s, ON_FOOT 70 s and WALKING 100 s. UNKNOWN, STILL and any other type use
     * 180 s.
     */
    private void updateLocationRequest() {

        try {
            // Stops the previous request first, so only the new interval stays in effect.
            cancelLocationUpdates();
        }catch (Exception e) {
            Logger.error(e.getMessage());
        }
         LocationRequest locationRequest = LocationRequest.create();
        long interval;
        switch(activityType) {
            case DetectedActivity.ON_FOOT:
                interval = 70000;
                break;
            case DetectedActivity.WALKING:
                interval = 100000;
                break;
            case DetectedActivity.UNKNOWN:
                interval = 180000;
                break;
            case DetectedActivity.ON_BICYCLE:
                interval = 20000;
                break;
            case DetectedActivity.IN_VEHICLE:
                interval = 10000;
                break;
            case DetectedActivity.RUNNING:
                interval = 50000;
                break;
             default:
                 interval = 180000;
        }
            locationRequest.setInterval(interval);
        // Balanced power accuracy is used for every movement type; only the interval changes.
        locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

        // Set the fastest update interval to 5 seconds
        locationRequest.setFastestInterval(1000 * 5);
        try {
            // Any failure to start updates is only logged, and the service keeps whatever location
            // it last had.
            LocationUpdater.getInstance().startLocationUpdates(locationRequest);
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }}

    /**
     * Stops location updates
     */
    private void cancelLocationUpdates() {
      Logger.debug("cancel location updates true");

        try {
            LocationUpdater.getInstance().stopLocationUpdates();
        }catch (Exception e) {
            Logger.error(e.getMessage());
        }
    }
    /**
     * Called from both start actions and from onConnected. It throws if activityRecognizer was
     * never built in onCreate.
     */
    private void startActivityRecognition() {
        activityRecognizer.requestUpdates();
    }

    /**
     * When the most probable activity is UNKNOWN, the highest-confidence known activity is used
     * instead. For example, UNKNOWN 60, WALKING 30 and STILL 10 give WALKING. Ties keep the first
     * one seen, because the comparison is a strict greater-than. If only UNKNOWN is listed,
     * activity ends up null and nothing changes.
     */
    private void handleActivityRecognition(Intent intent) {
        ActivityRecognitionResult activityRecognitionResult = ActivityRecognitionResult.extractResult(intent);
            DetectedActivity activity = activityRecognitionResult.getMostProbableActivity();
        if (activity.getType() == DetectedActivity.UNKNOWN) {
            activity = null;
            for (DetectedActivity detectedActivity : activityRecognitionResult.getProbableActivities()) {
                Logger.debug("One of the detected activities is " + detectedActivity.getType() + " with confidense " + detectedActivity.getConfidence());
                if (detectedActivity.getType() != DetectedActivity.UNKNOWN && (activity == null || detectedActivity.getConfidence() > activity.getConfidence())) {
                    activity = detectedActivity;
                }
            }
        }
        Logger.debug("the activity is changed ");
        // Work is done only when the type actually differs from the stored one, so repeated
        // results of the same type are ignored.
        if (activity != null && isActivityChanged(activity.getType())) {
            Logger.debug("the activity is changed and different than the previous one, now is " + activity.toString());

            activityType = activity.getType();

            // Applies the new location interval before any geofence work.
            updateLocationRequest();

            // Before the first full load, only the interval changes. After it, all geofences are
            // removed and rebuilt, because place and cluster radii depend on activityType.
            if (isActive()) {
                geofenceRemover.removeGeofencesByIntents(geofenceManager.createPendingIntents());
            // Clusters are rebuilt before initializeTasks, so the geofences it adds read clusters
            // that were saved with the new radius.
            for (PlaceType pt : tasksByPlaceType.keySet()) {
                clusterPlaces(pt);
            }
                if (mapActivity != null) {
                    mapActivity.showActivityType(activityType);
                }
                initializeTasks(null);
            }
        }
    }

    /**
     * Checks if the detected activity has changed from the previous one
     * @param newActivity the newly detected activity type
     * @return true if the activity type differs from the current one
     */
    private boolean isActivityChanged(int newActivity) {
        return activityType != newActivity;
    }

    /**
     * Searches for places of one type around center in the background through PlacesFetchTask; the
     * callback handles the response later. A radar response with status OK or ZERO_RESULTS saves
     * the places, records the searched area, re-clusters the type and refreshes its geofences. A
     * radar response with any other status does nothing, and a non-radar response is only logged.
     */
    public void fetchNewPlaces(final LatLng center, final PlaceType placeType) {

        // A type searched for the first time starts at 1000 m.
        if (placeRadii.get(placeType.getId()) == null) {
            placeRadii.put(placeType.getId(), 1000D);
        }

        Double radius = placeRadii.get(placeType.getId());

        // The stored radius is truncated for the request, so 1534.7 m is sent as 1534.
        new PlacesFetchTask(this, 2, new PlaceRequestParameters(center.latitude, center.longitude).addRadius(radius.intValue()).addType(placeType.getValue()), new PlacesCallback() {
            @Override
            public void onPlacesReceived(GetPlacesResponse response) {
                if (response instanceof RadarSearchResponse) {
                    RadarSearchResponse rsResponse = (RadarSearchResponse) response;
                    Logger.debug("in getNewPlaces the places fetched number is " + rsResponse.getPlaces().size());
                    Logger.debug("in getNewPlaces the places fetched are " + rsResponse.getPlaces());
                    // ZERO_RESULTS still saves the request area below. The next refresh then finds
                    // the user inside that area and does not search again while they stay there.
                    if (rsResponse.getStatus().equals("OK") || rsResponse.getStatus().equals("ZERO_RESULTS")) {
                        if (rsResponse.getStatus().equals("OK") ) {

                            // sort the response list by distance from the center
                            Collections.sort(rsResponse.getPlaces(), new Comparator<Place>() {
                                @Override
                                public int compare(Place lhs, Place rhs) {
                                    return comparePlaces(lhs, rhs);
                                }

                                public int comparePlaces(Place lhs, Place rhs) {
                                    LatLng left = new LatLng(lhs.getLatitude(), lhs.getLongitude());
                                    LatLng right = new LatLng(rhs.getLatitude(), rhs.getLongitude());
                                    // Returns only the sign of the difference. Casting the double
                                    // to int would turn differences such as -0.6 m into 0 and
                                    // treat distinct distances as equal.
                                    double result = GeoUtils.distanceMeters(center, left) - GeoUtils.distanceMeters(center, right);
                                    if (result < 0) {
                                        return -1;
                                    } else if (result > 0) {
                                        return 1;
                                    } else {
                                        return 0;
                                    }
                                }

                            });
                            // The farthest place, later used to size the next search.
                            Place lastValidPlace = rsResponse.getPlaces().get(rsResponse.getPlaces().size() - 1);

                            //check how many are already in the db and how many of the new ones are out of the radius

                            int repetitionCount = 0;
                            int outOfRadiusCount = 0;

                            for (Place place : rsResponse.getPlaces()) {

                                // The repetition and out-of-radius counts are only logged. Every
                                // place in the response is passed to saveAll regardless.
                                if (MarkoDatabaseHelper.getInstance(MainService.this).getPlaceDao().findExisting(place) == null){
                                    if (GeoUtils.distanceMeters(center, place.getLocation()) > radius) {
                                        outOfRadiusCount++;
                                    }
                                }else {
                                    repetitionCount++;
                                }
                            }
                            ArrayList<PlaceType> placeTypes = new ArrayList<PlaceType>();
                            placeTypes.add(placeType);
                            // All places are saved for this one place type, including those
                            // already stored or outside the radius.
                            MarkoDatabaseHelper.getInstance(MainService.this).getPlaceDao().saveAll((ArrayList<Place>) rsResponse.getPlaces(), placeTypes);
                            Logger.debug("in getNewPlaces the repetitionCount = " + repetitionCount + " and out of radius is " + outOfRadiusCount);
                            // Example: 200 results with the farthest at 1534.7 m set the next
                            // radius for this type to 1534.7. Fewer than 200 results reset it to
                            // 1000.
                            if (rsResponse.getPlaces().size() >= 200) {
                                //set the radius for this placetype to be the radius from center to last place
                                Double radius = GeoUtils.distanceMeters(center, new LatLng(lastValidPlace.getLatitude(),lastValidPlace.getLongitude()));
                                placeRadii.put(placeType.getId(), radius);
                            } else {
                                placeRadii.put(placeType.getId(), 1000D);
                            }
                        }
                        // The area is saved with the radius used for this request, not the updated
                        // one, and is stamped with the current UTC time.
                        MarkoDatabaseHelper.getInstance(MainService.this).getRequestAreaDao().save(new RequestArea(center, radius, DateFormats.getInstance().getUtcFormat().format(new Date()), placeType));

                        // cluster them
                        clusterPlaces(placeType);
                        ArrayList<PlaceType> tempPlaceTypes = new ArrayList<PlaceType>();
                        tempPlaceTypes.add(placeType);
                        refreshGeofences(tempPlaceTypes, null);
                    }
                } else {
                    Logger.warn("There was an error with the request, the response status is " + response.getStatus());
                }

            }
        }).execute();
    }

//     cluster the places of a place type: takes the places stored in the database, sorts them by longitude and groups the ones that fall close to each other

    private void clusterPlaces(PlaceType placeType) {

        ArrayList<Place> allPlaces = MarkoDatabaseHelper.getInstance(this).getPlaceDao().getPlacesByType(placeType);
        Logger.debug("in cluster the size of allPlaces is " + allPlaces.size());
        //sort them by longitude
        Collections.sort(allPlaces, new Comparator<Place>() {
            @Override
            public int compare(Place lhs, Place rhs) {
                return comparePlaces(lhs, rhs);
            }

           public int comparePlaces(Place lhs, Place rhs) {
                if(lhs.getLongitude() < rhs.getLongitude()) {
                    return -1;
                } else if (lhs.getLongitude() > rhs.getLongitude()){
                    return 1;
                } else {
                    return 0;
                }
           }
        });

        ArrayList<Cluster> clusters = new ArrayList<Cluster>();

        // The loop ends because each pass removes at least the seed place.
        while (allPlaces.size() > 0) {

            ArrayList<Place> elementsToRemove = new ArrayList<Place>();
            // Built from 200 and the seed place; the radius is then set from activityType and the
            // radius step.
            Cluster currentCluster = new Cluster(200,allPlaces.get(0));

            // Same step as in initializeTasks: the preference divided by 3, plus 1.
            int notificationRadius = 1 + (AppPreferences.getInstance(this).getNotificationRadius() / 3);

            currentCluster.setRadiusBasedOnActivityType(activityType,
                                                        notificationRadius);

            currentCluster.setPlaceType(placeType);

            clusters.add(currentCluster);
            allPlaces.remove(0);

            // Matches are collected and removed after the loop, because removing from allPlaces
            // during the for-each would throw ConcurrentModificationException.
            for (Place place : allPlaces) {
                if (GeoUtils.distanceMeters(currentCluster.getCenter(), place.getLocation()) <= currentCluster.getRadius()) {
                    elementsToRemove.add(place);
                    currentCluster.addMember(place);
                }
            }
            allPlaces.removeAll(elementsToRemove);

        }//while ends here

        // Old clusters for this type are deleted first, so only the new set remains. Each cluster
        // is then saved before linking, because the link uses its id.
        MarkoDatabaseHelper.getInstance(this).getClusterDao().deleteClustersByPlaceType(placeType);
        ArrayList<RequestArea> rAreas = MarkoDatabaseHelper.getInstance(this).getRequestAreaDao().getRequestAreasByType(placeType);
        Logger.debug("in cluster the size of clusters is " + clusters.size());
        for (Cluster cluster : clusters) {
            MarkoDatabaseHelper.getInstance(this).getClusterDao().saveCluster(cluster);
            for (RequestArea requestArea: rAreas) { // find for each cluster the containing areas
                // Two circles touch or overlap when the distance between centers is at most the
                // sum of their radii. For example, an area of 1000 m and a cluster of 150 m with
                // centers 1100 m apart are linked; at 1200 m apart they are not.
                if (GeoUtils.distanceMeters(requestArea.getCenter(), cluster.getCenter()) <= requestArea.getRadius() + cluster.getRadius()) {
                    MarkoDatabaseHelper.getInstance(this).getRequestAreaDao().linkCluster(requestArea.getId(), cluster.getId());
                }
            }
        }

    }

    public boolean isActive() {
        return active;
    }

    /**
     * initializeTasks is the only caller in this class.
     */
    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * Passes a geofence event to the handler for its geofence type.
     * @param intent the intent carrying the geofencing event
     */
   public void onGeofenceUpdate(Intent intent) {

       // Loading here ensures the task and area maps exist before the handlers below read them.
       // activeAreasByPlaceType is created even when no location is known yet.
       if (!isActive()) {
           initializeTasks(null);
       }

       // Only events that geofenceManager declines are dispatched by the ARG_GEOFENCE_TYPE extra.
       // A missing extra reads as -1 and reaches the default case.
       if (!geofenceManager.handleGeofenceEvent(intent)) {

           GeofencingEvent event = GeofencingEvent.fromIntent(intent);
           int transitionType = event.getGeofenceTransition();
           ArrayList<Geofence> triggeringGeofences = (ArrayList<Geofence>) event.getTriggeringGeofences();
           int geofenceType = intent.getIntExtra("ARG_GEOFENCE_TYPE", -1);

           switch (geofenceType) {
               case 0: // single place
                   handlePlaceGeofenceUpdate(transitionType, triggeringGeofences);
                   break;
               case 1: // cluster
                   handleClusterGeofenceUpdate(transitionType, triggeringGeofences);
                   break;
               case 2: // request area
                   handleRegionGeofenceUpdate(transitionType, triggeringGeofences);
                   break;
               default:
                   Logger.debug("in onGeofenceUpdate, unknown Geofence type");
                   break;
           }
       }

    }

   /**
    * Request ids have the form type, dash, numeric id. On exit, the area leaves its type's active
    * list, the geofences of its clusters are removed, and a new search starts when the user has
    * left every stored area of that type. On enter, the clusters of an area that is not yet active
    * are geofenced and drawn.
    */
   private synchronized void handleRegionGeofenceUpdate(int transitionType, ArrayList<Geofence> triggeringGeofences) {

        Logger.debug("in handleRAGeofenceUpdate the transition is " + transitionType);

        // on exit remove the geofences of the clusters in the request area
        if (transitionType == Geofence.GEOFENCE_TRANSITION_EXIT) {
            ArrayList<String> geofencesToRemove = new ArrayList<String>();
            for (Geofence geofence : triggeringGeofences) {
                if (geofence.getRequestId() != null) {
                    // For example, an id of RequestArea-42 splits into the prefix and 42, which is
                    // parsed as a long and loaded from the DAO.
                    String[] geofenceCode = geofence.getRequestId().split("-");
                    if (geofenceCode[0].equals("RequestArea")) {

                        // find the request area for this geofence
                        RequestArea currentRA = MarkoDatabaseHelper.getInstance(MainService.this).getRequestAreaDao().getRequestArea(Long.parseLong(geofenceCode[1]));
                        // As on enter, an area whose place type has no active list is skipped: none
                        // of its clusters were added at the last refresh.
                        if (activeAreasByPlaceType.get(currentRA.getPlaceType()) == null) continue;

                        Logger.debug("in handleRAGeofenceUpdate before the remove the activeAreas is " + activeAreasByPlaceType.get(currentRA.getPlaceType()));

                        // List.remove uses equals, so the area loaded from the database must be
                        // equal to the one refreshGeofences added.
                        activeAreasByPlaceType.get(currentRA.getPlaceType()).remove(currentRA);
                        Logger.debug("in handleRAGeofenceUpdate after the remove the activeAreas is " + activeAreasByPlaceType.get(currentRA.getPlaceType()));

                        // The clusters are looked up with the already reduced active list.
                        ArrayList<Cluster> currentClusters = MarkoDatabaseHelper.getInstance(MainService.this).getRequestAreaDao().getClusters(currentRA.getId(), activeAreasByPlaceType.get(currentRA.getPlaceType()));
                        currentRA.setClusters(currentClusters);
                        Logger.debug("in handleRAGeofenceUpdate in transition exit, the clusters for currentRA are " + currentRA.getClusters());
                        Logger.debug("in handleRAGeofenceUpdate in transition exit, the currentRA is  " + currentRA);
                        for (Cluster cluster : currentRA.getClusters()) {
                            // Cluster geofence ids use the same prefix that
                            // handleClusterGeofenceUpdate checks.
                            geofencesToRemove.add("Cluster-" + cluster.getId());
                        }
                        Location location = null;
                        try {
                            location = LocationUpdater.getInstance().getLastLocation();
                        } catch (Exception e){
                            Logger.error(e.getMessage());
                        }
                        // A search runs only after the last active area of this type is left and
                        // getRequestAreasWithin finds no stored area around the current location.
                        if (location != null && activeAreasByPlaceType.get(currentRA.getPlaceType()).size() == 0) {
                            ArrayList<RequestArea> currRA =  MarkoDatabaseHelper.getInstance(MainService.this).getRequestAreaDao().getRequestAreasWithin(currentRA.getPlaceType().getId(), new LatLng(location.getLatitude(), location.getLongitude()));
                            if (currRA.size() == 0) {
                                fetchNewPlaces(new LatLng(location.getLatitude(), location.getLongitude()), currentRA.getPlaceType());
                            }
                        }
                    } else {
                        Logger.warn("in handleRAGeofenceUpdate the geofence is not RA with transition exit");
                    }
                } else {
                    Logger.warn("the requestid is null, but the location is " + geofence.toString());
                }
            }
            // All cluster geofences from this event are removed in one call.
            if (geofencesToRemove.size() > 0) {
                geofenceRemover.removeGeofencesByIds(geofencesToRemove);
            }
        } else if (transitionType == Geofence.GEOFENCE_TRANSITION_ENTER) {
            ArrayList<Geofencable> toBeAdded = new ArrayList<Geofencable>();
            for (Geofence geofence: triggeringGeofences) {
                Logger.debug("in on handleRAGeofenceUpdate on transition enter, " +
                        "the geofence is " + geofence);
                String[] geofenceCode = geofence.getRequestId().split("-");
                if (geofenceCode[0].equals("RequestArea")) {
                    // find the request area for this geofence
                    RequestArea currentRA = MarkoDatabaseHelper.getInstance(MainService.this).getRequestAreaDao().getRequestArea(Long.parseLong(geofenceCode[1]));
                    // Requiring the area to be absent from the active list keeps a repeated enter
                    // from adding its clusters twice.
                    if (activeAreasByPlaceType.get(currentRA.getPlaceType()) != null && !activeAreasByPlaceType.get(currentRA.getPlaceType()).contains(currentRA)) {
                        // get the clusters for this request area
                        ArrayList<Cluster> clustersEntered = MarkoDatabaseHelper.getInstance(MainService.this).getRequestAreaDao().getClusters(currentRA.getId(), activeAreasByPlaceType.get(currentRA.getPlaceType()));
                        currentRA.setClusters(clustersEntered);
                        drawClustersOnMap(currentRA.getPlaceType(), currentRA.getClusters());
                        toBeAdded.addAll(currentRA.getClusters());
                        if (activeAreasByPlaceType.get(currentRA.getPlaceType()) != null) {
                            activeAreasByPlaceType.get(currentRA.getPlaceType()).add(currentRA);
                        }
                    }
                } else {
                    Logger.warn("in handleRAGeofenceUpdate the geofence is not RA with transition enter");
                }
            }
            if (toBeAdded.size() > 0) {
                // All entered clusters are added in a single call.
                geofenceManager.addGeofences(toBeAdded);
            }
        }
    }

    /**
     * On entering clusters while moving, gathers the tasks of each place type involved and sends
     * one combined notification if at least one type's timeout has passed. Every type in the event
     * is then stamped with the same time.
     */
    private synchronized void handleClusterGeofenceUpdate(int transitionType, ArrayList<Geofence> triggeringGeofences) {
        Logger.debug("in handleClusterGeofenceUpdate the transition is " + transitionType);

        ArrayList<Task> placesTasks = new ArrayList<Task>();
        ArrayList<String> placeTypeValues = new ArrayList<String>();
        HashMap<Long,String> placeExtras = new HashMap<Long, String>();
        HashMap<String, ArrayList<Task>> geoIds = new HashMap<String,ArrayList<Task>>();
        ArrayList<LocationInfo> locationsInfo = new ArrayList<LocationInfo>();

        Gson gson = new Gson();
        Type placesType = new TypeToken<ArrayList<Place>>(){}.getType();

        if (transitionType == Geofence.GEOFENCE_TRANSITION_ENTER) {
            Logger.debug("in handleClusterGeofenceUpdate");
            // No notifications are sent while STILL, TILTING or UNKNOWN, including before the
            // first activity result.
            if (activityType != DetectedActivity.STILL && activityType != DetectedActivity.TILTING && activityType != DetectedActivity.UNKNOWN) {
                Date notificationDate = new Date();
                boolean shouldNotify = false;

                for (Geofence geofence: triggeringGeofences) {
                    Logger.debug("in handleClusterGeofenceUpdate the affected geofence: " + geofence);

                    String[] geofenceCode = geofence.getRequestId().split("-");
                    if (geofenceCode[0].equals("Cluster")) {
                        // find the cluster for this geofence
                        Cluster cluster = MarkoDatabaseHelper.getInstance(MainService.this).getClusterDao().getClusterById(Long.parseLong(geofenceCode[1]));
                        // An unknown cluster id leaves the whole method, dropping anything already
                        // collected from earlier geofences in this event.
                        if (cluster == null) {
                            return;
                        }
                        Logger.debug("The current cluster is " + cluster);
                        PlaceType geofencePlaceType = cluster.getPlaceType();
                        Logger.debug("in handleClusterGeofenceUpdate the affected geofence is cluster of course :), the placetype is " + geofencePlaceType);
                        Logger.debug("in the cycle itShouldNotify is " + shouldNotify);

                        // Once one type qualifies, the rest are not checked, since a single
                        // qualifying type is enough to notify.
                        if (!shouldNotify) {
                                if (placeTypeTimeouts.get(geofencePlaceType.getValue()) == null) {
                                    Logger.debug("in handleClusterGeofenceUpdate The timeout for the placetype " + geofencePlaceType.getValue() + " is null");
                                    shouldNotify = true;
                                } else {
                                    Logger.debug("in handleClusterGeofenceUpdate The timeout for the placetype " + geofencePlaceType.getValue() + " is not null");
                                    try {
                                        long timeout = 0;
                                        int sensitivityMark = AppPreferences.getInstance(this).getNotificationFrequency();
                                        // The frequency preference is mapped in steps of 3: 0 to 2
                                        // gives 7,200,000 ms (2 h), 3 to 5 gives 4 h, 6 to 8 gives
                                        // 6 h, and other results fall to 4 h. For example, a
                                        // preference of 4 gives 1 + 1 = 2, which is 240 minutes.
                                        switch (1 + (sensitivityMark / 3)) {
                                            case 1:
                                                timeout = 120 * 60 * 1000;
                                                break;
                                            case 2:
                                                timeout = 240 * 60 * 1000;
                                                break;
                                            case 3:
                                                timeout = 360 * 60 * 1000;
                                                break;
                                            default:
                                                timeout = 240 * 60 * 1000;
                                                break;
                                        }


                                        // If parsing the stored timestamp fails, the exception is
                                        // caught and this type does not allow a notification.
                                        Date lastTimeoutDate = DateFormats.getInstance().getUtcFormat().parse(placeTypeTimeouts.get(geofencePlaceType.getValue()));


                                        // Example with a 4 h timeout: last notified at 10:00 and
                                        // entered at 13:59 gives 14,340,000 ms, which is below
                                        // 14,400,000, so no notification.
                                        if ((notificationDate.getTime() - lastTimeoutDate.getTime()) >= timeout) {
                                            shouldNotify = true;
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                        }
                        Logger.debug("in handleClusterGeofenceUpdate The placetypesValues are " + placeTypeValues);
                        // Each type is collected once per event even when several of its clusters
                        // trigger. Its extras come from the first cluster seen.
                        if (!placeTypeValues.contains(geofencePlaceType.getValue())) {
                            placeTypeValues.add(geofencePlaceType.getValue());
                            placesTasks.addAll(tasksByPlaceType.get(geofencePlaceType));
                            geoIds.put(geofencePlaceType.getLocInfoId(), tasksByPlaceType.get(geofencePlaceType));
                            //get the required info for the geofencePlaceType
                            if (geofencePlaceType.getDescriptions() == null) {
                                // Descriptions are loaded from the database once, in the app's
                                // language string, and then kept on the PlaceType object.
                                geofencePlaceType.setDescription(MarkoDatabaseHelper.getInstance(MainService.this).getPlaceTypeDao().getDescriptions(geofencePlaceType, getString(R.string.language)));
                            }
                            locationsInfo.add(geofencePlaceType);
                            // for each task of this place type put the serialized cluster members in the extras
                            for (Task task: tasksByPlaceType.get(geofencePlaceType)) {
                                Logger.debug("Adding in placeExtras for globalId" + task.getGlobalId() + " members " + cluster);
                                // Keyed by task global id; the value is the cluster's members as a
                                // JSON array of Place.
                                placeExtras.put(task.getGlobalId(),gson.toJson(cluster.getMembers(), placesType));
                            }
                        }
                    }
                    else {
                        Logger.warn("in handleClusterGeofenceUpdate the geofence is not Cluster with transition enter");
                    }
                }
                if (shouldNotify) {
                    Logger.debug("got into the placeTypeTimeouts sending notification");
                    for (String placeTypeValue : placeTypeValues) {
                        // All collected types are stamped, not only the one whose timeout had
                        // passed.
                        placeTypeTimeouts.put(placeTypeValue, DateFormats.getInstance().getUtcFormat().format(notificationDate));
                    }
                    sendNotification(placesTasks, placeExtras, geoIds, locationsInfo);
                } else {
                    Logger.debug("got into the placeTypeTimeouts not sending notification");
                    // The toast appears only when a map screen is attached.
                    if (mapActivity != null) Toast.makeText(mapActivity, "Not sending placetype notification because of timeout", Toast.LENGTH_SHORT).show();
                }
                if (mapActivity != null) {
                    mapActivity.showTimeouts(placeTypeTimeouts, placeTimeouts);
                }
            }


        }
    }
/**
 * Same decision as the cluster handler, but for single places and keyed by place id. Each entered
 * place adds its tasks, its LocationInfo and a one-place JSON array as extras for its tasks.
 */
private synchronized void handlePlaceGeofenceUpdate(int transitionType, ArrayList<Geofence> triggeringGeofences) {
    Logger.debug("in handleSLGeofenceUpdate, the transition is " + transitionType);


    ArrayList<Task> placesTasks = new ArrayList<Task>();
    ArrayList<String> enteredPlaceIds = new ArrayList<String>();
    HashMap<Long,String> placeExtras = new HashMap<Long, String>();
    HashMap<String, ArrayList<Task>> geoIds = new HashMap<String,ArrayList<Task>>();
    ArrayList<LocationInfo> locationsInfo = new ArrayList<LocationInfo>();

    Gson gson = new Gson();
    Type placesType = new TypeToken<ArrayList<Place>>(){}.getType();

    if (transitionType == Geofence.GEOFENCE_TRANSITION_ENTER && activityType != DetectedActivity.STILL && activityType != DetectedActivity.TILTING && activityType != DetectedActivity.UNKNOWN) {

        Date notificationDate = new Date();
        boolean shouldNotify = false;

        for (Geofence geofence: triggeringGeofences) {
            String[] geofenceCode = geofence.getRequestId().split("-");
            if (geofenceCode[0].equals("Place")) {

            // The numeric part of the id is the place's database id. The place found here is then
            // used as the key into tasksByPlace.
            Place enteredPlace = MarkoDatabaseHelper.getInstance(MainService.this).getPlaceDao().getPlace(Long.parseLong(geofenceCode[1]));

            // Uses the same frequency-to-timeout steps as the cluster handler, but checks the
            // place's own timestamp.
            if (!shouldNotify) {
                if (placeTimeouts.get(enteredPlace.getPlaceId()) == null) {
                    shouldNotify = true;
                } else {
                    try {

                        long timeout = 0;
                        int sensitivityMark = AppPreferences.getInstance(this).getNotificationFrequency();
                        switch (1 + (sensitivityMark / 3)) {
                            case 1:
                                timeout = 120 * 60 * 1000;
                                break;
                            case 2:
                                timeout = 240 * 60 * 1000;
                                break;
                            case 3:
                                timeout = 360 * 60 * 1000;
                                break;
                            default:
                                timeout = 240 * 60 * 1000;
                                break;
                        }

                        Date lastTimeoutDate = DateFormats.getInstance().getUtcFormat().parse(placeTimeouts.get(enteredPlace.getPlaceId()));

                        if ((notificationDate.getTime() - lastTimeoutDate.getTime()) >= timeout ) {
                            shouldNotify = true;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            enteredPlaceIds.add(enteredPlace.getPlaceId());
            placesTasks.addAll(tasksByPlace.get(enteredPlace));
            Logger.debug("Adding a place in placesTasks the place is " + enteredPlace);
            geoIds.put(enteredPlace.getLocInfoId(), tasksByPlace.get(enteredPlace));
            locationsInfo.add(enteredPlace);

            // A one-element list is serialized with the same Type as the cluster members, so both
            // handlers build extras of the same shape.
            ArrayList<Place> placeArrayList = new ArrayList<Place>();
            placeArrayList.add(enteredPlace);
            for (Task task: tasksByPlace.get(enteredPlace)) {
                placeExtras.put(task.getGlobalId(), gson.toJson(placeArrayList, placesType));
            }

            } else {
                Logger.warn("in handleSLGeofenceUpdate the geofence is not Place with transition enter");
            }
        }
        if (shouldNotify) {
            Logger.debug("got into the placeTimeouts sending notification");
            for (String placeId : enteredPlaceIds) {
                // Every entered place is stamped with the notification time, not only the one that
                // qualified.
                placeTimeouts.put(placeId, DateFormats.getInstance().getUtcFormat().format(notificationDate));
            }
            sendNotification(placesTasks, placeExtras, geoIds, locationsInfo);
        } else {
            Logger.debug("got into the placeTimeouts not sending notification");
            if (mapActivity != null) Toast.makeText(mapActivity, "Not sending place notification because of timeout", Toast.LENGTH_SHORT).show();
        }
        if (mapActivity != null) {
            mapActivity.showTimeouts(placeTypeTimeouts, placeTimeouts);
        }


    }


}

    /**
     * While the current GeoNotificationTimer reports active, new tasks and extras are added to it.
     * Otherwise a new timer is created and started with this data.
     */
    private void sendNotification(ArrayList<Task> tasksToBeShown, HashMap<Long, String> placesExtras, HashMap<String, ArrayList<Task>> geoidsToBeUpdated, ArrayList<LocationInfo> locationsInfo) {
        Logger.debug("In sendNotification, tasksToBeShown " + tasksToBeShown + " placesExtras " + placesExtras);
        if (notificationQueue != null && notificationQueue.isActive()) {
            Logger.debug("In sendNotification, in the if");
            notificationQueue.addData(tasksToBeShown ,placesExtras, geoidsToBeUpdated, locationsInfo);
        } else {
            Logger.debug("In sendNotification, in the else");
            notificationQueue = new GeoNotificationTimer(this, 3000, 3000, tasksToBeShown,placesExtras, geoidsToBeUpdated, locationsInfo);
            notificationQueue.start();
        }
    }

    /**
     * Does nothing without a last known location. For each given place type, it geofences every
     * stored request area within 5000 m of the user. Areas that contain the user add their
     * clusters and become active. If none contains the user, new places are searched. Single
     * places and all of these geofences are added in one call.
     */
    private synchronized void refreshGeofences(ArrayList<PlaceType> affectedPlaceTypes, ArrayList<Geofencable> geofencables) {

        Location location = null;
        try {
            location = LocationUpdater.getInstance().getLastLocation();
        } catch (Exception e){
            Logger.error(e.getMessage());
        }

        if (location != null) {
        Logger.debug("in refreshGeofences the placeTypes are " + affectedPlaceTypes + " and the geofencables are " + geofencables);
        LatLng currentLocation = new LatLng(location.getLatitude(), location.getLongitude());

        ArrayList<Geofencable> toBeAdded = new ArrayList<Geofencable>();
        if (geofencables != null && geofencables.size() > 0) {
            toBeAdded.addAll(geofencables);
            drawSingleLocationsOnMap(toBeAdded);
        }

        for (PlaceType pt : affectedPlaceTypes) {

            ArrayList<RequestArea> currentRAs = MarkoDatabaseHelper.getInstance(MainService.this).getRequestAreaDao().getRequestAreasNear(pt.getId(),
                    currentLocation,
                    5000.0);
            if (currentRAs.size() > 0) {
                if (mapActivity != null) {
                    mapActivity.addCategoryCheckbox(pt.getValue());
                    mapActivity.addCategoryCheckbox(pt.getValue() + "-cluster");
                }
                // A type with a nearby area gets a fresh, empty active list here. A type with no
                // nearby area gets no new list.
                activeAreasByPlaceType.put(pt, new ArrayList<RequestArea>());
            }
            boolean listen = false;
            Logger.debug("in refresh geofences the placetype is " + pt);
            Logger.debug("in refreshGeofences the tempRAs size is " + currentRAs.size());
            for (RequestArea currentRA : currentRAs) {
                // Containment is strict: with a 1000 m area, 999 m from its center is inside and
                // 1000 m is not.
                if (GeoUtils.distanceMeters(currentRA.getCenter(), currentLocation) < currentRA.getRadius()) {
                    listen = true;
                    // getClusters receives the active list as it was before this area is added.
                    ArrayList<Cluster> clusters = MarkoDatabaseHelper.getInstance(MainService.this).getRequestAreaDao().getClusters(currentRA.getId(), activeAreasByPlaceType.get(pt));
                    drawClustersOnMap(pt, clusters);
                    toBeAdded.addAll(clusters);
                    activeAreasByPlaceType.get(pt).add(currentRA);
                }
                // Every nearby area is geofenced whether or not it contains the user, so entering
                // it later reaches the region handler.
                toBeAdded.add(currentRA);
                Logger.debug("In refreshGeofences the activeAreas for the placeType " + pt + " is " + activeAreasByPlaceType.get(pt));

                if (mapActivity != null) {
                    mapActivity.addCircle(pt.getValue(), currentRA.getCenter(),(int) currentRA.getRadius(),Color.RED);
                    mapActivity.addMarker(pt.getValue(), BitmapDescriptorFactory.HUE_ORANGE, "center for RA-" + currentRA.getId(), currentRA.getCenter(), true);
                }
            }

            // The fetch callback saves an area centered at this location and calls
            // refreshGeofences for the type again. The next refresh then finds the user inside
            // that area, which stops repeated searches.
            if (!listen) {
                this.fetchNewPlaces(currentLocation, pt);
            }


        }

            // toBeAdded now contains the new geofences - add them to the geofenceManager

        Logger.debug("In refreshGeofences the size is " + toBeAdded.size());
        Logger.debug("In refreshGeofences toBeAdded contains " + toBeAdded);
        // addGeofences is called only when there is at least one geofence.
        if (toBeAdded.size() > 0) {
        geofenceManager.addGeofences(toBeAdded);
        }

            Logger.debug("In refreshGeofences at the end the activeAreas is " + activeAreasByPlaceType);
    }
    }

    /**
     * Bound clients in the same process call getService and use the service instance directly.
     */
    public class LocalBinder extends Binder {
        public MainService getService() {
            // Return this instance of MainService so clients can call public methods
            return MainService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        Logger.debug("in onBind");
        return binder;
    }

    /**
     * Saves the timeouts when the last client unbinds; empty maps are not written, so earlier
     * stored values stay. Returning true makes Android call onRebind when a client binds again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        Logger.debug("in onUNBIND");
        Gson gson = new Gson();
        if (placeTimeouts.size() > 0) {
            AppPreferences.getInstance(this).setNotificationTimeoutsPlace(gson.toJson(placeTimeouts));
            Logger.debug("in onUNBIND, setting place timeouts");
        }
        if (placeTypeTimeouts.size() > 0) {
            AppPreferences.getInstance(this).setNotificationTimeoutsPlaceType(gson.toJson(placeTypeTimeouts));
            Logger.debug("in onUNBIND, setting placetype timeouts");
        }
        return true;
    }

    /**
     * Disconnects the API client, saves any non-empty timeout maps and unregisters from EventBus
     * before the superclass teardown.
     */
    @Override
    public void onDestroy() {
        try {
            LocationClient.getInstance().getApiClient().disconnect();
        } catch (Exception e){
            Logger.error(e.getMessage());
        }
        Logger.debug("in onDestroy");
        Gson gson = new Gson();
        if (placeTimeouts.size() > 0) {
            AppPreferences.getInstance(this).setNotificationTimeoutsPlace(gson.toJson(placeTimeouts));
            Logger.debug("in onDestroy, setting place timeouts");
        }
        if (placeTypeTimeouts.size() > 0) {
            AppPreferences.getInstance(this).setNotificationTimeoutsPlaceType(gson.toJson(placeTypeTimeouts));
            Logger.debug("in onDestroy, setting placetype timeouts");
        }
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        // Starts location and activity updates each time the client connects, including after a
        // suspension.
        updateLocationRequest();
        startActivityRecognition();
    }

    @Override
    public void onConnectionSuspended(int cause) {
        Logger.log(logTag, "Connection suspended");
        try {
            // Reconnects right away after a suspension; onConnected then restarts the updates.
            LocationClient.getInstance().getApiClient().connect();
        } catch (Exception e){
            Logger.error(e.getMessage());
        }

    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        Logger.log(logTag, "Connection failed: ConnectionResult.getErrorCode() = " +
                result.getErrorCode());
    }

    /**
     * The argument must not be null, because it is used at once. The current activity and timeouts
     * are shown, then initializeTasks reloads the tasks and redraws the map.
     */
    public void setMapActivity(MapTestActivity mapTestActivity) {
        mapActivity = mapTestActivity;
        if (activityType != -1) mapActivity.showActivityType(activityType);
        mapActivity.showTimeouts(placeTypeTimeouts, placeTimeouts);

        initializeTasks(null);

    }



    /**
     * Draws each cluster's circle, center marker and member markers. Members are loaded from the
     * cluster DAO here, so clusters get their members only when a map is attached.
     */
    public void drawClustersOnMap(PlaceType placeType, ArrayList<Cluster> clusters) {
        if (mapActivity != null) {
            Logger.debug("in drawClustersOnMap the clusters are " + clusters);
            for (Cluster cluster: clusters) {
                mapActivity.addCircle(placeType.getValue() + "-cluster", cluster.getCenter(), (int) cluster.getRadius(), Color.GREEN);
                mapActivity.addMarker(placeType.getValue() + "-cluster", BitmapDescriptorFactory.HUE_AZURE,"center for Cluster-" + cluster.getId(), cluster.getCenter(), true);
                cluster.setMembers(MarkoDatabaseHelper.getInstance(MainService.this).getClusterDao().getClusterMembers(cluster));

                if (cluster.getMembers() != null) {
                for (Place member : cluster.getMembers()) {
                    mapActivity.addMarker(placeType.getValue(), BitmapDescriptorFactory.HUE_RED, "Place-"+member.getId(), member.getLocation(), false);
                }
                }
            }
        }
    }

    /**
     * Every element is cast to Place. refreshGeofences passes only the single places from
     * initializeTasks, and a null list from fetchNewPlaces never reaches this method.
     */
    public void drawSingleLocationsOnMap(ArrayList<Geofencable> geofencables) {
        if (mapActivity != null) {
            Logger.debug("in drawSingleLocationsOnMap the places are " + geofencables);

            for (Geofencable geofencable: geofencables) {
                Place place = (Place)geofencable;
                    mapActivity.addCircle(place.getName() + "-place", place.getLocation(), place.getRadius(), Color.DKGRAY);
                    mapActivity.addMarker(place.getName() + "-place", BitmapDescriptorFactory.HUE_VIOLET, "Single Location " + place.getName(), place.getLocation(), true);
            }
        }
    }

    /**
     * EventBus calls onEventAsync methods on a background thread. All geofences are removed before
     * the tasks from the event are loaded and geofenced again.
     */
    public void onEventAsync(TaskList event) {
        Logger.debug("event catching TaskChangedEvent");

        geofenceRemover.removeGeofencesByIntents(geofenceManager.createPendingIntents());
        initializeTasks(event.getTasks());
    }

}
