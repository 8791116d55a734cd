/*
 * Gson target for one item of a place's photos array: pixel height and width, plus the
 * "photo_reference" string mapped onto photoReference. No setters or constructors are declared, so
 * values are filled by deserialization.
 */
package com.alrero.unltd.mk.projectmarko.model;

import com.google.gson.annotations.SerializedName;

public class PlacePhoto {

    private int height, width;
    @SerializedName("photo_reference")
    private String photoReference;

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public String getPhotoReference() {
        return photoReference;
    }

    @Override
    public String toString() {
        return "PlacePhoto{" +
                "width=" + width +
                ", height=" + height +
                ", photoReference='" + photoReference + '\'' +
                '}';
    }

}
