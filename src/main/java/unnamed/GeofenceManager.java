/*
 * Registers geofences with the Play services geofencing API in three groups (places, clusters and
 * everything else), each with its own PendingIntent to MainService, and reports each group's
 * outcome as a local broadcast. addGeofences sorts the items by type and sends one add request per
 * non-empty group. Each group stays marked busy until its result callback runs. Calls that arrive
 * while any group is busy are queued in pendingGeofences and replayed by addPending once all three
 * flags are clear. createPendingIntents rebuilds the same three intents for removal, and
 * handleGeofenceEvent turns an error in an incoming geofencing intent into a log line and an error
 * broadcast.
 */
package unnamed;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.alrero.unltd.mk.projectmarko.R;
import com.alrero.unltd.mk.projectmarko.location.MainService;
import com.alrero.unltd.mk.projectmarko.model.Cluster;
import com.alrero.unltd.mk.projectmarko.model.Geofencable;
import com.alrero.unltd.mk.projectmarko.model.Place;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.List;

public class GeofenceManager{

    /**
     * One flag per group. Each is true from the start of addGeofences until that group's add
     * result has arrived or the group turned out to be empty; isBusy ORs the three.
     */
    private boolean addingPlaces;
    private boolean addingClusters;
    private boolean addingOthers;
    private GoogleApiClient apiClient;
    private Context context;
    private final String tag = this.getClass().getSimpleName();

    /**
     * Items handed to addGeofences while it is busy. They accumulate across calls and are
     * resubmitted together as one batch by addPending.
     */
    private ArrayList<Geofencable> pendingGeofences;

    public GeofenceManager(GoogleApiClient apiClient, Context context){
        this.context = context;
        this.apiClient = apiClient;
        this.addingPlaces = false;
        this.addingClusters = false;
        this.addingOthers = false;
        pendingGeofences = new ArrayList<Geofencable>();
    }

    public synchronized void addGeofences(List<Geofencable> triggers){
        // A call made while any group's add is still pending waits in pendingGeofences and is
        // made once the last group is done (addPending).
        if (isBusy()) {
            pendingGeofences.addAll(triggers);
            return;
        }

        // All three flags are raised before any request is sent, so isBusy stays true until every
        // group has either been sent or found empty. The else branches below clear the flag of an
        // empty group.
        this.addingPlaces = true;
        this.addingClusters = true;
        this.addingOthers = true;

        ArrayList<Geofence> places = new ArrayList<Geofence>(); // list of geofences to add and their pending intents
        // Request code 0 and type extra 0 mark the places intent. createPendingIntents builds the
        // same intent with the same request code, so both resolve to one PendingIntent, and
        // FLAG_UPDATE_CURRENT only refreshes its extras.
        Intent intent = new Intent(context, MainService.class);
        intent.setAction("com.alrero.unltd.mk.projectmarko.ACTION_GEOFENCE_UPDATE");
        intent.putExtra("ARG_GEOFENCE_TYPE", 0);
        PendingIntent placesPendingIntent = PendingIntent.getService(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        ArrayList<Geofence> clusters = new ArrayList<Geofence>();
        // The component and action match the places intent, so the distinct request code 1 is what
        // gives clusters a PendingIntent of their own instead of sharing one.
        intent = new Intent(context, MainService.class);
        intent.setAction("com.alrero.unltd.mk.projectmarko.ACTION_GEOFENCE_UPDATE");
        intent.putExtra("ARG_GEOFENCE_TYPE", 1);
        PendingIntent clustersPendingIntent = PendingIntent.getService(context, 1, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        ArrayList<Geofence> others = new ArrayList<Geofence>();
        intent = new Intent(context, MainService.class);
        intent.setAction("com.alrero.unltd.mk.projectmarko.ACTION_GEOFENCE_UPDATE");
        intent.putExtra("ARG_GEOFENCE_TYPE", 2);
        PendingIntent othersPendingIntent = PendingIntent.getService(context, 2, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // Place is tested before Cluster, so an item that is both goes to places, and anything
        // that is neither lands in others. Example: two places and one custom fence give places=2,
        // clusters=0, others=1.
        for(Geofencable triggerable : triggers){
            if(triggerable instanceof Place){
                places.add(triggerable.toGeofence());
            }
            else if(triggerable instanceof Cluster){
                clusters.add(triggerable.toGeofence());
            }
            else{
                others.add(triggerable.toGeofence());
            }
        }
        // add places
        if(places.size() > 0){
            PendingResult<Status> result = LocationServices.GeofencingApi.addGeofences(
                    apiClient, places, placesPendingIntent);
            result.setResultCallback(new ResultCallback<Status>() {

                @Override
                public void onResult(Status result) {
                    this.handleAddResult(result);
                }

                public void handleAddResult(Status status) {
                    Intent intent = new Intent();

                    // Success broadcasts the ADDED action with the Play services status message.
                    // Failure broadcasts the ERROR action with the localized text from
                    // getErrorMessage. Both carry the same category and status extra.
                    if (status.isSuccess()) {
                        intent.setAction("com.alrero.unltd.mk.projectmarko.ACTION_GEOFENCES_ADDED")
                                .addCategory("com.alrero.unltd.mk.projectmarkoCATEGORY_LOCATION_SERVICES")
                                .putExtra("com.alrero.unltd.mk.projectmarkoEXTRA_GEOFENCE_STATUS", status.getStatusMessage());
                    } else {

                        String errorMessage = getErrorMessage(status.getStatusCode());
                        intent.setAction("com.alrero.unltd.mk.projectmarkoACTION_GEOFENCES_ERROR")
                                .addCategory("com.alrero.unltd.mk.projectmarkoCATEGORY_LOCATION_SERVICES")
                                .putExtra("com.alrero.unltd.mk.projectmarkoEXTRA_GEOFENCE_STATUS", errorMessage);
                    }

                    // Send a broadcast Intent
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

                    // Clearing this group's flag before addPending lets the last callback to
                    // finish find isBusy false and replay the queue. Earlier callbacks still see
                    // another flag set and leave the queue alone. In the example above, the places
                    // and others callbacks both run this, and only the second of them resubmits.
                    addingPlaces = false;
                    addPending();
                }
            });
        }
        else{
            // An empty group never gets a callback, so its flag has to be cleared here; otherwise
            // nothing would clear it and addPending would never find the manager idle.
            this.addingPlaces = false;
        }

        // add clusters
        if(clusters.size() > 0){
            PendingResult<Status> result = LocationServices.GeofencingApi.addGeofences(
                    apiClient, clusters, clustersPendingIntent);
            result.setResultCallback(new ResultCallback<Status>() {

                @Override
                public void onResult(Status result) {
                    this.handleAddResult(result);
                }

                public void handleAddResult(Status status) {
                    Intent intent = new Intent();

                    if (status.isSuccess()) {

                        intent.setAction("com.alrero.unltd.mk.projectmarko.ACTION_GEOFENCES_ADDED")
                                .addCategory("com.alrero.unltd.mk.projectmarkoCATEGORY_LOCATION_SERVICES")
                                .putExtra("com.alrero.unltd.mk.projectmarkoEXTRA_GEOFENCE_STATUS", status.getStatusMessage());

                    } else {

                        String errorMessage = getErrorMessage(status.getStatusCode());
                        intent.setAction("com.alrero.unltd.mk.projectmarkoACTION_GEOFENCES_ERROR")
                                .addCategory("com.alrero.unltd.mk.projectmarkoCATEGORY_LOCATION_SERVICES")
                                .putExtra("com.alrero.unltd.mk.projectmarkoEXTRA_GEOFENCE_STATUS", errorMessage);
                    }

                    // Send a broadcast Intent
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

                    // This is the same hand-off as for places: release the clusters flag, then let
                    // addPending decide whether the queue can go.
                    addingClusters = false;
                    addPending();
                }

            });

        }
        else{
            // No clusters were sent, so no callback will release this flag.
            this.addingClusters = false;
        }

        // add custom fences
        if(others.size() > 0){
            PendingResult<Status> result = LocationServices.GeofencingApi.addGeofences(
                    apiClient, others, othersPendingIntent);
            result.setResultCallback(new ResultCallback<Status>() {

                @Override
                public void onResult(Status result) {
                    this.handleAddResult(result);
                }

                public void handleAddResult(Status status) {
                    Intent intent = new Intent();

                    if (status.isSuccess()) {
                        intent.setAction("com.alrero.unltd.mk.projectmarko.ACTION_GEOFENCES_ADDED")
                                .addCategory("com.alrero.unltd.mk.projectmarkoCATEGORY_LOCATION_SERVICES")
                                .putExtra("com.alrero.unltd.mk.projectmarkoEXTRA_GEOFENCE_STATUS", status.getStatusMessage());

                    } else {

                        String errorMessage = getErrorMessage(status.getStatusCode());
                        intent.setAction("com.alrero.unltd.mk.projectmarkoACTION_GEOFENCES_ERROR")
                                .addCategory("com.alrero.unltd.mk.projectmarkoCATEGORY_LOCATION_SERVICES")
                                .putExtra("com.alrero.unltd.mk.projectmarkoEXTRA_GEOFENCE_STATUS", errorMessage);
                    }


                    // Send a broadcast Intent
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

                    addingOthers = false;
                    addPending();
                }

                ;});
        }
        else{
            // No other fences were sent, so no callback will release this flag.
            this.addingOthers = false;
        }
    }

    /**
     * Takes the whole queue and installs a fresh list before calling addGeofences. That way the
     * batch being sent does not also stay queued, and items queued later start a new batch.
     * Nothing happens while any group is still in flight or when the queue is empty.
     */
    private synchronized void addPending() {
        if (!isBusy() && pendingGeofences.size() > 0) {
            ArrayList<Geofencable> next = pendingGeofences;
            pendingGeofences = new ArrayList<Geofencable>();
            addGeofences(next);
        }
    }

    /**
     * Builds the three PendingIntents with the same component, action, request codes 0, 1 and 2
     * and extras that addGeofences uses. A removal given these therefore targets the geofences
     * registered for each group. The list order is places, clusters, others.
     */
    public ArrayList<PendingIntent> createPendingIntents(){
        ArrayList<PendingIntent> pendingIntents = new ArrayList<PendingIntent>(); // pending intents for places, clusters and other fences
        Intent intent = new Intent(context, MainService.class);
        intent.setAction("com.alrero.unltd.mk.projectmarko.ACTION_GEOFENCE_UPDATE");
        intent.putExtra("ARG_GEOFENCE_TYPE", 0);
        PendingIntent placesPendingIntent = PendingIntent.getService(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        pendingIntents.add(placesPendingIntent);

        intent = new Intent(context, MainService.class);
        intent.setAction("com.alrero.unltd.mk.projectmarko.ACTION_GEOFENCE_UPDATE");
        intent.putExtra("ARG_GEOFENCE_TYPE", 1);
        PendingIntent clustersPendingIntent = PendingIntent.getService(context, 1, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        pendingIntents.add(clustersPendingIntent);

        intent = new Intent(context, MainService.class);
        intent.setAction("com.alrero.unltd.mk.projectmarko.ACTION_GEOFENCE_UPDATE");
        intent.putExtra("ARG_GEOFENCE_TYPE", 2);
        PendingIntent othersPendingIntent = PendingIntent.getService(context, 2, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        pendingIntents.add(othersPendingIntent);

        return pendingIntents;
    }

    /**
     * Maps a status code to a localized string. Codes 1 to 11 use the connection_error strings and
     * 1000 to 1002 use the geofence strings. Any other code, for example 0 or 12, gets the
     * unknown-error string.
     */
    public String getErrorMessage(int errorCode) {
        Resources mResources = context.getResources();
        switch (errorCode) {
            case 1:
                return mResources.getString(R.string.connection_error_missing);
            case 2:
                return mResources.getString(R.string.connection_error_outdated);
            case 3:
                return mResources.getString(R.string.connection_error_disabled);
            case 4:
                return mResources.getString(R.string.connection_error_sign_in_required);
            case 5:
                return mResources.getString(R.string.connection_error_invalid_account);
            case 6:
                return mResources.getString(R.string.connection_error_needs_resolution);
            case 7:
                return mResources.getString(R.string.connection_error_network);
            case 8:
                return mResources.getString(R.string.connection_error_internal);
            case 9:
                return mResources.getString(R.string.connection_error_invalid);
            case 10:
                return mResources.getString(R.string.connection_error_misconfigured);
            case 11:
                return mResources.getString(R.string.connection_error_license_check_failed);
            // Play services' geofence status codes
            case 1000:
                return mResources.getString(R.string.geofence_not_available);
            case 1001:
                return mResources.getString(R.string.geofence_too_many_geofences);
            case 1002:
                return mResources.getString(R.string.geofence_too_many_pending_intents);
            default:
                return mResources.getString(R.string.connection_error_unknown);
        }
    }

    /**
     * Handle the intent sent by Location Services and broadcast
     * an error if the geofencing event has one.
     * @param intent a received Android intent
     * @return boolean was there an error in the handler
     */
    public boolean handleGeofenceEvent(Intent intent){
        // Starts as true and is cleared only when the event carries no error, so the return value
        // is true exactly when an error was logged and broadcast.
        boolean error = true;
        String formattedMessage;
        Intent broadcastIntent = new Intent();
        GeofencingEvent event = GeofencingEvent.fromIntent(intent);

        // The category is attached up front, but the broadcast is sent only on the error path. An
        // event without an error is not broadcast or examined further here.
        broadcastIntent.addCategory("com.alrero.unltd.mk.projectmarkoCATEGORY_LOCATION_SERVICES");

        // Check for an error
        if (event.hasError()) {
            int errorCode = event.getErrorCode();
            // Get an error message
            formattedMessage = getErrorMessage(errorCode);

            // Log the error
            Log.e(tag,context.getString(R.string.geofence_transition_error_detail,
                            Integer.valueOf(errorCode), formattedMessage));

            // Set the action and error message for the broadcast intent
            broadcastIntent.setAction("com.alrero.unltd.mk.projectmarkoACTION_GEOFENCES_ERROR")
                    .putExtra("com.alrero.unltd.mk.projectmarkoEXTRA_GEOFENCE_STATUS", formattedMessage);

            // Broadcast the error
            LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
        }
        else{
            error = false;
        }

        return error;
    }

    /**
     * True while any group's add request is outstanding. While it is true, addGeofences queues
     * instead of sending and addPending holds the queue.
     */
    private boolean isBusy(){
        return this.addingClusters || this.addingOthers || this.addingPlaces;
    }
}
