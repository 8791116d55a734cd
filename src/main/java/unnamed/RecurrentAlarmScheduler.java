/*
 * Schedules and cancels per-task alarms that deliver a broadcast to
 * RecurrentAlarmBroadcastReceiver. Each alarm is tied to its task id in two places, the
 * PendingIntent request code and a task-specific data URI. Scheduling the same task again
 * therefore updates the existing PendingIntent, and cancelRecurrentAlarm can rebuild a matching
 * one to cancel it.
 */
package unnamed;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.alrero.unltd.mk.projectmarko.broadcastreceivers.RecurrentAlarmBroadcastReceiver;

import java.util.Calendar;
import java.util.Date;
import java.util.Map;

public class RecurrentAlarmScheduler {

    private Context context;
    private static RecurrentAlarmScheduler instance = null;
    private final String requestCodeKey = "RECURRENT_ALARM_REQUEST_CODE";
    private final String intervalKey = "RECURRENT_ALARM_INTERVAL";

    private RecurrentAlarmScheduler(Context context) {
        this.context = context;
    }

    public static synchronized RecurrentAlarmScheduler getInstance(Context context){
        if(instance == null)
            instance = new RecurrentAlarmScheduler(context);
        return instance;

    }

    public void scheduleRecurrentAlarm(long taskId, long interval, Date firstTime, Map<String,String> params){

        Intent intent = new Intent(context, RecurrentAlarmBroadcastReceiver.class);
        // Params with a null value are skipped, so only present values become string extras.
        if (params != null) {
            for (String key : params.keySet()) {
                if(params.get(key) == null) continue;
                intent.putExtra(key, params.get(key));
            }
        }

        Logger.debug("recurrentTest inSetRecurrentAlarm taskId = " + taskId);
        // The int cast keeps only the low 32 bits of the id, both here and for the request code.
        intent.putExtra(requestCodeKey, (int) taskId);

        intent.setData(Uri.parse("marko://notification?taskId="+taskId));

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);


        Calendar calendar = Calendar.getInstance();
        // The first firing comes one interval after firstTime, or after now when firstTime is
        // null; an interval of 60000 ms from now fires about a minute later.
        if(firstTime == null) calendar.setTimeInMillis(System.currentTimeMillis() + interval);
        else calendar.setTimeInMillis(firstTime.getTime() + interval);


        intent.putExtra(intervalKey,interval);


        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, (int)taskId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // On KitKat and later, setWindow fires only once, within 5000 ms after the start time, and
        // the interval travels only as an extra; older versions repeat through setRepeating.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT){
            am.setWindow(AlarmManager.RTC_WAKEUP,calendar.getTimeInMillis(),  5000, pendingIntent);
        } else {
            am.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), interval, pendingIntent);
        }
    }

    public void cancelRecurrentAlarm(long taskId){
        Intent intent1 = new Intent(context, RecurrentAlarmBroadcastReceiver.class);
        // The component and data must match the scheduling intent so that the PendingIntent lookup
        // finds the same alarm; extras play no part in that match.
        intent1.setData(Uri.parse("marko://notification?taskId="+taskId));

        PendingIntent pendingIntent1 = PendingIntent.getBroadcast(context, (int)taskId, intent1, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmManager1 = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager1.cancel(pendingIntent1);
        Logger.debug("in setAlarm, Alarm canceled taskId: " + taskId);
    }
}
