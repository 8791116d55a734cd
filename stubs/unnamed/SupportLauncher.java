// Stands in for the support-chat service's launcher (an in-app FAQ and conversation SDK that can't be had here): a
// plain dialog in place of the service's screens, so the help screen's rows open something.
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;

public final class SupportLauncher {

    private SupportLauncher() {
    }

    /** Opens the conversation with support. */
    public static void showConversation(Activity activity) {
        show(activity, "Chat with us");
    }

    /** Opens the FAQ. */
    public static void showFAQs(Activity activity) {
        show(activity, "FAQ");
    }

    private static void show(Activity activity, String title) {
        new AlertDialog.Builder(activity).setTitle(title)
                .setMessage("The support service is not reachable from this build.")
                .setPositiveButton(android.R.string.ok, null).show();
    }
}
