/*
 * Checks whether a cached Parse user exists and is authenticated. Also signs out of the Facebook
 * SDK session, creating and registering an empty session first when none is active.
 */
package unnamed;

import android.content.Context;

import com.facebook.Session;
import com.parse.ParseUser;

public class AccountUtils {

    public static boolean isLoggedIn() {
        boolean ans = false;
        // Any exception leaves the answer false, including the one thrown when there is no current
        // user.
        try { // if there is no cached user, it breaks
            if (ParseUser.getCurrentUser().isAuthenticated())
                ans = true;
        } catch (Exception ignored) {
        }
        return ans;
    }

    public static void logOutFacebook(Context context) {
        Session session = Session.getActiveSession();
        if (session != null) {
            if (!session.isClosed())
                session.closeAndClearTokenInformation();
        } else {
            session = new Session(context);
            Session.setActiveSession(session);
            session.closeAndClearTokenInformation();
        }
    }
}
