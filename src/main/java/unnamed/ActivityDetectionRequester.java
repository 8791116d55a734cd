/*
 * Requests activity-recognition updates from Google Play services and logs whether the request
 * succeeded. requestUpdates sends the request only while the client is connected, so a call made
 * before the connection completes does nothing. Updates go to MainService through a PendingIntent
 * that getPendingIntent builds on first use and then reuses. The request's Status comes back to
 * onResult, which passes it to handleStatus for logging.
 */
package unnamed;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.alrero.unltd.mk.projectmarko.location.MainService;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.ActivityRecognition;

public class ActivityDetectionRequester implements ResultCallback<Status> {

    private final String tag = getClass().getSimpleName();

    private Context context;

    private PendingIntent pendingIntent;

    private GoogleApiClient apiClient;

    public ActivityDetectionRequester(GoogleApiClient apiClient, Context context) {
        this.context = context;
        this.pendingIntent = null;
        this.apiClient = apiClient;
    }

    public void requestUpdates() {
        if(apiClient.isConnected()) {
            // The 20000 is the detection interval in milliseconds (20 seconds). This object is
            // registered as the result callback, so the outcome arrives in onResult.
            ActivityRecognition.ActivityRecognitionApi.requestActivityUpdates(apiClient, 20000, getPendingIntent()).setResultCallback(this);
        }
    }

    /**
     * Lazily creates the PendingIntent and caches it in the field, so each later request passes
     * the same object.
     */
    private PendingIntent getPendingIntent() {

        if (pendingIntent != null) {
            return pendingIntent;
        } else {
            Intent intent = new Intent(context, MainService.class);
            intent.setAction("com.alrero.unltd.mk.projectmarko.ACTION_ACTIVITY_RECOGNITION");
            // Request code 0 with FLAG_UPDATE_CURRENT reuses a matching PendingIntent that already
            // exists and replaces its extras, rather than creating a second one.
            pendingIntent = PendingIntent.getService(context, 0,intent, PendingIntent.FLAG_UPDATE_CURRENT);
            return pendingIntent;
        }

    }

    /**
     * Writes a debug line on success; on failure, writes an error line that includes the status
     * message.
     */
    public void handleStatus(Status status) {
        if (status.isSuccess()) {
            Log.d(tag, " Successfully started listening for activity");
        } else {
            Log.e(tag, "Error adding or removing activity detection: " + status.getStatusMessage());
        }
    }

    @Override
    public void onResult(Status result) {
        handleStatus(result);
    }
}
