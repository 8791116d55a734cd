/*
 * Creates one shared sync adapter when the service starts and returns its binder to any client
 * that binds, so sync requests reach that adapter through this service.
 */
package com.alrero.unltd.mk.projectmarko.syncadapters;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import unnamed.ContactSyncAdapter;

/**
 * Contacts sync service that binds the sync adapter
 */
public class ContactsSyncService extends Service {

    /**
     * A static lock guards the lazy creation, so only one adapter is built even if onCreate runs
     * more than once.
     */
    private static final Object syncLock = new Object();
    private static ContactSyncAdapter syncAdapter = null;


    @Override
    public void onCreate() {
        super.onCreate();
        Log.i("SyncService", "Service created");
        synchronized (syncLock) {
            if (syncAdapter == null) {
                // The adapter gets the application context, not the service, because the static
                // field outlives any one service instance.
                syncAdapter = new ContactSyncAdapter(getApplicationContext(), true);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i("SyncService", "Service destroyed");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return syncAdapter.getSyncAdapterBinder();
    }
}
