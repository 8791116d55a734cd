/*
 * A home screen widget with a single button. onUpdate wires the button to a broadcast sent back to
 * this provider. onReceive turns that broadcast into a launch of the task creation screen with the
 * speech recognizer flag set.
 */
package com.alrero.unltd.mk.projectmarko.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.alrero.unltd.mk.projectmarko.R;
import com.alrero.unltd.mk.projectmarko.activity.CreateTaskActivity;

/**
 * Widget with no data for creating task by voice
 */
public class WidgetCreateRemProvider extends AppWidgetProvider {

    /**
     * This action marks the button's broadcast, so onReceive can tell it apart from the widget's
     * own lifecycle broadcasts.
     */
    public static String actionName = "widget_action";
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        Intent intent = new Intent(context, WidgetCreateRemProvider.class);
        intent.setAction(actionName);
        // Request code 0 and an intent that differs only by action give every instance of this
        // widget the same pending intent.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_create_reminder_layout);
        views.setOnClickPendingIntent(R.id.createTaskWidget, pendingIntent);
        // The same views are pushed to all the given widget ids in one call.
        appWidgetManager.updateAppWidget(appWidgetIds, views);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        if (intent.getAction().equals(actionName)) {
            Intent createIntent = new Intent(context, CreateTaskActivity.class);
            createIntent.putExtra("displaySpeechRecognizer", true);
            // The start comes from a broadcast receiver, which has no activity task of its own, so
            // a new task must be requested.
            createIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(createIntent);
        }
    }
}
