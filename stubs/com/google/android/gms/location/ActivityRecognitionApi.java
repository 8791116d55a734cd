// Stand-in for Play services' activity recognition API: the activity is derived from the speed of this machine's
// latest platform location (see PlatformLocations; its own speed, else the distance from the location before over
// the time between them): below 0.5 m/s still, below 3.5 m/s on foot, below 8 m/s on a bicycle, else in a vehicle.
// The result goes to the requested PendingIntent when the activity changes and otherwise once per detection
// interval (by the locations' times); a new request replaces the earlier one.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.Collections;

public class ActivityRecognitionApi {

    private final LocationListener watcher = this::onLocation;
    private Context context;
    private PendingIntent target;
    private long interval;
    private Location previous;
    private Location lastSent;
    private int lastType = -1;

    public synchronized PendingResult<Status> requestActivityUpdates(GoogleApiClient client, long intervalMillis,
                                                                     PendingIntent callbackIntent) {
        if (target != null) PlatformLocations.remove(context, watcher);
        if (context != client.getContext()) { // a new application: no locations seen yet
            context = client.getContext();
            previous = null;
            lastType = -1;
        }
        target = callbackIntent;
        interval = intervalMillis;
        lastSent = null;
        PlatformLocations.request(context, 0, watcher, Looper.getMainLooper());
        return new PendingResult<>(new Status(0));
    }

    private synchronized void onLocation(Location location) {
        Location before = previous;
        previous = new Location(location);
        float speed;
        if (location.hasSpeed()) {
            speed = location.getSpeed();
        } else if (before != null && location.getTime() > before.getTime()) {
            speed = before.distanceTo(location) * 1000f / (location.getTime() - before.getTime());
        } else {
            return; // no speed to judge by yet
        }
        int type = speed < 0.5f ? DetectedActivity.STILL
                : speed < 3.5f ? DetectedActivity.ON_FOOT
                : speed < 8f ? DetectedActivity.ON_BICYCLE
                : DetectedActivity.IN_VEHICLE;
        if (type == lastType && lastSent != null && location.getTime() - lastSent.getTime() < interval) return;
        lastType = type;
        lastSent = previous;
        // The intent always carries one activity, with confidence 100, and never UNKNOWN, TILTING,
        // WALKING or RUNNING, whereas Play services can report several probable activities, each
        // with its own confidence.
        Intent result = new ActivityRecognitionResult(
                Collections.singletonList(new DetectedActivity(type, 100)), location.getTime()).toIntent();
        try {
            target.send(context, 0, result);
        } catch (PendingIntent.CanceledException e) {
            target = null;
            PlatformLocations.remove(context, watcher);
        }
    }
}
