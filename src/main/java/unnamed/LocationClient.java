/*
 * Holds one process-wide Google Play services client for location, activity recognition and place
 * geo-data. The client starts connecting as soon as init builds it. Callers must call init before
 * getInstance. Connection results reach the callbacks passed to init.
 */
package unnamed;

import android.content.Context;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.places.Places;

public class LocationClient {

    //*** REFS
    private final String tag = getClass().getSimpleName();
    private GoogleApiClient apiClient;
    private static LocationClient instance;
    //*** Construction-initialization

    private LocationClient(Context context, GoogleApiClient.ConnectionCallbacks connectionCallbacks, GoogleApiClient.OnConnectionFailedListener connectionFailedListener) {

        apiClient = new GoogleApiClient.Builder(context)
                .addConnectionCallbacks(connectionCallbacks)
                .addOnConnectionFailedListener(connectionFailedListener)
                .addApi(LocationServices.API)
                .addApi(ActivityRecognition.API)
                .addApi(Places.GEO_DATA_API)
                .build();
        apiClient.connect();

    }

    /**
     * Throws instead of building lazily, because building needs a Context and callbacks that only
     * init receives.
     */
    public static synchronized LocationClient getInstance() throws Exception {
        if (instance == null) {
            throw new Exception("You must call build prior getting the instance");
        }
        return instance;
    }

    public static synchronized void init(Context context, GoogleApiClient.ConnectionCallbacks connectionCallbacks, GoogleApiClient.OnConnectionFailedListener connectionFailedListener) {
        // Each call builds and connects a new client and replaces the stored instance.
        instance = new LocationClient(context, connectionCallbacks, connectionFailedListener);
    }

    //*** Utils
    public GoogleApiClient getApiClient() {
        return apiClient;
    }


}
