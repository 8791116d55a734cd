/*
 * Gson target for a nearby-search reply. The "results" array becomes the Place list and
 * "next_page_token" becomes the page token, with status read through the inherited getStatus.
 */
package com.alrero.unltd.mk.projectmarko.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class NearbySearchResponse extends GetPlacesResponse {

    /**
     * Null when the reply carries no such key.
     */
    @SerializedName("next_page_token")
    private String nextPageToken;
    @SerializedName("results")
    private List<Place> places;

    @Override
    public String toString() {
        return "PlaceResponse{" +
                "status='" + getStatus() + '\'' +
                ", nextPageToken='" + nextPageToken + '\'' +
                ", places=" + places +
                '}';
    }

    public List<Place> getPlaces() {
        return places;
    }

    public String getNextPageToken() {
        return nextPageToken;
    }
}
