// Stand-in for Play services' geofencing API: geofences added with a PendingIntent are kept (a later one with the
// same request id replaces the earlier, none while location is off) and each new location of this
// machine's platform LocationManager (see PlatformLocations) is checked against them. Inside a geofence that was not
// entered before (also on the first check after adding, from the last known location) is an enter, leaving it an
// exit; for each PendingIntent the geofences that made a transition they asked for are sent with it, as
// GeofencingEvent.fromIntent reads them back. A cancelled PendingIntent's geofences are dropped.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GeofencingApi {

    static final int GEOFENCE_NOT_AVAILABLE = 1000;

    private final LinkedHashMap<String, Kept> kept = new LinkedHashMap<>();
    private final LocationListener watcher = this::check;
    private Context context;
    private boolean watching;

    public synchronized PendingResult<Status> addGeofences(GoogleApiClient client, List<Geofence> geofences,
                                                           PendingIntent pendingIntent) {
        bind(client.getContext());
        // The on-or-off check happens only when geofences are added: geofences already kept stay
        // when location is later turned off, and no error intent is ever sent. Play services
        // removes them all then and sends a GEOFENCE_NOT_AVAILABLE event, for which hasError is
        // true.
        if (!PlatformLocations.manager(context).isLocationEnabled()) {
            return new PendingResult<>(new Status(GEOFENCE_NOT_AVAILABLE, "location is off"));
        }
        // Any number of geofences is kept, whereas Play services allows at most 100 per app and
        // refuses more with a too-many-geofences status.
        for (Geofence geofence : geofences) {
            kept.put(geofence.getRequestId(), new Kept((Geofence.CircularGeofence) geofence, pendingIntent));
        }
        if (!watching) {
            watching = true;
            PlatformLocations.request(context, 0, watcher, Looper.getMainLooper());
        }
        final Location last = PlatformLocations.last(context);
        if (last != null) new Handler(Looper.getMainLooper()).post(() -> check(last));
        return new PendingResult<>(new Status(0));
    }

    public synchronized PendingResult<Status> removeGeofences(GoogleApiClient client, List<String> requestIds) {
        bind(client.getContext());
        for (String id : requestIds) kept.remove(id);
        stopWhenEmpty();
        return new PendingResult<>(new Status(0));
    }

    public synchronized PendingResult<Status> removeGeofences(GoogleApiClient client, PendingIntent pendingIntent) {
        bind(client.getContext());
        dropIntent(pendingIntent);
        stopWhenEmpty();
        return new PendingResult<>(new Status(0));
    }

    private void bind(Context appContext) {
        if (context != appContext) { // a new application: the old one's geofences are gone with it
            kept.clear();
            watching = false;
            context = appContext;
        }
    }

    private void dropIntent(PendingIntent pendingIntent) {
        for (Iterator<Kept> it = kept.values().iterator(); it.hasNext(); ) {
            if (it.next().pendingIntent.equals(pendingIntent)) it.remove();
        }
    }

    private void stopWhenEmpty() {
        if (watching && kept.isEmpty()) {
            watching = false;
            PlatformLocations.remove(context, watcher);
        }
    }

    private synchronized void check(Location location) {
        Map<PendingIntent, List<Geofence.CircularGeofence>> entered = new LinkedHashMap<>();
        Map<PendingIntent, List<Geofence.CircularGeofence>> exited = new LinkedHashMap<>();
        float[] distance = new float[1];
        for (Iterator<Kept> it = kept.values().iterator(); it.hasNext(); ) {
            Kept each = it.next();
            Geofence.CircularGeofence fence = each.geofence;
            if (fence.expirationTime != Geofence.NEVER_EXPIRE && System.currentTimeMillis() > fence.expirationTime) {
                it.remove();
                continue;
            }
            Location.distanceBetween(location.getLatitude(), location.getLongitude(), fence.latitude, fence.longitude,
                    distance);
            boolean inside = distance[0] <= fence.radius;
            Boolean before = each.inside;
            each.inside = inside;
            if (before == null ? !inside : before == inside) continue;
            int transition = inside ? Geofence.GEOFENCE_TRANSITION_ENTER : Geofence.GEOFENCE_TRANSITION_EXIT;
            if ((fence.transitionTypes & transition) == 0) continue;
            (inside ? entered : exited).computeIfAbsent(each.pendingIntent, k -> new ArrayList<>()).add(fence);
        }
        send(entered, Geofence.GEOFENCE_TRANSITION_ENTER);
        send(exited, Geofence.GEOFENCE_TRANSITION_EXIT);
        stopWhenEmpty();
    }

    private void send(Map<PendingIntent, List<Geofence.CircularGeofence>> transitions, int transition) {
        for (Map.Entry<PendingIntent, List<Geofence.CircularGeofence>> entry : transitions.entrySet()) {
            try {
                entry.getKey().send(context, 0, GeofencingEvent.toIntent(transition, entry.getValue()));
            } catch (PendingIntent.CanceledException e) {
                dropIntent(entry.getKey());
            }
        }
    }

    private static final class Kept {
        final Geofence.CircularGeofence geofence;
        final PendingIntent pendingIntent;
        Boolean inside; // null until the first check

        Kept(Geofence.CircularGeofence geofence, PendingIntent pendingIntent) {
            this.geofence = geofence;
            this.pendingIntent = pendingIntent;
        }
    }
}
