package com.alrero.unltd.mk.projectmarko.activity;

import android.app.Application;

import unnamed.Logger;

public class MarkoWearApplication extends Application {

    private String tag = getClass().getSimpleName();

    @Override
    public void onCreate() {
        super.onCreate();
        // Only the internal beta package installs Logger.LogConfig; every other package keeps
        // the config Logger already holds.
        if (getApplicationContext().getPackageName().equals("com.alrero.unltd.mk.internalBeta"))
            Logger.setConfig(new Logger.LogConfig());

        Logger.log("The application package is " + getApplicationContext().getPackageName());
    }
}
