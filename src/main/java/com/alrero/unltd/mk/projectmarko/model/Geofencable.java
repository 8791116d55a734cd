/*
 * Lets a model object build its own Geofence and request id.
 */
package com.alrero.unltd.mk.projectmarko.model;

import com.google.android.gms.location.Geofence;

public interface Geofencable {
    Geofence toGeofence();
    String getGeofenceId();
}
