// Stand-in for Play services' WearableListenerService: the wearable stand-in (MessageApi) makes an instance of the
// app's service in this process for each message to the phone node, on its own background thread, and runs
// onCreate, onMessageReceived and onDestroy on it.
package com.google.android.gms.wearable;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public abstract class WearableListenerService extends Service {

    public static final String BIND_LISTENER = "com.google.android.gms.wearable.BIND_LISTENER";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(MessageEvent messageEvent) {
    }

    public void onPeerConnected(Node peer) {
    }

    public void onPeerDisconnected(Node peer) {
    }

    static void deliver(Context appContext, String serviceClass, MessageEvent event) throws Exception {
        WearableListenerService service =
                (WearableListenerService) Class.forName(serviceClass).getDeclaredConstructor().newInstance();
        service.attachBaseContext(appContext);
        service.onCreate();
        try {
            service.onMessageReceived(event);
        } finally {
            service.onDestroy();
        }
    }
}
