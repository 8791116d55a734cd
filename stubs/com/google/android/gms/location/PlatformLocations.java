// Helper of the Play services location stand-ins (not a Play services class): they all take their locations from
// this machine's platform LocationManager (the application's), listening on every provider but the passive one.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

public final class PlatformLocations {

    private PlatformLocations() {
    }

    public static LocationManager manager(Context context) {
        return (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public static void request(Context context, long minTimeMs, LocationListener listener, Looper looper) {
        LocationManager manager = manager(context);
        for (String provider : manager.getAllProviders()) {
            if (!LocationManager.PASSIVE_PROVIDER.equals(provider)) {
                manager.requestLocationUpdates(provider, minTimeMs, 0f, listener, looper);
            }
        }
    }

    public static void remove(Context context, LocationListener listener) {
        manager(context).removeUpdates(listener);
    }

    public static boolean available(Context context) {
        LocationManager manager = manager(context);
        for (String provider : manager.getAllProviders()) {
            if (!LocationManager.PASSIVE_PROVIDER.equals(provider) && manager.isProviderEnabled(provider)) {
                return true;
            }
        }
        return false;
    }

    /** The newest last known location of any provider, or null. */
    public static Location last(Context context) {
        LocationManager manager = manager(context);
        Location newest = null;
        for (String provider : manager.getAllProviders()) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        return newest;
    }
}
