/*
 * Converts between underscored place-type values and readable descriptions, and looks up drawable
 * resource ids named after those values. One lazily created instance is shared, and
 * getResourceFromDescription chains getValue into getResourceFromValue.
 */
package com.alrero.unltd.mk.projectmarko.ai;

import android.content.Context;

public class LocationUtils {

    private static LocationUtils instance;

    public static synchronized LocationUtils getInstance() {
        if(instance == null) {
            instance = new LocationUtils();
        }

        return instance;
    }

    private LocationUtils() {

    }

    public String getValue(String description) {
        // For example, "cash machine" becomes "cash_machine" here and then "atm" below.
        String value = description.replaceAll(" ", "_");

        if(value.equalsIgnoreCase("cash_machine"))
            value = "atm";
        if(value.equalsIgnoreCase("lawyer,_solicitor"))
            value = "lawyer";
        if(value.equalsIgnoreCase("grocery"))
            value = "grocery_or_supermarket";

        return value;
    }

    /**
     * Reverses getValue: "atm" maps to "cash_machine" and then to "cash machine".
     */
    public String getDescription(String value) {
        String description = value;

        if(description.equalsIgnoreCase("atm"))
            description = "cash_machine";
        if(description.equalsIgnoreCase("lawyer"))
            description = "lawyer,_solicitor";
        if(description.equalsIgnoreCase("grocery_or_supermarket"))
            description = "grocery";

        description = description.replaceAll("_", " ");

        return description;
    }

    public int getResourceFromValue(Context context, String value) {
        // Resources.getIdentifier returns 0 when no drawable has this name.
        return context.getResources().getIdentifier(value, "drawable",
                context.getPackageName());
    }

    public int getResourceFromDescription(Context context, String description) {
        String value = getValue(description);

        return getResourceFromValue(context, value);
    }
}
