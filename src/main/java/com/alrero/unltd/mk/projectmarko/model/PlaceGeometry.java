/*
 * Gson fills this wrapper from a place's geometry object, and callers reach the coordinates
 * through getLocation. That location is null when the JSON has no location key.
 */
package com.alrero.unltd.mk.projectmarko.model;

/**
 * The geometry object of a place in Places JSON; only its location is kept.
 */
public class PlaceGeometry {
    private PlaceLocation location;

    public PlaceGeometry(PlaceLocation location) {
        this.location = location;
    }

    public PlaceLocation getLocation() {
        return location;
    }

    @Override
    public String toString() {
        return "PlaceGeometry{location=" + location + '}';
    }
}
