package com.alrero.unltd.mk.projectmarko.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

/**
 * Like an intent service, requests run one at a time on a private worker thread, but the service
 * never stops itself after the queue drains.
 */
public abstract class NonStopIntentService extends Service {
    private volatile Looper looper;
    private volatile ServiceHandler handler;
    private String threadName;

    /**
     * Creates the service.  Invoked by your subclass's constructor.
     *
     * @param name Used to name the worker thread, important only for debugging.
     */
    public NonStopIntentService(String name) {
        super();
        this.threadName = name;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        HandlerThread thread = new HandlerThread("IntentService[" + threadName + "]");
        thread.start();

        // getLooper() waits until the thread has prepared its looper, so the thread must be
        // started first.
        this.looper = thread.getLooper();
        this.handler = new ServiceHandler(looper);
    }

    @Override
    public void onStart(Intent intent, int startId) {
        Message msg = handler.obtainMessage();
        msg.arg1 = startId;
        msg.obj = intent;
        handler.sendMessage(msg);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        onStart(intent, startId);
        // START_STICKY asks the system to recreate the service if it is killed, and a restart may
        // then pass a null intent to onHandleIntent.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // quit() drops requests still waiting in the queue.
        looper.quit();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same NonStopIntentService, but it will not hold up anything else.
     *
     * @param intent The value passed to {@link
     *               android.content.Context#startService(Intent)}.
     */
    public abstract void onHandleIntent(Intent intent);

    final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            onHandleIntent((Intent)msg.obj);
        }
    }

}
