/*
 * Removes registered geofences through the Play services geofencing API, either as one request for
 * a list of ids or as one request per PendingIntent, and reports every result as a local
 * broadcast. The instance itself is the result callback, so onResult forwards each status to
 * handleRemoveResult. That method broadcasts a DELETED or ERROR action and clears the busy flag
 * that both remove methods check before starting.
 */
package unnamed;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.alrero.unltd.mk.projectmarko.R;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.List;

/**
 * Removes geofences from Location Services, either by id list in one call or by a list of pending
 * intents, all at once. It registers itself as the result callback, so an instance should drive
 * one removal at a time.
 */
public class GeofenceRemover implements ResultCallback<Status>{

    private GoogleApiClient apiClient;
    private Context context;
    /**
     * Cancelled in handleRemoveResult, after the result broadcast, when it is set.
     */
    private PendingIntent pendingIntent;
    /**
     * While this is true, both remove methods throw UnsupportedOperationException;
     * handleRemoveResult sets it to false after each result.
     */
    private boolean busy;
    private final String tag = this.getClass().getSimpleName();
    /**
     * Records which kind of removal was started last: LIST for ids, ALL for pending intents.
     */
    private GeofenceRemoval.Mode mode;

    public GeofenceRemover(GoogleApiClient apiClient, Context context){
        this.context = context;
        this.apiClient = apiClient;
        this.busy = false;
    }

    /**
     * Sends all ids in a single request, so one result arrives. A null or empty list throws
     * IllegalArgumentException before anything is sent.
     */
    public void removeGeofencesByIds(List<String> triggerIds){
        if (triggerIds == null || triggerIds.size() == 0) throw new IllegalArgumentException();
        else if (busy) throw new UnsupportedOperationException();

        mode = GeofenceRemoval.Mode.LIST;

        PendingResult<Status> result = LocationServices.GeofencingApi.removeGeofences(
                apiClient, triggerIds);
        result.setResultCallback(this);

    }

    // removes the geofences of each pending intent and cancels it at once, so the intents
    // GeofenceManager makes next are new ones and geofences added right after stay registered
    public void removeGeofencesByIntents(ArrayList<PendingIntent> pendingIntents){
        if (busy) throw new UnsupportedOperationException();

        mode = GeofenceRemoval.Mode.ALL;
        // Each intent gets its own request with this instance as callback, so handleRemoveResult
        // runs once per intent. The three intents from createPendingIntents produce three
        // broadcasts.
        for (PendingIntent intentToRemove : pendingIntents) {
            PendingResult<Status> result = LocationServices.GeofencingApi.removeGeofences(
                    apiClient, intentToRemove);
            result.setResultCallback(this);
            intentToRemove.cancel();
        }
    }

    /**
     * On success the detail is the fixed success string. On failure it is the failure string
     * formatted with the numeric status code, sent under the ERROR action with the same status
     * extra that GeofenceManager uses.
     */
    public void handleRemoveResult(Status status) {
        Intent intent = new Intent();
        String detail;

        if (status.isSuccess()) {
            intent.setAction("com.alrero.unltd.mk.projectmarkoACTION_GEOFENCES_DELETED");
            // Put request details in the Intent.
            detail = context.getString(R.string.remove_geofences_intent_success);
            intent.putExtra("com.alrero.unltd.mk.projectmarkoEXTRA_GEOFENCE_STATUS", detail);
        } else {
            getErrorMessage(status.getStatusCode());

            detail = context.getString(R.string.remove_geofences_intent_failure, status.getStatusCode());
            intent.setAction("com.alrero.unltd.mk.projectmarkoACTION_GEOFENCES_ERROR");
            intent.putExtra("com.alrero.unltd.mk.projectmarkoEXTRA_GEOFENCE_STATUS", detail);
        }

        // Send a broadcast Intent
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

        this.busy = false; // free up for next operation
        if (pendingIntent != null) pendingIntent.cancel();
    }

    /**
     * Codes 1 to 11 map the same way as in GeofenceManager, but 1000 to 1002 are not listed here
     * and fall through to the unknown-error string.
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
            default:
                return mResources.getString(R.string.connection_error_unknown);
        }
    }

    @Override
    public void onResult(Status result) {
        handleRemoveResult(result);
    }
}
