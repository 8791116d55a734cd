/*
 * Reports whether the active network is connected, and classifies it as wifi, mobile or none
 * through the system ConnectivityManager. It does this through a single eagerly created instance.
 */
package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {

    /**
     * Created at class load, so getInstance never returns null.
     */
    private static NetworkUtils instance = new NetworkUtils();
    public static int TYPE_WIFI = 1;
    public static int TYPE_MOBILE = 2;
    public static int TYPE_NONE = 0;

    public static NetworkUtils getInstance() {
        return instance;
    }

    public boolean isOnline(Context context) {

        if (context != null) {
            ConnectivityManager connMgr = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

            // All four checks must pass. A null active network, meaning no network, gives false.
            return networkInfo != null
                    && networkInfo.isConnectedOrConnecting()
                    &&
                    networkInfo.isAvailable()

                    &&
                    networkInfo.isConnected();
        }
        return false;
    }

    public int getNetworkType(Context context) {
        ConnectivityManager connMgr = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        // Other network types, such as ethernet, also fall through to TYPE_NONE (0).
        if (networkInfo != null) {
            if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) return TYPE_WIFI;
            else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) return TYPE_MOBILE;
        }
        return TYPE_NONE;
    }
}
