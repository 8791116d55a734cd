/*
 * Runs before each Robolectric test. It resets Parse's static state and the app singletons by
 * reflection, empties the database, and makes AsyncTasks run on the calling thread. Only then does
 * it start the real application setup. The order matters: otherwise super.onCreate would reuse
 * objects that still hold the previous test's context.
 */
package com.alrero.unltd.mk.projectmarko.activity;

import com.alrero.unltd.mk.projectmarko.ai.NaiveBayes;
import com.alrero.unltd.mk.projectmarko.syncadapters.ContactsSyncService;
import com.parse.Parse;

import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import de.greenrobot.event.EventBus;
import unnamed.AlarmScheduler;
import unnamed.AppPreferences;
import unnamed.MarkoDatabaseHelper;
import unnamed.MessagingAppLister;
import unnamed.RecurrentAlarmScheduler;
import unnamed.SyncState;
import unnamed.WordDatabaseHelper;

/**
 * Robolectric runs every test with this application ("Test" + the manifest's application). Each test has a new
 * application while Parse and the app's singletons keep theirs (their first context, the bus its subscribers) in the
 * process, so they are taken down before the app sets up again, with an empty database. AsyncTasks run at once.
 */
public class TestMarkoApplication extends MarkoApplication {

    @Override
    public void onCreate() {
        try {
            // As Parse.destroy(), less its offline queue's shutdown, which fails without a connectivity listener.
            Field queue = Parse.class.getDeclaredField("eventuallyQueue");
            queue.setAccessible(true);
            queue.set(null, null);
            // Looked up by class name and made accessible before each call; if a name no longer
            // matches, the failure surfaces as the IllegalStateException below.
            Method corePlugins = Class.forName("com.parse.ParseCorePlugins").getDeclaredMethod("getInstance");
            corePlugins.setAccessible(true);
            Object core = corePlugins.invoke(null);
            Method reset = core.getClass().getDeclaredMethod("reset");
            reset.setAccessible(true);
            reset.invoke(core);
            Method plugins = Class.forName("com.parse.ParsePlugins").getDeclaredMethod("reset");
            plugins.setAccessible(true);
            plugins.invoke(null);
            // Each class's static field is set to null so nothing built with the previous test's
            // context stays in it. EventBus keeps its field in defaultInstance,
            // ContactsSyncService in syncAdapter, and the rest in instance.
            for (Class<?> singleton : new Class<?>[]{AppPreferences.class, AlarmScheduler.class, RecurrentAlarmScheduler.class,
                    WordDatabaseHelper.class, NaiveBayes.class, MessagingAppLister.class, SyncState.class, EventBus.class,
                    ContactsSyncService.class}) {
                Field instance = singleton.getDeclaredField(singleton == EventBus.class ? "defaultInstance"
                        : singleton == ContactsSyncService.class ? "syncAdapter" : "instance");
                instance.setAccessible(true);
                instance.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // MarkoDatabaseHelper is not in the reset list; its data is cleared instead, before
        // super.onCreate, so the app starts on an empty database.
        MarkoDatabaseHelper.getInstance(this).clearDatabase();
        // With Runnable::run as the executor, each AsyncTask's background work runs on the caller,
        // so a test sees its result once the main looper idles.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        super.onCreate();
    }
}
