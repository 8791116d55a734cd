/*
 * Fires a reminder notification when a due-time alarm arrives. The task text and global id come
 * from the intent extras, and the message is a random greeting joined to a random reminder phrase.
 */
package com.alrero.unltd.mk.projectmarko.broadcastreceivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import unnamed.MarkoDatabaseHelper;
import unnamed.NotificationHelper;
import unnamed.NotificationText;

public class DueTimeBroadcastReceiver extends BroadcastReceiver {

    public DueTimeBroadcastReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("Notification", "Notification");

        String taskText = intent.getStringExtra("taskText");
        MarkoDatabaseHelper.getInstance(context).getUserDao().getCurrentUser().getFirstName();
        String greeting = NotificationText.randomGreeting(context);
        String reminder = NotificationText.randomReminder(context);

        String message = greeting + " " + reminder;

        // The global id arrives as a string extra; Long.parseLong throws NumberFormatException
        // when it is missing or not numeric.
        long globalId = Long.parseLong(intent.getStringExtra("globalId"));

        NotificationHelper.getInstance().sendReminderNotification(context, taskText, message, globalId, false, true, false);
    }
}
