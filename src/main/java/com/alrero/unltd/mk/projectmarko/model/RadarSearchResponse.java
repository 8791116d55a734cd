/*
 * Gson maps the reply's results array onto places and its status onto the inherited field. places
 * stays null when the reply has no results key.
 */
package com.alrero.unltd.mk.projectmarko.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson target for a Places web radar search reply.
 */
public class RadarSearchResponse extends GetPlacesResponse {
    @SerializedName("results")
    private List<Place> places;

    public List<Place> getPlaces() {
        return places;
    }

    @Override
    public String toString() {
        return "RadarSearchResponse{status='" + getStatus() + "', places=" + places + '}';
    }
}
