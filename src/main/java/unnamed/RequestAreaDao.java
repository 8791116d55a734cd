package unnamed;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.alrero.unltd.mk.projectmarko.model.Cluster;
import com.alrero.unltd.mk.projectmarko.model.PlaceType;
import com.alrero.unltd.mk.projectmarko.model.RequestArea;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

/**
 * Data access for RequestArea rows and their links to Cluster through RequestArea_has_Cluster.
 */
public class RequestAreaDao {

    private final String tag = getClass().getSimpleName();

    MarkoDatabaseHelper dbHelper;
    private SQLiteDatabase database;

    public RequestAreaDao(MarkoDatabaseHelper dbHelper) {
        this.dbHelper = dbHelper;
    }

    /**
     * Saves a new request area
     * @param requestArea The RequestArea object
     */
    public void save(RequestArea requestArea){
        // Always inserts a new row and never merges. getCenter() and getPlaceType() must be
        // non-null. A null cluster list links nothing, and so does an empty one.
        SQLiteDatabase db = getDatabase();
        ContentValues values = new ContentValues();
            values.put("center_latitude", requestArea.getCenter().latitude);
            values.put("center_longitude", requestArea.getCenter().longitude);
            values.put("radius", requestArea.getRadius());
            values.put("created_at", requestArea.getCreatedAt());
            values.put("PlaceType_id", requestArea.getPlaceType().getId());
            requestArea.setId(db.insert("RequestArea", null, values));

        if(requestArea.getClusters() != null){
            linkClusters(requestArea.getId(), requestArea.getClusters());
        }
    }

    /**
     * Gets a request area from the database
     * @param id id of the request area
     * @return The RequestArea object, null if it does not exist
     */
    public RequestArea getRequestArea(long id) {
        SQLiteDatabase db = getDatabase();
        RequestArea requestArea = null;

        Cursor cursor = db.rawQuery("SELECT * FROM RequestArea, PlaceType WHERE RequestArea.id = "+ id
                +" AND RequestArea.PlaceType_id = PlaceType.id", null);

        if (cursor.moveToFirst()) {
            // Index 5 is read as the PlaceType id, which the join makes equal to PlaceType.id.
            // Indexes 7 to 9 are the PlaceType columns after its id.
            requestArea = new RequestArea(cursor.getInt(0), new LatLng(cursor.getDouble(1), cursor.getDouble(2)),
                    cursor.getDouble(3), cursor.getString(4),
                    new PlaceType(cursor.getInt(5), cursor.getString(7), cursor.getString(8), cursor.getString(9)));
            // Loads every linked cluster, with no exclusion.
            requestArea.setClusters(getClusters(requestArea.getId(), null));
        }
        cursor.close();
        return requestArea;
    }

    /**
     * Gets clusters belonging to a request area. Can exclude clusters already linked to other RequestAreas.
     * @param requestAreaId id of the request area
     * @param exclude RequestAreas to exclude
     * @return The Cluster object list
     */
    public ArrayList<Cluster> getClusters(long requestAreaId, ArrayList<RequestArea> exclude) {
        ArrayList<Cluster> clusters = new ArrayList<>();
        String selectQuery = "SELECT  Cluster.* FROM Cluster, RequestArea_has_Cluster WHERE Cluster.id = Cluster_id AND RequestArea_id = "
                + requestAreaId;

        // Drops clusters that are also linked to any excluded area. Excluding ids 3 and 7 appends
        // "NOT IN (... RequestArea_id in (3,7))". A null or empty list adds nothing.
        if(exclude != null && exclude.size() > 0){
            String exclusionQuery = " AND Cluster.id NOT IN (SELECT  Cluster.id FROM Cluster, RequestArea_has_Cluster WHERE Cluster.id = Cluster_id AND RequestArea_id in (";
            for (RequestArea ra: exclude) {
                exclusionQuery = exclusionQuery + ra.getId() + ",";
            }
            // Removes the trailing comma the loop leaves: "3,7," becomes "3,7".
            exclusionQuery = exclusionQuery.substring(0, exclusionQuery.length()-1);
            exclusionQuery = exclusionQuery +"))";
            selectQuery = selectQuery + exclusionQuery;
        }
        SQLiteDatabase db = getDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        while (cursor.moveToNext()) {
            Cluster cluster = new Cluster(cursor.getInt(0), new LatLng(cursor.getDouble(1), cursor.getDouble(2)),
                    cursor.getDouble(3));
            clusters.add(cluster);
        }
        cursor.close();
        return clusters;
    }

    /**
     * Links clusters to a request area
     * @param requestAreaId id of the request area
     * @param clusters list of clusters to link
     */
    public void linkClusters(long requestAreaId, ArrayList<Cluster> clusters){
        SQLiteDatabase db = getDatabase();
        for(Cluster cluster : clusters) {
            ContentValues values = new ContentValues();
            values.put("RequestArea_id", requestAreaId);
            values.put("Cluster_id", cluster.getId());
            // No check for duplicate pairs is made here. The result of insert is ignored,
            // including -1 on failure.
            db.insert("RequestArea_has_Cluster", null, values);
        }
    }

    /**
     * Links a cluster to a request area
     * @param requestAreaId id of the request area
     * @param clusterId id of the cluster to link
     */
    public void linkCluster(long requestAreaId, long clusterId){
        SQLiteDatabase db = getDatabase();
        ContentValues values = new ContentValues();
        values.put("RequestArea_id", requestAreaId);
        values.put("Cluster_id", clusterId);
        db.insert("RequestArea_has_Cluster", null, values);
    }

    /**
     * Get RequestAreas near certain location
     * @param placeTypeId id of the place type
     * @param location location to measure from
     * @param distance maximum distance of the area center from the location
     * @return List of RequestArea objects near the location
     */
    public ArrayList<RequestArea> getRequestAreasNear(long placeTypeId, LatLng location, double distance){
        SQLiteDatabase db = getDatabase();

        ArrayList<RequestArea> requestAreas = new ArrayList<>();

        String selectQuery = "SELECT * FROM RequestArea, PlaceType WHERE RequestArea.PlaceType_id = PlaceType.id AND PlaceType_id = "
                + placeTypeId;
        Cursor cursor = db.rawQuery(selectQuery, null);
        while (cursor.moveToNext()) {
            RequestArea requestArea = new RequestArea(cursor.getInt(0), new LatLng(cursor.getDouble(1), cursor.getDouble(2)),
                    cursor.getDouble(3), cursor.getString(4),
                    new PlaceType(cursor.getInt(5), cursor.getString(7), cursor.getString(8), cursor.getString(9)));
            requestAreas.add(requestArea);
        }

        ArrayList<RequestArea> nearRequestAreas = new ArrayList<>();
        for(RequestArea area : requestAreas) {
            // Only area centers are compared, in meters; an area's own radius is ignored here.
            // Filtering runs in memory after every area of the type is loaded.
            if(GeoUtils.distanceMeters(area.getCenter(), location) <= distance) {
                nearRequestAreas.add(area);
            }
        }
        cursor.close();
        return nearRequestAreas;
    }

    /**
     * Get RequestAreas of a place type
     * @param placeType PlaceType of the areas
     * @return List of RequestArea objects
     */
    public ArrayList<RequestArea> getRequestAreasByType(PlaceType placeType){
        SQLiteDatabase db = getDatabase();
        ArrayList<RequestArea> requestAreas = new ArrayList<>();
        String selectQuery = "SELECT * FROM RequestArea, PlaceType WHERE RequestArea.PlaceType_id = PlaceType.id AND PlaceType_id = "
                + placeType.getId();
        Cursor cursor = db.rawQuery(selectQuery, null);
        while (cursor.moveToNext()) {
            RequestArea requestArea = new RequestArea(cursor.getInt(0), new LatLng(cursor.getDouble(1), cursor.getDouble(2)),
                    cursor.getDouble(3), cursor.getString(4),
                    new PlaceType(cursor.getInt(5), cursor.getString(7), cursor.getString(8), cursor.getString(9)));
            requestAreas.add(requestArea);
        }
        cursor.close();
        return requestAreas;
    }

    /**
     * Get RequestAreas of a place type whose radius covers the location
     * @param placeTypeId id of the place type
     * @param location location to check
     * @return List of RequestArea objects containing the location
     */
    public ArrayList<RequestArea> getRequestAreasWithin(long placeTypeId, LatLng location){
        SQLiteDatabase db = getDatabase();
        ArrayList<RequestArea> requestAreas = new ArrayList<>();
        String selectQuery = "SELECT * FROM RequestArea, PlaceType WHERE RequestArea.PlaceType_id = PlaceType.id AND PlaceType_id = "
                + placeTypeId;
        Cursor cursor = db.rawQuery(selectQuery, null);
        while (cursor.moveToNext()) {
            RequestArea requestArea = new RequestArea(cursor.getInt(0), new LatLng(cursor.getDouble(1), cursor.getDouble(2)),
                    cursor.getDouble(3), cursor.getString(4),
                    new PlaceType(cursor.getInt(5), cursor.getString(7), cursor.getString(8), cursor.getString(9)));
            requestAreas.add(requestArea);
        }

        ArrayList<RequestArea> nearRequestAreas = new ArrayList<>();
        for(RequestArea area : requestAreas) {
            // A location is inside an area when its distance from the center is at most that
            // area's own radius, with the boundary counted as inside.
            if(GeoUtils.distanceMeters(area.getCenter(), location) <= area.getRadius()) {
                nearRequestAreas.add(area);
            }
        }
        cursor.close();
        return nearRequestAreas;
    }

    private synchronized SQLiteDatabase getDatabase() {
        if(database == null) {
            database = dbHelper.getWritableDatabase();
        }
        return database;
    }

}
