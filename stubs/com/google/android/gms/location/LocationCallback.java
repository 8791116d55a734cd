// Stand-in for Play services' LocationCallback: told each location and each change of availability by the fused
// location stand-in.
package com.google.android.gms.location;

public abstract class LocationCallback {

    public void onLocationResult(LocationResult result) {
    }

    public void onLocationAvailability(LocationAvailability availability) {
    }
}
