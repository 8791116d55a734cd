/*
 * Receives new install metadata from Yozio. It sends one analytics event that carries only the
 * utm_source value, if there is one, and then opens the given target with the full metadata.
 */
package com.alrero.unltd.mk.projectmarko.yozio;

import android.content.Context;

import com.alrero.unltd.mk.projectmarko.R;
import com.yozio.android.Yozio;
import com.yozio.android.interfaces.YozioMetaDataCallbackable;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.Analytics;
import unnamed.Logger;

/**
 * Retrieve new install meta data, from yozio referral services, and log them to analytics
 */
public class YozioNewInstallMetaDataCallback implements YozioMetaDataCallbackable {


    @Override
    public void onCallback(Context context, String target, HashMap<String, Object> newInstallMetaData) {

        Logger.debug("Got yozio meta data: " + newInstallMetaData);
        Analytics analytics = Analytics.getInstance(context, context.getString(R.string.mix_panel_token));
        JSONObject yozioProps = new JSONObject();
        // With null metadata or no utm_source key, the event is still tracked, just with empty
        // properties.
        if (newInstallMetaData != null && newInstallMetaData.containsKey("utm_source")) {
            try {
                yozioProps.put("utm_source", newInstallMetaData.get("utm_source"));
            } catch (JSONException e) {
                // A failure to add the property is only printed, and tracking goes on with
                // whatever was built.
                e.printStackTrace();
            }
        }

        analytics.track("Yozio Referal Event", yozioProps);
        analytics.flush();

        // Without a target no activity is started, but the event has already been tracked and
        // flushed.
        if (target != null) {
            Yozio.startActivityWithMetaData(context, target, newInstallMetaData);
        }

    }

}
