package com.alrero.unltd.mk.projectmarko.activity;

import android.app.Application;

import unnamed.SyncState;

public class MarkoWearApplication extends Application {

    private String tag = getClass().getSimpleName();

    @Override
    public void onCreate() {
        super.onCreate();
        // Only the internal beta package installs SyncState.LogConfig; every other package keeps
        // the config SyncState already holds.
        if (getApplicationContext().getPackageName().equals("com.alrero.unltd.mk.internalBeta"))
            SyncState.setConfig(new SyncState.LogConfig());

        SyncState.log("The application package is " + getApplicationContext().getPackageName());
    }
}
