/*
 * Models one place, either filled by Gson from Places web replies or built from a Places API
 * place, and serves both as a geofence source and as a location entry. Coordinates are read
 * through geometry, so geometry and its location must be set before any coordinate, LatLng or
 * geofence call. The radius in metres comes from setRadius or from the activity-based choice.
 * Identity for equals, hashCode and the geofence id is the local id, while getLocInfoId uses the
 * remote placeId.
 */
package com.alrero.unltd.mk.projectmarko.model;

import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class Place implements Geofencable, LocationInfo {

    private final String TAG = getClass().getSimpleName();
    /**
     * Values for the type field; fromPlacesApiPlace uses TYPE_SPECIFIC.
     */
    public static final int TYPE_UNKNOWN = 0;
    public static final int TYPE_CATEGORY = 1;
    public static final int TYPE_SPECIFIC = 2;
    public static final int TYPE_COMBO = 3;
    /**
     * transient keeps the local id out of Gson's mapping, so places read from JSON keep id 0 until
     * setId is called.
     */
    private transient long id;
    private String name, icon, scope, vicinity;
    @SerializedName("formatted_address")
    private String address;
    @SerializedName("place_id")
    private String placeId;
    private double rating;
    private int globalId, radius, type;
    @SerializedName("price_level")
    private int priceLevel;
    @SerializedName("opening_hours")
    private PlaceOpeningHours openingHours;
    private PlaceGeometry geometry;
    /**
     * Distinct from categories; the full constructor starts it empty and the no-arg one leaves it
     * null.
     */
    private ArrayList<PlaceType> placeTypes;

    /**
     * Holds the JSON "types" array of category strings, returned by getTypes.
     */
    @SerializedName("types")
    private List<String> categories;
    private List<PlacePhoto> photos;

    /**
     * Gson can use this no-arg constructor; every field starts at its default.
     */
    public Place() {
    }

    public Place(long id, String name, PlaceGeometry geometry, String address, String vicinity, int globalId, String placeId, int priceLevel, double rating, int type, int radius) {
        this.id = id;
        this.name = name;
        this.geometry = geometry;
        this.address = address;
        this.vicinity = vicinity;
        this.globalId = globalId;
        this.placeId = placeId;
        this.priceLevel = priceLevel;
        this.rating = rating;
        this.type = type;
        this.radius = radius;
        this.placeTypes = new ArrayList<>();
    }

    /**
     * Copies name, coordinates, address, id, price level and rating. The local id and globalId
     * start at 0, vicinity is empty, the type is TYPE_SPECIFIC and the radius is 1000.
     */
    public static Place fromPlacesApiPlace(com.google.android.gms.location.places.Place place) {
        return new Place(0, place.getName().toString(), new PlaceGeometry(
                new PlaceLocation(place.getLatLng().latitude, place.getLatLng().longitude)),
                place.getAddress().toString(), "", 0, place.getId(), place.getPriceLevel(),
                place.getRating(), Place.TYPE_SPECIFIC, 1000);
    }

    public PlaceGeometry getGeometry() {
        return geometry;
    }

    public String getIcon() {
        return icon;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public PlaceOpeningHours getOpeningHours() {
        return openingHours;
    }

    public List<PlacePhoto> getPhotos() {
        return photos;
    }

    public String getPlaceId() {
        return placeId;
    }

    public int getGlobalId() {
        return globalId;
    }

    public String getScope() {
        return scope;
    }

    public List<String> getTypes() {
        return categories;
    }

    public String getVicinity() {
        return vicinity;
    }

    public String getAddress() {
        return address;
    }

    public int getPriceLevel() {
        return priceLevel;
    }

    public double getRating() {
        return rating;
    }


    public void setId(long id) {
        this.id = id;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getRadius() {
        return radius;
    }

    public void setRadius(int radius) {
        this.radius = radius;
    }

    /**
     * Picks a base radius from the activity, then scales it by the user choice. For example,
     * IN_VEHICLE with choice 1 gives 800 × 0.75 = 600, and ON_BICYCLE with choice 3 gives 400 ×
     * 1.5 = 600. Activities not listed fall back to 200.
     */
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
        // Only 0, 1 and 3 are matched; any other value, such as 2, leaves the factor at 1.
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
        // Math.round returns a long for a double, hence the int cast. Every listed pair gives a
        // whole number, e.g. 300 × 0.75 = 225.
        radius = (int) Math.round(multiplyBy * radius);
    }

    /**
     * Throws a NullPointerException if geometry or its location is null, e.g. on a place built by
     * the no-arg constructor.
     */
    public double getLatitude() {
        return this.getGeometry().getLocation().getLatitude();
    }

    public double getLongitude() {
        return this.getGeometry().getLocation().getLongitude();
    }

    public LatLng getLocation() {
        return new LatLng(this.getLatitude(), this.getLongitude());
    }

    public ArrayList<PlaceType> getPlaceTypes() {
        return placeTypes;
    }

    public void setPlaceTypes(ArrayList<PlaceType> placeTypes) {
        this.placeTypes = placeTypes;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    @Override
    public String toString() {
        return "Place{" +
                ", id=" + id +
                ", name='" + name + '\'' +
                ", geometry=" + geometry +
                ", address='" + address + '\'' +
                ", vicinity='" + vicinity + '\'' +
                ", globalId=" + globalId +
                ", placeId='" + placeId + '\'' +
                ", priceLevel=" + priceLevel +
                ", rating=" + rating +
                ", categories=" + categories +
                ", openingHours=" + openingHours +
                ", scope='" + scope + '\'' +
                ", icon='" + icon + '\'' +
                ", photos=" + photos +
                ", type=" + type +
                ", radius=" + radius +
                ", placeTypes=" + placeTypes +
                '}';
    }

    public void setPlaceId(String placeId) {
        this.placeId = placeId;
    }

    public void setGeometry(PlaceGeometry geometry) {
        this.geometry = geometry;
    }

    @Override
    public Geofence toGeofence() {
        // Passes the int radius straight in as the circle radius, with no cast as in Cluster; the
        // fence triggers on entry only and never expires.
        return new Geofence.Builder()
                .setRequestId(getGeofenceId())
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER)
                .setCircularRegion(
                        getLatitude(),
                        getLongitude(),
                        getRadius()
                )
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .build();
    }

    @Override
    public String getGeofenceId() {
        // Built from the local id, so all places still at id 0 share the request id "Place-0".
        return "Place-" + getId();
    }

    @Override
    public boolean equals(Object o) {
        // Compares only the local id, so two places read from JSON without setId both hold 0 and
        // are equal whatever their placeId.
        return o instanceof Place && ((Place) o).getId() == (this.getId());
    }

    @Override
    public int hashCode() {
        // Truncates the long id to int, so equal ids always hash alike.
        return (int) this.getId();
    }

    @Override
    public boolean isSingleLocation() {
        return true;
    }

    @Override
    public String getLocInfoId() {
        // Uses the remote placeId, unlike getGeofenceId, which uses the local id; a null placeId
        // gives "Place-null".
        return "Place-" + getPlaceId();
    }
}
