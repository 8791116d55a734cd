/*
 * Picks a random entry from a string-array resource and returns it with ", " appended, so callers
 * can put task text after it. Each array is loaded on first use and cached in a static field.
 */
package unnamed;

import android.content.Context;

import com.alrero.unltd.mk.projectmarko.R;

import java.util.Random;

public class NotificationText {

    public static String reminders[];
    public static String greetings[];


    public static String randomGreeting(Context ctx) {

        if (greetings == null) {
            greetings = ctx.getResources().getStringArray(R.array.notification_greetings);
        }
        Random ran = new Random();
        int idx = ran.nextInt(greetings.length);
        return greetings[idx] + ", ";
    }


    public static String randomReminder(Context ctx) {

        if (reminders == null) {
            reminders = ctx.getResources().getStringArray(R.array.notification_reminders);
        }
        Random ran = new Random();
        int idx = ran.nextInt(reminders.length);
        return reminders[idx] + ", ";
    }

}
