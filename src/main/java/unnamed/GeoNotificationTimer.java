/*
 * Collects geo-notification data into one batch. The constructor takes the first tasks, place
 * data, places-to-tasks map and location list, and addData merges more into the same collections
 * until the countdown ends. onFinish then turns the map and the list into JSON and passes them,
 * with the tasks and place data, to NotificationHelper. The collections are the caller's own
 * objects and are changed in place. Data added after onFinish never reaches the notification that
 * was already sent.
 */
package unnamed;

import android.content.Context;
import android.os.CountDownTimer;

import com.alrero.unltd.mk.projectmarko.model.LocationInfo;
import com.alrero.unltd.mk.projectmarko.model.Place;
import com.alrero.unltd.mk.projectmarko.model.PlaceType;
import com.alrero.unltd.mk.projectmarko.model.Task;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.google.gson.typeadapters.RuntimeTypeAdapterFactory;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Gathers geo-notification data while the countdown runs, then sends one notification batch with
 * everything collected when it finishes.
 */
public class GeoNotificationTimer extends CountDownTimer {

    /**
     * Set at construction and again on every tick, cleared when onFinish starts, and read through
     * isActive.
     */
    private boolean active;
    private ArrayList<Task> tasks;
    /**
     * Place data keyed by a long id, passed to the notification as an object and never serialized.
     */
    private HashMap<Long, String> placesData;
    /**
     * Tasks grouped under a string key, sent as JSON rather than as objects.
     */
    private HashMap<String, ArrayList<Task>> placesAndTasks;
    private ArrayList<LocationInfo> locationInfos;
    private Context context;

    public GeoNotificationTimer(Context context, long millisInFuture, long countDownInterval, ArrayList<Task> tasks, HashMap<Long, String> placesData, HashMap<String, ArrayList<Task>> placesAndTasks, ArrayList<LocationInfo> locationInfos) {

        super(millisInFuture, countDownInterval);
        // True from construction, whether or not start has been called yet.
        active = true;
        this.tasks = tasks;
        this.placesData = placesData;
        this.context = context;
        this.placesAndTasks = placesAndTasks;
        this.locationInfos = locationInfos;
    }

    /**
     * Only sets active again and touches no data, so countDownInterval only decides how often this
     * runs.
     */
    public void onTick(long millisUntilFinished) {
        active = true;
    }

    public void onFinish() {
        // Cleared first, so isActive is already false while the batch is being sent.
        active = false;
        // The "kind" field records whether each LocationInfo is a PlaceType or a Place, so the
        // receiver can rebuild the right subtype.
        RuntimeTypeAdapterFactory<LocationInfo> adapter = RuntimeTypeAdapterFactory
                .of(LocationInfo.class, "kind")
                .registerSubtype(PlaceType.class, "PlaceType")
                .registerSubtype(Place.class, "Place");
        Gson gson = new GsonBuilder().registerTypeAdapterFactory(adapter).
                create();
        // Explicit generic types let Gson serialize element types instead of relying on the raw
        // runtime class.
        Type locInfoTasksType = new TypeToken<HashMap<String, ArrayList<Task>>>(){}.getType();
        Type locInfosType = new TypeToken<ArrayList<LocationInfo>>(){}.getType();
        Logger.log("Before serialization placesAndTasks: " + placesAndTasks);
        Logger.log("Before serialization locationInfos: " + locationInfos);
        // Only PlaceType and Place are registered with the adapter, and RuntimeTypeAdapterFactory
        // refuses to serialize any other LocationInfo subclass.
        String locInfoTasksJson = gson.toJson(placesAndTasks, locInfoTasksType);
        String locInfosJson = gson.toJson(locationInfos, locInfosType);

        // tasks and placesData are handed over as live objects, while the other two travel as the
        // JSON strings built above.
        NotificationHelper.getInstance().sendGeoNotification(context, tasks, placesData, locInfoTasksJson, locInfosJson);
    }

    public void addData(ArrayList<Task> tasks, HashMap<Long, String> placesData, HashMap<String, ArrayList<Task>> placesAndTasks, ArrayList<LocationInfo> locationInfos) {
        // Merges into the collections passed to the constructor, which are held by reference, so
        // the caller's objects change too. putAll replaces existing keys.
        this.tasks.addAll(tasks);
        this.placesData.putAll(placesData);
        this.placesAndTasks.putAll(placesAndTasks);
        this.locationInfos.addAll(locationInfos);
    }

    /**
     * cancel does not call onFinish, so a cancelled timer keeps reporting true.
     */
    public boolean isActive() {
        return active;
    }
}
