// Stand-in for Play services' GeofencingEvent: reads back the transition and the triggering geofences that the
// geofencing stand-in (GeofencingApi) put in the intent it sent.
package com.google.android.gms.location;

import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class GeofencingEvent {

    private static final String EXTRA_ERROR = "com.google.android.location.intent.extra.error_code";
    private static final String EXTRA_TRANSITION = "com.google.android.location.intent.extra.transition";
    private static final String EXTRA_GEOFENCES = "com.google.android.location.intent.extra.geofence_list";

    private final int errorCode;
    private final int transition;
    private final ArrayList<Geofence> geofences;

    private GeofencingEvent(int errorCode, int transition, ArrayList<Geofence> geofences) {
        this.errorCode = errorCode;
        this.transition = transition;
        this.geofences = geofences;
    }

    public static GeofencingEvent fromIntent(Intent intent) {
        if (intent == null) return null;
        ArrayList<Bundle> list = intent.getParcelableArrayListExtra(EXTRA_GEOFENCES, Bundle.class);
        ArrayList<Geofence> geofences = null;
        if (list != null) {
            geofences = new ArrayList<>();
            for (Bundle b : list) {
                geofences.add(new Geofence.CircularGeofence(b.getString("id"), b.getInt("transitions"),
                        b.getDouble("latitude"), b.getDouble("longitude"), b.getFloat("radius"), b.getLong("expires")));
            }
        }
        return new GeofencingEvent(intent.getIntExtra(EXTRA_ERROR, -1), intent.getIntExtra(EXTRA_TRANSITION, -1),
                geofences);
    }

    static Intent toIntent(int transition, List<Geofence.CircularGeofence> fences) {
        ArrayList<Bundle> list = new ArrayList<>();
        for (Geofence.CircularGeofence fence : fences) {
            Bundle b = new Bundle();
            b.putString("id", fence.requestId);
            b.putInt("transitions", fence.transitionTypes);
            b.putDouble("latitude", fence.latitude);
            b.putDouble("longitude", fence.longitude);
            b.putFloat("radius", fence.radius);
            b.putLong("expires", fence.expirationTime);
            list.add(b);
        }
        return new Intent().putExtra(EXTRA_TRANSITION, transition).putParcelableArrayListExtra(EXTRA_GEOFENCES, list);
    }

    public boolean hasError() {
        return errorCode != -1;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public int getGeofenceTransition() {
        return transition;
    }

    public List<Geofence> getTriggeringGeofences() {
        return geofences;
    }
}
