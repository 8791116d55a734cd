/*
 * Builds and posts task notifications through the support library. These are single reminders for
 * one task, and location-based notifications for tasks that can be done nearby. Both paths post
 * nothing when the app preferences say muted. Standalone and summary notifications share one look:
 * a primary-colour light and colour, a sound chosen by a preference, a fixed vibration pattern and
 * a wearable background. addNotificationActions adds Reserve, Complete and Show on Map buttons
 * that reopen TaskActivity with extras naming the task and the notification id. cancelNotification
 * removes a notification by that id.
 */
package unnamed;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.app.TaskStackBuilder;

import com.alrero.unltd.mk.projectmarko.R;
import com.alrero.unltd.mk.projectmarko.activity.TaskActivity;
import com.alrero.unltd.mk.projectmarko.activity.TasksSummaryActivity;
import com.alrero.unltd.mk.projectmarko.model.Task;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationHelper {

    /**
     * Analytics client, fetched again on each send and used right after.
     */
    private Analytics mixpanel;

    //*** REFS
    private final String tag = getClass().getSimpleName();
    /**
     * Created lazily by the synchronized getInstance.
     */
    private static NotificationHelper instance;
    private static String infoGroupKey = "GROUP_KEY_INFO_NOT";
    /**
     * Group key that ties the geo summary to its per-task notifications, so the system bundles
     * them.
     */
    private static String geoGroupKey = "GROUP_KEY_GEO_NOT";

    //*** Construction-initialization

    private NotificationHelper() {

    }

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized NotificationHelper getInstance() {
        if (instance == null) {
            instance = new NotificationHelper();
        }
        return instance;
    }

    //*** Logic
    public void sendReminderNotification(Context ctx, String title, String message, long globalId, boolean showReservedOption, boolean showCompletedOption, boolean showMapOption) {
        // Index 0 makes showReminderNotification post under the fixed id 5, so a newer reminder
        // replaces the previous one.
        showReminderNotification(ctx, title, message, globalId, showReservedOption, showCompletedOption, showMapOption, 0);

        //mixpanel
        mixpanel = Analytics.getInstance(ctx, ctx.getString(R.string.mix_panel_token));
        JSONObject obj = new JSONObject();
        MarkoDatabaseHelper dbHelper = MarkoDatabaseHelper.getInstance(ctx);
        // Looks up the task by its global id, to report whether it has a date reminder and whether
        // it has a time reminder.
        Task t = dbHelper.getTaskDao().getTaskByGlobalId(globalId);
        // A JSON failure is printed, and the event is still sent with whatever keys were already
        // set.
        try {
            obj.put("Task Related", globalId);
            obj.put("Related To Date", (t.getDateReminder() == null ? false : true));
            obj.put("Related To Time", (t.getTimeReminder() == null ? false : true));
        } catch (Exception e) {
            e.printStackTrace();
        }
        mixpanel.track("Reminder Sent", obj);
        mixpanel.flush();
    }

    /**
     * Posts one reminder that opens TaskActivity. The message becomes the content title and the
     * title becomes the content text. Index selects the notification id, and with it which earlier
     * notification gets replaced.
     */
    public void showReminderNotification(Context ctx, String title, String message, long globalId, boolean showReservedOption, boolean showCompletedOption, boolean showMapOption, int index) {

        if (AppPreferences.getInstance(ctx).isMuted()) {
            // Muted reminders are only logged: nothing is posted and no action intents are built.
            Logger.log("Notification muted: " + message);
        } else {
            // Build intent for notification content
            Intent viewIntent = new Intent(ctx, TaskActivity.class);
            // Adding the parent stack declared in the manifest makes Back from TaskActivity go to
            // its declared parent.
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(ctx);
            stackBuilder.addParentStack(TaskActivity.class);
            stackBuilder.addNextIntent(viewIntent);

            // Every reminder's content tap shares request code 5, and the intent carries no task
            // id. Tapping the body therefore opens TaskActivity without naming a task.
            PendingIntent viewPendingIntent =
                    stackBuilder.getPendingIntent(
                            5,
                            PendingIntent.FLAG_UPDATE_CURRENT
                    );

            NotificationCompat.Builder notificationBuilder =
                    new NotificationCompat.Builder(ctx);
            notificationBuilder.setSmallIcon(R.drawable.notification_icon)
                    .setContentTitle(message) // set small title
                    .setContentText(title) // set large title
                    .setContentIntent(viewPendingIntent)
                    .setAutoCancel(true) // cancel on select
                    .setPriority(Notification.PRIORITY_HIGH);

            // Create a WearableExtender to add functionality for wearables
            NotificationCompat.WearableExtender wearableExtender =
                    new NotificationCompat.WearableExtender()
                            .setBackground(BitmapFactory.decodeResource(
                                    ctx.getResources(),
                                    R.drawable.wear_not_background
                            ));
            // The light blinks 500 ms on and 500 ms off in the primary colour.
            notificationBuilder.setLights(ctx.getResources().getColor(R.color.colorPrimary), 500, 500);
            notificationBuilder.setColor(ctx.getResources().getColor(R.color.colorPrimary));
            // The preference picks one of two raw sounds, addressed by an android.resource URI
            // built from the package name and the resource id.
            notificationBuilder
                    .setSound(
                            AppPreferences.getInstance(ctx).isNotificationRapSound() ?
                                    Uri.parse("android.resource://" + ctx.getPackageName() + "/" + R.raw.notification_beep_2) :
                                    Uri.parse("android.resource://" + ctx.getPackageName() + "/" + R.raw.notification_beep_1)
                    );
            // Vibration pattern: wait 0 ms, vibrate 100 ms, pause 1000 ms, then vibrate 300 ms.
            notificationBuilder.setVibrate(new long[]{0, 100, 1000, 300});

            notificationBuilder.extend(wearableExtender);

            NotificationManagerCompat notificationManager =
                    NotificationManagerCompat.from(ctx);
            if (index != 0) {    // a non-zero index is used as the notification id
                // Issue the notification
                addNotificationActions(ctx, notificationBuilder, globalId, null, index, showReservedOption, showCompletedOption, showMapOption);
                notificationManager.notify(
                        index,
                        notificationBuilder.build());
            } else {
                // Falls back to id 5, so the buttons use request codes 501, 502 and 503.
                addNotificationActions(ctx, notificationBuilder, globalId, null, 5, showReservedOption, showCompletedOption, showMapOption);
                notificationManager.notify(
                        5,
                        notificationBuilder.build());
            }
        }
    }

    /**
     * With several tasks, this posts a group summary under id 1000 and one notification per task
     * with ids 1001..1000+n. A single task gets one standalone notification with id 1001. The ids
     * stay above the reminders' (5 and 100), so neither replaces the other.
     */
    public void sendGeoNotification(Context ctx, ArrayList<Task> tasks, HashMap<Long, String> placesData,
                                    String locInfoTasks, String locInfos) {
        // When muted, nothing is posted and no analytics event is sent.
        if (AppPreferences.getInstance(ctx).isMuted())
            Logger.log("Geonotification muted");
        else {
            Logger.log("Extra places data is " + placesData);
            Logger.log("Extra locInfoTasks is " + locInfoTasks);
            Logger.log("Extra locInfos is " + locInfos);

            // Starts at 1000 for the summary and is incremented before each task, so tasks get ids
            // 1001..1000+n.
            int idx = 1000;
            // All geo notifications, both the summary and the per-task ones, share this content
            // intent. It carries the raw location-info strings for TasksSummaryActivity.
            Intent viewIntent = new Intent(ctx, TasksSummaryActivity.class);
            viewIntent.putExtra("com.alrero.unltd.mk.projectmarkoEXTRA_TS_LOC_INFOS_TASKS", locInfoTasks);
            viewIntent.putExtra("com.alrero.unltd.mk.projectmarkoEXTRA_TS_LOC_INFOS", locInfos);
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(ctx);
            stackBuilder.addParentStack(TasksSummaryActivity.class);
            stackBuilder.addNextIntent(viewIntent);

            // Request code 0 with FLAG_UPDATE_CURRENT means a later geo send replaces the extras
            // of this shared PendingIntent. Earlier geo notifications still on screen then open
            // with the newest data.
            PendingIntent viewPendingIntent =
                    stackBuilder.getPendingIntent(
                            0,
                            PendingIntent.FLAG_UPDATE_CURRENT
                    );


            NotificationManagerCompat notificationManager =
                    NotificationManagerCompat.from(ctx);

            // Create a WearableExtender to add functionality for wearables
            NotificationCompat.WearableExtender wearableExtender =
                    new NotificationCompat.WearableExtender()
                            .setBackground(BitmapFactory.decodeResource(
                                    ctx.getResources(),
                                    R.drawable.wear_not_background
                            ));


            // The summary is posted only for two or more tasks. With a single task, the loop below
            // posts one standalone notification instead.
            if (tasks.size() > 1) {
                NotificationCompat.Builder notificationBuilder =
                        new NotificationCompat.Builder(ctx);

                String smallTitle = NotificationText.randomGreeting(ctx);
                // Three tasks, for example, give "you can finish 3 tasks nearby." under a random
                // greeting title.
                String largeTitle = "you can finish " + tasks.size() + " tasks nearby.";

                notificationBuilder.setSmallIcon(R.drawable.notification_icon)
                        .setContentTitle(smallTitle) // set small title
                        .setContentText(largeTitle) // set large title
                        .setContentIntent(viewPendingIntent)
                        .setAutoCancel(true) // cancel on select
                        .setGroup(geoGroupKey)
                        .setGroupSummary(true)
                        .setPriority(Notification.PRIORITY_HIGH);

                NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
                inboxStyle.setBigContentTitle(tasks.size() + " tasks you can finish nearby:");
                // Each task adds one inbox line of the form "text - place". The place is the first
                // place-type description if the task has a place type, otherwise the single
                // place's name. A task with neither adds no line.
                for (Task task : tasks) {
                    // Missing descriptions are loaded here already, as in the per-task loop below.
                    if (task.getPlaceType() != null && task.getPlaceType().getDescriptions() == null)
                        task.getPlaceType().setDescription(MarkoDatabaseHelper.getInstance(ctx).getPlaceTypeDao().getDescriptions(task.getPlaceType(), ctx.getString(R.string.language)));
                    if (task.getPlaceType() != null)
                        inboxStyle.addLine(task.getText() + " - " + task.getPlaceType().getDescriptions().get(0).getDescription());
                    else if (task.getPlace() != null)
                        inboxStyle.addLine(task.getText() + " - " + task.getPlace().getName());
                }

                notificationBuilder.setStyle(inboxStyle);

                // In the grouped case only the summary sets light, colour, sound and vibration;
                // the per-task children set none of these.
                notificationBuilder.setLights(ctx.getResources().getColor(R.color.colorPrimary), 500, 500);
                notificationBuilder.setColor(ctx.getResources().getColor(R.color.colorPrimary));
                notificationBuilder
                        .setSound(
                                AppPreferences.getInstance(ctx).isNotificationRapSound() ?
                                        Uri.parse("android.resource://" + ctx.getPackageName() + "/" + R.raw.notification_beep_2) :
                                        Uri.parse("android.resource://" + ctx.getPackageName() + "/" + R.raw.notification_beep_1)
                        );
                notificationBuilder.setVibrate(new long[]{0, 100, 1000, 300});

                notificationBuilder.extend(wearableExtender);

                // Posted under 1000, the starting value of idx.
                notificationManager.notify(idx, notificationBuilder.build());

            }

            //mixpanel
            JSONArray taskIds = new JSONArray();
            boolean relatedToCategory = false;
            boolean relatedToSinglePlace = false;


            // Posts one notification per task, in list order and with the next id, and records
            // whether any task is tied to a place type or to a single place.
            for (Task task : tasks) {

                taskIds.put(task.getGlobalId());
                // Incremented before use, so the first task gets 1001 whether or not a summary was
                // posted.
                idx++;
                NotificationCompat.Builder notificationBuilder =
                        new NotificationCompat.Builder(ctx);

                // A greeting is drawn again for each task, so titles may differ between
                // notifications.
                String smallTitle = NotificationText.randomGreeting(ctx) + task.getText();
                // Stays empty when the task has neither a place type nor a place, which gives "in
                // the  near you.".
                String placeName = "";
                if (task.getPlaceType() != null) {

                    // Descriptions are loaded in the language named by the language string
                    // resource and cached on the place-type object. For several tasks the inbox
                    // loop above has already loaded them.
                    if (task.getPlaceType().getDescriptions() == null) {
                        MarkoDatabaseHelper dbHelper = MarkoDatabaseHelper.getInstance(ctx);
                        task.getPlaceType().setDescription(dbHelper.getPlaceTypeDao().getDescriptions(task.getPlaceType(), ctx.getString(R.string.language)));
                    }
                    placeName = task.getPlaceType().getDescriptions().get(0).getDescription();

                } else if (task.getPlace() != null) {
                    placeName = task.getPlace().getName();
                }
                String largeTitle = "in the " + placeName + " near you.";

                notificationBuilder.setSmallIcon(R.drawable.notification_icon)
                        .setContentTitle(smallTitle) // set small title
                        .setContentText(largeTitle) // set large title
                        .setContentIntent(viewPendingIntent)
                        .setAutoCancel(true) // cancel on select
                        .setPriority(Notification.PRIORITY_HIGH);
                // A lone task gets the expanded text and all alerting settings itself. Grouped
                // tasks only join the group, without their own sound, light or vibration.
                if (tasks.size() == 1) {
                    // For example, text "Buy milk" at place "Supermarket" expands to "Buy milk-
                    // @Supermarket".
                    NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle().bigText(task.getText() + "- @" + placeName);
                    notificationBuilder.setStyle(bigTextStyle);
                    notificationBuilder.setLights(ctx.getResources().getColor(R.color.colorPrimary), 500, 500);
                    notificationBuilder.setColor(ctx.getResources().getColor(R.color.colorPrimary));
                    notificationBuilder
                            .setSound(
                                    AppPreferences.getInstance(ctx).isNotificationRapSound() ?
                                            Uri.parse("android.resource://" + ctx.getPackageName() + "/" + R.raw.notification_beep_2) :
                                            Uri.parse("android.resource://" + ctx.getPackageName() + "/" + R.raw.notification_beep_1)
                            );
                    notificationBuilder.setVibrate(new long[]{0, 100, 1000, 300});
                } else {
                    notificationBuilder.setGroup(geoGroupKey);
                }
                // Geo notifications never show Reserve. The map button gets this task's entry from
                // placesData, or null if there is none. With idx 1001, the Complete and Map
                // request codes are 100102 and 100103.
                addNotificationActions(ctx, notificationBuilder, task.getGlobalId(), placesData.get(task.getGlobalId()), idx, false, true, true);

                notificationBuilder.extend(wearableExtender);

                notificationManager.notify(
                        idx,
                        notificationBuilder.build());

                // A task with both a place type and a place counts only toward the category flag.
                if (task.getPlaceType() != null)
                    relatedToCategory = true;
                else if (task.getPlace() != null)
                    relatedToSinglePlace = true;


            }
            //mixpanel
            mixpanel = Analytics.getInstance(ctx, ctx.getString(R.string.mix_panel_token));
            JSONObject obj = new JSONObject();

            try {
                obj.put("Tasks Related", taskIds);
                obj.put("Related To Category", relatedToCategory);
                obj.put("Related To Single Place", relatedToSinglePlace);
            } catch (Exception e) {
                e.printStackTrace();
            }
            mixpanel.track("Reminder Sent", obj);
            mixpanel.flush();
        }
    }

    /**
     * Adds up to three buttons. Each is a PendingIntent into TaskActivity whose extras carry a
     * flag naming the action, the task's global id and the notification id. Request codes
     * index*100+1, +2 and +3 are distinct for different buttons and different positive indexes.
     * Because of that, FLAG_UPDATE_CURRENT never makes one button overwrite another's extras.
     */
    private void addNotificationActions(Context ctx, NotificationCompat.Builder notificationBuilder, long globalId, String placesData, int index, boolean showReservedOption, boolean showCompletedOption, boolean showMapOption) {


        if (showReservedOption) {
            // Create an intent for the reserve action
            Intent reserveIntent = new Intent(ctx, TaskActivity.class);
            reserveIntent.putExtra("com.alrero.unltd.mk.projectmarkoEXTRA_RESERVED_FROM_NOTIFICATION", true);
            reserveIntent.putExtra("com.alrero.unltd.mk.projectmarkoEXTRA_GLOBAL_TASK_ID", globalId);
            reserveIntent.putExtra("com.alrero.unltd.mk.projectmarkoEXTRA_NOTIFICATION_ID", index);

            TaskStackBuilder reserveStackBuilder = TaskStackBuilder.create(ctx);
            reserveStackBuilder.addParentStack(TaskActivity.class);
            reserveStackBuilder.addNextIntent(reserveIntent);

            PendingIntent reservePendingIntent = reserveStackBuilder
                    .getPendingIntent(
                            index * 100 + 1,
                            PendingIntent.FLAG_UPDATE_CURRENT
                    );


            // Create the action
            NotificationCompat.Action reserveAction =
                    new NotificationCompat.Action.Builder(
                            R.drawable.reserved_icon,
                            "Reserve", reservePendingIntent)
                            .build();

            //  Extend the notification with the action.

            notificationBuilder.addAction(reserveAction);
        }
        if (showCompletedOption) {
            // Build an intent for an action to mark as completed

            Intent completeIntent = new Intent(ctx, TaskActivity.class);
            completeIntent.putExtra("com.alrero.unltd.mk.projectmarkoEXTRA_COMPLETED_FROM_NOTIFICATION", true);
            completeIntent.putExtra("com.alrero.unltd.mk.projectmarkoEXTRA_GLOBAL_TASK_ID", globalId);
            completeIntent.putExtra("com.alrero.unltd.mk.projectmarkoEXTRA_NOTIFICATION_ID", index);

            // Build the pending intent for notification-button 2

            TaskStackBuilder completeStackBuilder = TaskStackBuilder.create(ctx);
            completeStackBuilder.addParentStack(TaskActivity.class);
            completeStackBuilder.addNextIntent(completeIntent);

            PendingIntent completePendingIntent = completeStackBuilder
                    .getPendingIntent(
                            index * 100 + 2,
                            PendingIntent.FLAG_UPDATE_CURRENT
                    );
            NotificationCompat.Action completeAction =
                    new NotificationCompat.Action.Builder(
                            R.drawable.complete_icon,
                            "Complete", completePendingIntent)
                            .build();
            //  Extend the notification with the second action.

            notificationBuilder.addAction(completeAction);
        }
        if (showMapOption) {
            // Build an intent for an action to show the task on the map

            Intent mapIntent = new Intent(ctx, TaskActivity.class);
            mapIntent.putExtra("com.alrero.unltd.mk.projectmarkoEXTRA_MAP_FROM_NOTIFICATION", true);
            mapIntent.putExtra("com.alrero.unltd.mk.projectmarkoEXTRA_GLOBAL_TASK_ID", globalId);
            // May be null; reminders always pass null here.
            mapIntent.putExtra("com.alrero.unltd.mk.projectmarkoEXTRA_PLACES_DATA_EXTRAS", placesData);
            mapIntent.putExtra("com.alrero.unltd.mk.projectmarkoEXTRA_NOTIFICATION_ID", index);

            // Build the pending intent for notification-button 3

            TaskStackBuilder mapStackBuilder = TaskStackBuilder.create(ctx);
            mapStackBuilder.addParentStack(TaskActivity.class);
            mapStackBuilder.addNextIntent(mapIntent);

            PendingIntent mapPendingIntent = mapStackBuilder
                    .getPendingIntent(
                            index * 100 + 3,
                            PendingIntent.FLAG_UPDATE_CURRENT
                    );
            NotificationCompat.Action mapAction =
                    new NotificationCompat.Action.Builder(
                            R.drawable.map_icon,
                            "Show on Map", mapPendingIntent)
                            .build();
            //  Extend the notification with the third action.

            notificationBuilder.addAction(mapAction);
        }
    }

    /**
     * requestID must be the id used when posting, for example 5 for an index-0 reminder or 1000+n
     * for geo tasks. Cancelling an id that has no notification does nothing.
     */
    public void cancelNotification(Context ctx, int requestID) {
        NotificationManagerCompat notificationManager =
                NotificationManagerCompat.from(ctx);
        Logger.log("cancel notification");
        notificationManager.cancel(requestID);
    }
}
