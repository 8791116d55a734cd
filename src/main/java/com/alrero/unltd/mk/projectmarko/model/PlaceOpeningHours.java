/*
 * Gson fills openNow from the JSON key open_now through the SerializedName mapping.
 */
package com.alrero.unltd.mk.projectmarko.model;

import com.google.gson.annotations.SerializedName;

/**
 * The opening_hours object of a place in Places JSON.
 */
public class PlaceOpeningHours {
    @SerializedName("open_now")
    private boolean openNow;
}
