// Stand-in for Play services' ActivityRecognitionResult: the detected activities the activity recognition stand-in
// (ActivityRecognitionApi) puts in the intent it sends, read back with hasResult/extractResult.
package com.google.android.gms.location;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class ActivityRecognitionResult {

    private static final String EXTRA_TYPES = "com.google.android.location.internal.EXTRA_ACTIVITY_TYPES";
    private static final String EXTRA_CONFIDENCES = "com.google.android.location.internal.EXTRA_ACTIVITY_CONFIDENCES";
    private static final String EXTRA_TIME = "com.google.android.location.internal.EXTRA_ACTIVITY_TIME";

    private final List<DetectedActivity> activities;
    private final long time;

    ActivityRecognitionResult(List<DetectedActivity> activities, long time) {
        this.activities = activities;
        this.time = time;
    }

    public static boolean hasResult(Intent intent) {
        return intent != null && intent.hasExtra(EXTRA_TYPES);
    }

    public static ActivityRecognitionResult extractResult(Intent intent) {
        if (!hasResult(intent)) return null;
        int[] types = intent.getIntArrayExtra(EXTRA_TYPES);
        int[] confidences = intent.getIntArrayExtra(EXTRA_CONFIDENCES);
        List<DetectedActivity> activities = new ArrayList<>();
        for (int i = 0; i < types.length; i++) activities.add(new DetectedActivity(types[i], confidences[i]));
        return new ActivityRecognitionResult(activities, intent.getLongExtra(EXTRA_TIME, 0));
    }

    Intent toIntent() {
        int[] types = new int[activities.size()];
        int[] confidences = new int[activities.size()];
        for (int i = 0; i < types.length; i++) {
            types[i] = activities.get(i).getType();
            confidences[i] = activities.get(i).getConfidence();
        }
        return new Intent().putExtra(EXTRA_TYPES, types).putExtra(EXTRA_CONFIDENCES, confidences)
                .putExtra(EXTRA_TIME, time);
    }

    /**
     * Scans for the highest confidence and keeps the earliest on a tie, where Play services just
     * takes the first entry of its already sorted list.
     */
    public DetectedActivity getMostProbableActivity() {
        DetectedActivity best = activities.get(0);
        for (DetectedActivity each : activities) {
            if (each.getConfidence() > best.getConfidence()) best = each;
        }
        return best;
    }

    /**
     * Returned in the intent's order, not sorted most probable first as in Play services.
     */
    public List<DetectedActivity> getProbableActivities() {
        return activities;
    }

    @Override
    public String toString() {
        return "ActivityRecognitionResult [probableActivities=" + activities + ", timeMillis=" + time + "]";
    }
}
