/*
 * Groups places into one circular area and exposes it as a geofence. Each addMember appends a
 * place and recomputes the center as the plain average of all member coordinates.
 * setRadiusBasedOnActivityType replaces the radius with a value picked from the detected activity
 * times a user factor. toGeofence turns center and radius into an enter-only Geofence that never
 * expires, identified by the cluster id.
 */
package com.alrero.unltd.mk.projectmarko.model;

import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

public class Cluster implements Geofencable {

    private final String TAG = getClass().getSimpleName();

    private long id;
    private ArrayList<Place> members;
    private double radius;
    private LatLng center;

    private PlaceType placeType;

    /**
     * The center starts at the first member's location, which is what calculateCenter would give
     * for one member.
     */
    public Cluster(double radius, Place firstMember) {
        this.radius = radius;
        center = firstMember.getLocation();
        members = new ArrayList<>();
        members.add(firstMember);
    }

    /**
     * members stays null with this constructor, so setMembers must run before addMember or any
     * loop over getMembers.
     */
    public Cluster(long id, LatLng center, double radius) {
        this.id = id;
        this.center = center;
        this.radius = radius;
    }

    public void addMember(Place newMember) {
        members.add(newMember);
        calculateCenter();
    }

    /**
     * Averages latitudes and longitudes separately; members at (10, 20) and (12, 24) give a center
     * of (11, 22). The list is never empty here because addMember adds before calling this.
     */
    private void calculateCenter() {
        double longSum = 0, latSum = 0, longAverage = 0, latAverage = 0;
        for (Place place : members) {
            latSum += place.getLatitude();
            longSum += place.getLongitude();
        }
        latAverage = latSum / members.size();
        longAverage = longSum / members.size();
        center = new LatLng(latAverage, longAverage);
    }

    public LatLng getCenter() {
        return center;
    }

    public double getRadius() {
        return radius;
    }

    public void setRadiusBasedOnActivityType(int activityType, int userChoiceInd) {
        //first lets set the radius based on user activity
        switch (activityType) {
            case DetectedActivity.WALKING:
                radius = 200;
                break;
            case DetectedActivity.ON_FOOT:
                radius = 200;
                break;
            case DetectedActivity.RUNNING:
                radius = 300;
                break;
            case DetectedActivity.ON_BICYCLE:
                radius = 400;
                break;
            case DetectedActivity.IN_VEHICLE:
                radius = 800;
                break;
            default:
                radius = 200;
                break;
        }
        //now lets multiply by modifer that was set by user
        double multiplyBy = 1;
        // Only choices 0, 1 and 3 are matched; any other index, such as 2, keeps the factor at 1.
        switch (userChoiceInd) {
            case 0:
                multiplyBy = 1;
                break;
            case 1:
                multiplyBy = 0.75;
                break;
            case 3:
                multiplyBy = 1.5;
                break;
        }
        // Kept as a double without rounding: RUNNING with choice 1 gives 300 × 0.75 = 225.0, and
        // WALKING with choice 1 gives 150.0.
        radius *= multiplyBy;
    }

    public ArrayList<Place> getMembers() {
        return members;
    }

    @Override
    public String toString() {
        return "Cluster{" +
                "id=" + id +
                ", members=" + members +
                ", radius=" + radius +
                ", center=" + center +
                '}';
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public PlaceType getPlaceType() {
        return placeType;
    }

    public void setPlaceType(PlaceType placeType) {
        this.placeType = placeType;

    }

    public void setMembers(ArrayList<Place> members) {
        this.members = members;
    }

    @Override
    public Geofence toGeofence() {
        // intValue cuts the radius to an int and drops any fraction, so a radius of 150.9 becomes
        // a 150 circle.
        return new Geofence.Builder()
                .setRequestId(getGeofenceId())
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER)
                .setCircularRegion(
                        getCenter().latitude,
                        getCenter().longitude,
                        Double.valueOf(getRadius()).intValue()
                )
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .build();
    }

    @Override
    public String getGeofenceId() {
        // The "Cluster-" prefix keeps these ids apart from Place geofence ids that carry the same
        // number.
        return "Cluster-" + getId();
    }
}
