// Stands in for the Yozio install-attribution SDK (a service, not served by Maven Central): keeps the app's new-install
// callback and opens an activity with the install's meta data. The meta data come from the install referrer the
// device hands to YozioReferrerReceiver; nothing is fetched from a server.
package com.yozio.android;

import android.content.Context;
import android.content.Intent;

import com.yozio.android.interfaces.YozioMetaDataCallbackable;

import java.util.HashMap;
import java.util.Map;

public final class Yozio {

    private static YozioMetaDataCallbackable metaDataCallback;

    private Yozio() {
    }

    public static void setMetaDataCallback(YozioMetaDataCallbackable callback) {
        metaDataCallback = callback;
    }

    static YozioMetaDataCallbackable getMetaDataCallback() {
        return metaDataCallback;
    }

    /** Starts the activity named by its class name, with each meta data entry as a string extra. */
    public static void startActivityWithMetaData(Context context, String target, HashMap<String, Object> metaData) {
        Intent intent = new Intent().setClassName(context, target).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (metaData != null) {
            for (Map.Entry<String, Object> entry : metaData.entrySet()) {
                intent.putExtra(entry.getKey(), String.valueOf(entry.getValue()));
            }
        }
        context.startActivity(intent);
    }
}
