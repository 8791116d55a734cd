/*
 * Picks the row's icon in the constructor, replacing the base default: suggestion_none without a
 * context, otherwise the category's drawable from LocationUtils, or suggestion_place.
 */
package unnamed;

import android.content.Context;

import com.alrero.unltd.mk.projectmarko.R;
import com.alrero.unltd.mk.projectmarko.ai.LocationUtils;

/**
 * A place category row of the watch picker. Without a context it is the "no choice" row; with one
 * it shows the category's own drawable when the app has one.
 */
public class LocationSuggestionItem extends SuggestionItem {

    public LocationSuggestionItem(String text, Context context) {
        super(text);
        icon = R.drawable.suggestion_none;
        if (context != null) {
            int resource = LocationUtils.getInstance().getResourceFromDescription(context, text);
            // A result of 0 means no drawable matched the text.
            icon = resource != 0 ? resource : R.drawable.suggestion_place;
        }
    }
}
