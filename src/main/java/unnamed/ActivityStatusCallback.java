/*
 * Reports the Status of an activity-recognition request, for use as a ResultCallback. onResult
 * hands the Status to handleStatus, which writes a debug line on success or an error line with the
 * status message. It issues no request of its own.
 */
package unnamed;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

/**
 * Logs whether an activity-recognition request succeeded.
 */
public class ActivityStatusCallback implements ResultCallback<Status> {

    private final String tag = getClass().getSimpleName();

    private Context context;

    private GoogleApiClient apiClient;

    public ActivityStatusCallback(GoogleApiClient apiClient, Context context) {
        this.context = context;
        this.apiClient = apiClient;
    }

    /**
     * The same message is logged for add and remove requests, because the Status does not say
     * which request it answers.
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
