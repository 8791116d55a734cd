/*
 * Compares the device's SDK level with Lollipop (API 21) and KitKat (API 19), both inclusive.
 */
package unnamed;

import android.os.Build;

public class VersionUtils {

    public static boolean isLollipopOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean isKitKatOrAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }
}
