/*
 * Records one fetch of places of a single type within a circle, with its clusters attached later.
 * It turns that circle into a geofence that never expires and fires on entry and exit. The
 * geofence id and equality both come from the row id. So the id must be set, through the second
 * constructor or setId, before the geofence is registered or the area is put in a set.
 */
package com.alrero.unltd.mk.projectmarko.model;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

/**
 * The circle around a spot where the places of one place type were fetched. Its geofence tells
 * when the user enters or leaves the area whose places are known.
 */
public class RequestArea implements Geofencable {
    private long id;
    private LatLng center;
    private double radius;
    private String createdAt;
    private PlaceType placeType;
    private ArrayList<Cluster> clusters;

    /**
     * Leaves id at 0, so a new area has geofence id RequestArea-0 and equals every other area with
     * id 0 until setId is called.
     */
    public RequestArea(LatLng center, double radius, String createdAt, PlaceType placeType) {
        this.center = center;
        this.radius = radius;
        this.createdAt = createdAt;
        this.placeType = placeType;
    }

    /**
     * Used for areas read back with a row id; the int id is widened to the long field.
     */
    public RequestArea(int id, LatLng center, double radius, String createdAt, PlaceType placeType) {
        this(center, radius, createdAt, placeType);
        this.id = id;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public LatLng getCenter() {
        return center;
    }

    public double getRadius() {
        return radius;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public PlaceType getPlaceType() {
        return placeType;
    }

    public ArrayList<Cluster> getClusters() {
        return clusters;
    }

    public void setClusters(ArrayList<Cluster> clusters) {
        this.clusters = clusters;
    }

    @Override
    public Geofence toGeofence() {
        // The radius is narrowed to float, in meters, for the circular region. For example, center
        // 41.99,21.43 with radius 500.0 gives a 500 m circle, registered under the id from
        // getGeofenceId.
        return new Geofence.Builder()
                .setRequestId(getGeofenceId())
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
                .setCircularRegion(center.latitude, center.longitude, (float) radius)
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .build();
    }

    @Override
    public String getGeofenceId() {
        // Unique only as far as row ids are: an area with id 12 gives RequestArea-12.
        return "RequestArea-" + id;
    }

    @Override
    public boolean equals(Object o) {
        // Two areas are equal when their ids match, whatever their circles or place types;
        // hashCode uses the same id.
        return o instanceof RequestArea && ((RequestArea) o).id == id;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(id);
    }

    @Override
    public String toString() {
        return "RequestArea{id=" + id + ", center=" + center + ", radius=" + radius + ", createdAt='" + createdAt
                + "', placeType=" + placeType + '}';
    }
}
