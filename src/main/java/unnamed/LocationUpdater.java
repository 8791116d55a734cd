/*
 * Keeps one process-wide instance that starts and stops fused location updates for a single
 * LocationCallback and reads the last known location. init must run before getInstance, which
 * throws otherwise. The requesting flag stops a second start from registering the callback again
 * and lets stop remove updates only when a request was actually sent.
 */
package unnamed;

import android.content.Context;
import android.location.Location;

import com.alrero.unltd.mk.projectmarko.R;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

public class LocationUpdater {

    /**
     * Set only by init, which replaces it on each call without stopping updates started through
     * the old instance.
     */
    private static LocationUpdater instance;
    private GoogleApiClient apiClient;
    private boolean requesting;
    private LocationRequest locationRequest;
    private LocationCallback callback;
    private Context context;

    private LocationUpdater(GoogleApiClient apiClient, Context context,
                            LocationCallback callback){
        this.context = context;
        this.apiClient = apiClient;
        this.requesting = false;
        this.callback = callback;
    }

    public static synchronized LocationUpdater getInstance() throws Exception {
        if (instance == null) {
            throw new Exception("You must call build prior getting the instance");
        }

        return instance;
    }

    public static synchronized void init(GoogleApiClient apiClient, Context context,
                            LocationCallback callback){
        instance = new LocationUpdater(apiClient, context, callback);
    }

    /**
     * If the client is not connected, the call does nothing: requesting stays false and the
     * request is not stored, so a later call can try again.
     */
    public void startLocationUpdates(LocationRequest locationRequest) {
        Logger.debug("in startLocationUpdates request in progress is " + requesting);
        if(!requesting){
            Logger.debug("before apiClient.isConnected()");
            if(apiClient.isConnected()){
                // Set only when the request is sent, so stopLocationUpdates removes only a sent one.
                requesting = true;
                Logger.debug("Before starting location updates");
                LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, callback, null);
                this.locationRequest = locationRequest;
            }
        }
        else{
            Logger.warn(context.getString(R.string.location_updates_in_progress));
        }
    }

    /**
     * Only the callback given to init is unregistered. When no request was sent, this does
     * nothing.
     */
    public void stopLocationUpdates() {
        // If a location request is in progress
        if (requesting) {
            // Remove location updates for the callback.
            LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, callback);
            // Set "in progress" flag to false
            requesting = false;

        }
    }

    /**
     * Returns null when there is no client or when the lookup throws. The exception message is
     * logged rather than passed on.
     */
    public Location getLastLocation() {
        try {
            return apiClient == null ? null : LocationServices.FusedLocationApi.getLastLocation(apiClient);
        } catch (Exception e){
            Logger.error(e.getMessage());
        }

        return null;
    }

    /**
     * Returns the last request actually sent, or null if startLocationUpdates has never found the
     * client connected.
     */
    public LocationRequest getLocationRequest() {
        return locationRequest;
    }
}
