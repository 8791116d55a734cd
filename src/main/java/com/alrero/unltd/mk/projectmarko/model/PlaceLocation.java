/*
 * The coordinate pair of a place. The fields are named lat and lng so that Gson, which matches by
 * field name, maps the JSON keys directly; the getters expose them under longer names.
 */
package com.alrero.unltd.mk.projectmarko.model;

/**
 * The lat/lng pair of a place, as Places JSON gives it under geometry.location.
 */
public class PlaceLocation {
    private double lat;
    private double lng;

    public PlaceLocation(double lat, double lng) {
        this.lat = lat;
        this.lng = lng;
    }

    public double getLatitude() {
        return lat;
    }

    public double getLongitude() {
        return lng;
    }

    @Override
    public String toString() {
        return "PlaceLocation{lat=" + lat + ", lng=" + lng + '}';
    }
}
