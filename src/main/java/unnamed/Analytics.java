/*
 * Hides the Mixpanel client behind a small facade. getInstance wraps MixpanelAPI.getInstance for a
 * context and project token, and each method forwards straight to the client. Events go in through
 * track and are sent on flush, while identify and alias tie events to a user.
 */
package unnamed;

import android.content.Context;

import com.mixpanel.android.mpmetrics.MixpanelAPI;

import org.json.JSONObject;

/**
 * Thin wrapper over the Mixpanel SDK with the calls the app makes.
 */
public class Analytics {

    private MixpanelAPI mixpanel;

    private Analytics(MixpanelAPI mixpanel) {
        this.mixpanel = mixpanel;
    }

    /**
     * Each call builds a new wrapper, while the client inside comes from Mixpanel's own
     * getInstance.
     */
    public static Analytics getInstance(Context context, String token) {
        return new Analytics(MixpanelAPI.getInstance(context, token));
    }

    public void track(String eventName, JSONObject properties) {
        mixpanel.track(eventName, properties);
    }

    public void flush() {
        mixpanel.flush();
    }

    public void identify(String distinctId) {
        mixpanel.identify(distinctId);
    }

    public void alias(String alias, String original) {
        mixpanel.alias(alias, original);
    }

    public MixpanelAPI.People getPeople() {
        return mixpanel.getPeople();
    }
}
