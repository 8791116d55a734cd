package com.alrero.unltd.mk.projectmarko.activity;

import com.parse.Parse;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Robolectric runs every test with this application ("Test" + the manifest's application). Each test has a new
 * application while Parse keeps its set-up in the process, so Parse is taken down before the app sets it up again.
 */
public class TestMarkoApplication extends MarkoApplication {

    @Override
    public void onCreate() {
        try {
            // As Parse.destroy(), less its offline queue's shutdown, which fails without a connectivity listener.
            Field queue = Parse.class.getDeclaredField("eventuallyQueue");
            queue.setAccessible(true);
            queue.set(null, null);
            Method corePlugins = Class.forName("com.parse.ParseCorePlugins").getDeclaredMethod("getInstance");
            corePlugins.setAccessible(true);
            Object core = corePlugins.invoke(null);
            Method reset = core.getClass().getDeclaredMethod("reset");
            reset.setAccessible(true);
            reset.invoke(core);
            Method plugins = Class.forName("com.parse.ParsePlugins").getDeclaredMethod("reset");
            plugins.setAccessible(true);
            plugins.invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
