/*
 * Holds one autocomplete entry. Whether an icon is set decides whether it is a kind of place or a
 * place with a place id.
 */
package com.alrero.unltd.mk.projectmarko.model;

import com.google.gson.annotations.SerializedName;

/**
 * One autocomplete suggestion: a place prediction (description and place id), or a kind of place,
 * which carries the name of its icon.
 */
public class AutoCompleteItem {
    private String description;
    /**
     * In JSON the key is "place_id".
     */
    @SerializedName("place_id")
    private String placeId;
    /**
     * transient keeps Gson from reading or writing the icon, so items parsed from JSON always have
     * a null icon and count as places.
     */
    private transient String iconResource;

    public AutoCompleteItem(String description, String placeId) {
        this.description = description;
        this.placeId = placeId;
    }

    public String getDescription() {
        return description;
    }

    public String getPlaceId() {
        return placeId;
    }

    /**
     * Only items given an icon through setIconResource count as categories.
     */
    public boolean isCategory() {
        return iconResource != null;
    }

    public String getIconResource() {
        return iconResource;
    }

    public void setIconResource(String iconResource) {
        this.iconResource = iconResource;
    }

    @Override
    public String toString() {
        // The description is the item's only text form.
        return description;
    }
}
