/*
 * Schedules and cancels one wake-up alarm per task that fires a broadcast to
 * DueTimeBroadcastReceiver at the task's due time. setAlarm either schedules or clears, and
 * cancelAlarm rebuilds the same intent so that the system matches and removes it. Each task's
 * intent is told apart by its data URI, which carries the task id, so the shared request code 0
 * does not make different tasks' alarms overwrite each other.
 */
package unnamed;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.alrero.unltd.mk.projectmarko.broadcastreceivers.DueTimeBroadcastReceiver;

import java.util.Date;
import java.util.Map;

public class AlarmScheduler {

    /**
     * Lazily created process-wide instance, so the Context passed on the first getInstance call is
     * the one kept; contexts passed on later calls are ignored.
     */
    private static AlarmScheduler instance = null;
    private Context context;

    public static synchronized AlarmScheduler getInstance(Context context) {
        if (instance == null) {
            instance = new AlarmScheduler(context);
        }
        return instance;
    }

    private AlarmScheduler (Context context) {
        this.context = context;
    }

    public void setAlarm (long taskId, Date alarmDate, Map<String, String> extras) {
        Logger.debug("in setAlarm, taskId: " + taskId + " alarmDate: " + alarmDate + " extras: " + extras);
        Date currentDate = new Date();
        if (alarmDate == null) {
            cancelAlarm(taskId);
        } else {
            // A positive difference means the due time has already passed, so any existing alarm
            // is removed instead. For example, a date 1000 ms ago gives 1000 > 0 and cancels. A
            // date exactly equal to now gives 0 and is still scheduled.
            if (currentDate.getTime() - alarmDate.getTime() > 0) {
                cancelAlarm(taskId);
                // the alarm date is already in the past
            } else {
                Intent myIntent = new Intent(context, DueTimeBroadcastReceiver.class);

                if (extras != null) {
                    for (String s : extras.keySet()) {
                        // Null values are skipped, so a key mapped to null never reaches the
                        // receiver.
                        if (extras.get(s) != null)
                           myIntent.putExtra(s, extras.get(s));

                    }
                }
                myIntent.setData(Uri.parse("marko://notification?taskId=" + taskId));
                // FLAG_UPDATE_CURRENT replaces the extras of a pending intent that already exists
                // for this task, so rescheduling a task carries the new extras rather than the old
                // ones.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, myIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                manager.set(AlarmManager.RTC_WAKEUP, alarmDate.getTime(), pendingIntent);
                Logger.debug("in setAlarm, Alarm set taskId: " + taskId + " alarmDate: " + alarmDate + " extras: " + extras);
            }
        }
    }

    public void cancelAlarm (long taskId) {
        // The intent must equal the one built in setAlarm in component and data (extras are not
        // compared) so that cancel finds that task's pending alarm.
        Intent myIntent = new Intent(context, DueTimeBroadcastReceiver.class);
        myIntent.setData(Uri.parse("marko://notification?taskId=" + taskId));
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, myIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
        Logger.debug("in setAlarm, Alarm canceled taskId: " + taskId);
    }
}
