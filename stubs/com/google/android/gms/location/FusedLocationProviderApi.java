// Stand-in for Play services' fused location provider API: each request is served by this machine's platform
// LocationManager (every provider but the passive one, asked for locations at the request's interval; see
// PlatformLocations): each location the platform passes on reaches the request's LocationCallback on the given
// looper (the caller's when none is given). Availability is told when the request is made and whenever location or
// a provider is turned on or off.
package com.google.android.gms.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderApi {

    private final Map<LocationCallback, Request> requests = new HashMap<>();
    private Context context;
    private BroadcastReceiver settingsReceiver;

    public synchronized PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                                                                     LocationCallback callback, Looper looper) {
        Context appContext = client.getContext();
        if (context != appContext) { // a new application: the old one's requests are gone with it
            requests.clear();
            settingsReceiver = null;
            context = appContext;
        }
        removeLocationUpdates(client, callback);
        if (looper == null) looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        Request served = new Request(callback, new Handler(looper));
        requests.put(callback, served);
        PlatformLocations.request(context, request.getInterval(), served, looper);
        served.tellAvailability();
        if (settingsReceiver == null) {
            settingsReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    for (Request each : snapshot()) each.tellAvailability();
                }
            };
            IntentFilter filter = new IntentFilter(LocationManager.MODE_CHANGED_ACTION);
            filter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
            context.registerReceiver(settingsReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }
        return new PendingResult<>(new Status(0));
    }

    public synchronized PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationCallback callback) {
        Request served = requests.remove(callback);
        if (served != null) {
            PlatformLocations.remove(context, served);
            if (requests.isEmpty()) {
                context.unregisterReceiver(settingsReceiver);
                settingsReceiver = null;
            }
        }
        return new PendingResult<>(new Status(0));
    }

    public Location getLastLocation(GoogleApiClient client) {
        return PlatformLocations.last(client.getContext());
    }

    private synchronized ArrayList<Request> snapshot() {
        return new ArrayList<>(requests.values());
    }

    private final class Request implements LocationListener {
        private final LocationCallback callback;
        private final Handler handler;
        private Boolean available;

        Request(LocationCallback callback, Handler handler) {
            this.callback = callback;
            this.handler = handler;
        }

        @Override
        public void onLocationChanged(Location location) {
            callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
        }

        void tellAvailability() {
            final boolean now = PlatformLocations.available(context);
            if (available == null || available != now) {
                available = now;
                handler.post(() -> callback.onLocationAvailability(new LocationAvailability(now)));
            }
        }
    }
}
