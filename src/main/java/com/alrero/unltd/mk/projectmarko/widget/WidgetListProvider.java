/*
 * A home screen widget that shows a task list whose rows come from WidgetService. buildRemoteViews
 * wires up three things: the list adapter, an add button and empty view that broadcast "Test
 * action", and a row template that broadcasts "widget_check_action". onReceive opens the task
 * screen for the first action and asks TaskManager to complete the row's task for the second.
 * After any broadcast, it tells every instance to reload its list data.
 */
package com.alrero.unltd.mk.projectmarko.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

import com.alrero.unltd.mk.projectmarko.R;
import com.alrero.unltd.mk.projectmarko.activity.TaskActivity;
import com.alrero.unltd.mk.projectmarko.dao.TaskManager;

import unnamed.Logger;

/**
 * Provider for Pending task list, with ability of marking tasks as Complete
 */
public class WidgetListProvider extends AppWidgetProvider {


    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        // Each widget id gets its own views because the adapter intent carries that id.
        for (int i = 0, n = appWidgetIds.length; i < n; i++) {
            RemoteViews rv = buildRemoteViews(context, appWidgetIds[i]);
            appWidgetManager.updateAppWidget(appWidgetIds[i], rv);

        }

        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }


    private RemoteViews buildRemoteViews(Context context, int widgetId) {
        RemoteViews remoteView = new RemoteViews(context.getPackageName(), R.layout.widget_list_layout);

        Intent intent = new Intent(context, WidgetService.class);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        // Putting the intent into its data URI makes intents for different widget ids compare as
        // different, so one adapter is not reused for every widget.
        intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));

        Intent addTaskIntent = new Intent(context, WidgetListProvider.class);
        addTaskIntent.setAction("Test action");
        PendingIntent pendingAdd = PendingIntent.getBroadcast(context, 0, addTaskIntent, 0);

        remoteView.setOnClickPendingIntent(R.id.widgetAddButton, pendingAdd);
        // The empty view gets the same add action, so tapping an empty list also opens the task
        // screen.
        remoteView.setOnClickPendingIntent(R.id.empty_view, pendingAdd);
        remoteView.setRemoteAdapter(R.id.listViewWidget, intent);
        remoteView.setEmptyView(R.id.listViewWidget, R.id.empty_view);

        Intent checkIntent = new Intent(context, WidgetListProvider.class);
        checkIntent.setAction("widget_check_action");
        checkIntent.setData(Uri.parse(checkIntent.toUri(Intent.URI_INTENT_SCHEME)));
        PendingIntent checkPend = PendingIntent.getBroadcast(context, 0, checkIntent, 0);
        // Each row's fill-in intent is merged into this template, and onReceive expects the merged
        // intent to carry a "taskId" extra.
        remoteView.setPendingIntentTemplate(R.id.listViewWidget, checkPend);

        return remoteView;
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        Logger.debug("Action received " + intent.getAction());

        if (intent.getAction().equalsIgnoreCase("Test action")) {
            Intent createIntent = new Intent(context, TaskActivity.class);
            createIntent.putExtra("Widget", true);
            createIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(createIntent);
        }

        if (intent.getAction().equalsIgnoreCase("widget_check_action")) {
            // If the row supplied no "taskId", the id reads as 0.
            TaskManager.startCompleteTask(context, intent.getLongExtra("taskId", 0L));
        }

        // This runs after every broadcast, including the widget's own update broadcasts, so each
        // instance's list factory is told its data changed.
        AppWidgetManager mgr = AppWidgetManager.getInstance(context);
        mgr.notifyAppWidgetViewDataChanged(mgr.getAppWidgetIds(new ComponentName(context, WidgetListProvider.class)), R.id.listViewWidget);
    }


}
