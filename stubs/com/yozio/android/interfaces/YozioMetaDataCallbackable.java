// Stands in for the Yozio install-attribution SDK (a service, not served by Maven Central): the callback that gets a
// new install's meta data and the activity it should open.
package com.yozio.android.interfaces;

import android.content.Context;

import java.util.HashMap;

public interface YozioMetaDataCallbackable {
    void onCallback(Context context, String target, HashMap<String, Object> metaData);
}
