/*
 * Gson target for a place-details reply: the JSON "result" object becomes a single Place, and the
 * status is read through the inherited getStatus.
 */
package com.alrero.unltd.mk.projectmarko.model;

import com.google.gson.annotations.SerializedName;

public class DetailsSearchResponse extends GetPlacesResponse {

    @SerializedName("result")
    private Place place;

    @Override
    public String toString() {
        return "PlaceResponse{" +
                "status='" + getStatus() + '\'' +
                ", place=" + place +
                '}';
    }

    public Place getPlace() {
        return place;
    }

    public void setPlace(Place place) {
        this.place = place;
    }
}
