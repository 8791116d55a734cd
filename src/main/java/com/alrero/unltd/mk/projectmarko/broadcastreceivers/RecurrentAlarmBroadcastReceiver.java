/*
 * Shows a repeating reminder and schedules the next occurrence. The request code and interval are
 * read from the intent extras. On KitKat and later the same intent is armed again for now plus the
 * interval through AlarmManager.setWindow; on older versions the receiver only notifies. Nothing
 * happens when either extra is missing.
 */
package com.alrero.unltd.mk.projectmarko.broadcastreceivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import java.util.Calendar;

import unnamed.AppPreferences;
import unnamed.Logger;
import unnamed.MarkoDatabaseHelper;
import unnamed.NotificationHelper;
import unnamed.NotificationText;

public class RecurrentAlarmBroadcastReceiver extends BroadcastReceiver {

    /**
     * Stored on each broadcast so showNotification can use it; the fields only hold values for the
     * current onReceive call.
     */
    private Context context;
    private final String requestCodeKey = "RECURRENT_ALARM_REQUEST_CODE";
    private final String intervalKey = "RECURRENT_ALARM_INTERVAL";
    private int requestCode = -1;
    private long interval = -1;

    public RecurrentAlarmBroadcastReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;
        requestCode = intent.getIntExtra(requestCodeKey, -1);
        interval = intent.getLongExtra(intervalKey, 0);
        Logger.log("recurrentTest in onReceive requestCode " + requestCode);

        Logger.log("recurrentTest isLoggedIn = " + AppPreferences.getInstance(context).isLoggedIn());
        Logger.log("recurrentTest interval = " + interval);
        // A missing request code (-1) or a zero interval ends the chain: no notification and no
        // rescheduling.
        if (requestCode != -1 && interval != 0) {
            // Using the same request code and FLAG_UPDATE_CURRENT replaces the extras of any
            // matching pending intent, so the alarm chain keeps a single entry that carries the
            // current interval.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
            // setWindow exists from API 19, so below that the alarm is not re-armed here.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                showNotification(intent);
                Calendar calendar = Calendar.getInstance();
                interval = intent.getLongExtra(intervalKey, 0);
                Logger.log("recurrentTest interval = " + interval);
                // The next fire time is the current time plus the interval: an interval of
                // 86,400,000 ms fires again about a day later.
                calendar.setTimeInMillis(calendar.getTimeInMillis() + interval);
                AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                long triggerTime = calendar.getTimeInMillis();
                long windowLength = 5000;
                // Allows the system up to 5 seconds of delay, so the alarm can be batched while
                // still waking the device.
                alarmManager.setWindow(AlarmManager.RTC_WAKEUP, triggerTime, windowLength, pendingIntent);
            } else {
                showNotification(intent);
            }
        }
    }

    private void showNotification(Intent intent) {
        Log.d("Notification", "Notification");

        String taskText = intent.getStringExtra("taskText");
        MarkoDatabaseHelper.getInstance(context).getUserDao().getCurrentUser().getFirstName();
        String greeting = NotificationText.randomGreeting(context);
        String reminder = NotificationText.randomReminder(context);

        String message = greeting + " " + reminder;

        // The global id extra must be a numeric string, or parseLong throws.
        long globalId = Long.parseLong(intent.getStringExtra("globalId"));

        NotificationHelper.getInstance().sendReminderNotification(context, taskText, message, globalId, false, true, false);
    }



}
