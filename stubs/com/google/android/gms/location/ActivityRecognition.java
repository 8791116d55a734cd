// Stand-in for Play services' ActivityRecognition entry point: its Api and the activity recognition stand-in.
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public final class ActivityRecognition {

    public static final Api API = new Api();
    public static final ActivityRecognitionApi ActivityRecognitionApi = new ActivityRecognitionApi();

    private ActivityRecognition() {
    }
}
