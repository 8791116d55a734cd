/*
 * Converts dp to pixels using the display density; a null context returns -1.
 */
package unnamed;

import android.content.Context;

public class DpUtils {
    public static float dpToPx(Context context, float dp){
        return context == null ? -1 : dp * context.getResources().getDisplayMetrics().density;
    }
}
