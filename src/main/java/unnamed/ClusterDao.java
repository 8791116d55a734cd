/*
 * Stores and loads map clusters (a center point, a radius, member places and, through request
 * areas, a place type) in SQLite tables linked by the join tables Cluster_has_Place and
 * RequestArea_has_Cluster. saveCluster looks a cluster up by id to choose between insert and
 * update, then writes its member links. Reads rebuild Cluster, PlaceType and Place objects by
 * column position from joined queries. Deleting by place type walks the request-area link table to
 * find the affected cluster ids. One writable database handle is fetched lazily and shared by
 * every method.
 */
package unnamed;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.alrero.unltd.mk.projectmarko.model.Cluster;
import com.alrero.unltd.mk.projectmarko.model.Place;
import com.alrero.unltd.mk.projectmarko.model.PlaceGeometry;
import com.alrero.unltd.mk.projectmarko.model.PlaceLocation;
import com.alrero.unltd.mk.projectmarko.model.PlaceType;
import com.alrero.unltd.mk.projectmarko.model.RequestArea;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class ClusterDao {
    MarkoDatabaseHelper helper;
    private SQLiteDatabase database;
    private final String logTag = getClass().getSimpleName();

    public ClusterDao(MarkoDatabaseHelper helper) {
        this.helper = helper;
    }

    /**
     * An id of 0, or an id with no stored row, leads to an insert; otherwise the center and radius
     * are updated in place. In both branches the member links are inserted without first removing
     * existing links for that cluster.
     */
    public void saveCluster(Cluster cluster) {
        Cluster c = findCluster(cluster);
        boolean isUpdate = c != null;

        SQLiteDatabase db = getDatabase();
        ContentValues values = new ContentValues();
        long id;

        values.put("center_latitude", cluster.getCenter().latitude);
        values.put("center_longitude", cluster.getCenter().longitude);
        values.put("radius", cluster.getRadius());

        if (isUpdate) {
            db.update("Cluster", values, "id=?", new String[]{c.getId() + ""});
            insertClusterMembers(cluster);
            cluster.setId(c.getId());
        } else {
            id = db.insert("Cluster", null, values);
            // The id has to be set before the members are inserted, because each link row takes
            // Cluster_id from the cluster. When the insert fails, SQLiteDatabase.insert returns
            // -1, and that value becomes the id.
            cluster.setId(id);
            insertClusterMembers(cluster);
        }
    }

    /**
     * Returns a new Cluster built from the stored row, not the argument, reading columns 0 to 3 as
     * id, latitude, longitude and radius. It returns null when the id is 0 (treated as not yet
     * saved) or when no row matches.
     */
    public Cluster findCluster(Cluster cluster) {
        SQLiteDatabase db = getDatabase();

        if (cluster.getId() != 0) {
            Cursor cursor = db.query("Cluster", null, "id=?",
                    new String[]{cluster.getId() + ""}, null, null, null, null);

            cluster = cursor.moveToFirst() ? new Cluster(cursor.getInt(0),
                    new LatLng(cursor.getDouble(1), cursor.getDouble(2)),
                    cursor.getDouble(3)) : null;
            cursor.close();

            return cluster;
        }

        return null;
    }

    /**
     * The join through RequestArea attaches the place type of the cluster's request area. A
     * cluster with no request-area link yields null even if its own row exists. With several
     * linked areas, only the first row's type is used. PlaceType columns start at index 4, after
     * the four Cluster columns.
     */
    public Cluster getClusterById(long id) {
        Cluster res = null;
        Cursor cursor = getDatabase().rawQuery(
                "SELECT  Cluster.* , PlaceType.* " +
                        "FROM Cluster, RequestArea, RequestArea_has_Cluster, PlaceType " +
                        "WHERE Cluster.id = " + id + " AND Cluster.id = Cluster_id AND " +
                        "RequestArea_id = RequestArea.id AND PlaceType_id = PlaceType.id", null);

        if (cursor.moveToFirst()) {
            res = new Cluster(cursor.getInt(0), new LatLng(cursor.getDouble(1), cursor.getDouble(2)),
                    cursor.getDouble(3));
            res.setPlaceType(new PlaceType(cursor.getInt(4), cursor.getString(5),
                    cursor.getString(6), cursor.getString(7)));
        }
        cursor.close();

        return res;
    }

    /**
     * Lists the clusters linked to the given request area, each carrying that area's place type.
     * Clusters also linked to any excluded area are left out through a NOT IN subquery. Example:
     * excluded ids 3 and 8 build "in (3,8,"; the trailing comma is cut and "))" is appended,
     * giving "in (3,8))", which closes both the IN and the NOT IN parentheses.
     */
    public List<Cluster> getClustersForRequestArea(long id, ArrayList<RequestArea> excludedRequestAreas) {
        List<Cluster> res = new ArrayList<>();
        String queryString = "SELECT  Cluster.* , PlaceType.* " +
                "FROM Cluster, RequestArea, RequestArea_has_Cluster, PlaceType " +
                "WHERE Cluster.id = Cluster_id AND RequestArea_id = " + id + " AND " +
                "RequestArea_id = RequestArea.id AND PlaceType_id = PlaceType.id";

        // The non-empty check guarantees that the loop appended at least one comma, so the
        // substring cut removes a comma and not the opening parenthesis.
        if (excludedRequestAreas != null && excludedRequestAreas.size() > 0) {
            String exclusionQuery = " AND Cluster.id NOT IN (SELECT  Cluster.id FROM Cluster, RequestArea_has_Cluster " +
                    "WHERE Cluster.id = Cluster_id AND RequestArea_id in (";

            for (RequestArea area : excludedRequestAreas) {
                exclusionQuery += area.getId() + ",";
            }
            exclusionQuery = exclusionQuery.substring(0, exclusionQuery.length() - 1) + "))";
            queryString += exclusionQuery;
        }

        Cursor cursor = getDatabase().rawQuery(queryString, null);

        while (cursor.moveToNext()) {
            Cluster c = new Cluster(cursor.getInt(0), new LatLng(cursor.getDouble(1), cursor.getDouble(2)),
                    cursor.getDouble(3));
            c.setPlaceType(new PlaceType(cursor.getInt(4), cursor.getString(5),
                    cursor.getString(6), cursor.getString(7)));

            res.add(c);
        }
        cursor.close();

        return res;
    }

    /**
     * Writes one Cluster_has_Place row per member, pairing the cluster's current id with each
     * place id. An empty member list writes nothing.
     */
    public void insertClusterMembers(Cluster cluster) {
        SQLiteDatabase db = getDatabase();
        ContentValues values;

        for (Place member : cluster.getMembers()) {
            values = new ContentValues();
            values.put("Cluster_id", cluster.getId());
            values.put("Place_id", member.getId());

            db.insert("Cluster_has_Place", null, values);
        }
    }

    /**
     * Place columns 0 to 11 are read by position, so their order must match the Place table's
     * column order. Columns 2 and 3 become the location's two coordinates.
     */
    public ArrayList<Place> getClusterMembers(Cluster cluster) {
        ArrayList<Place> res = new ArrayList<>();

        Cursor cursor = getDatabase().rawQuery
                ("SELECT Place.* " +
                        "FROM Place, Cluster_has_Place " +
                        "WHERE Cluster_id = " + cluster.getId() + " AND Place_id = Place.id", null);

        while (cursor.moveToNext()) {
            res.add(new Place(cursor.getInt(0), cursor.getString(1),
                    new PlaceGeometry(new PlaceLocation(cursor.getDouble(2), cursor.getDouble(3))),
                    cursor.getString(4), cursor.getString(5), cursor.getInt(6),
                    cursor.getString(7), cursor.getInt(8), cursor.getDouble(9),
                    cursor.getInt(10), cursor.getInt(11)));
        }

        cursor.close();
        return res;
    }

    /**
     * Collects each distinct cluster linked to a request area of the given type. For each one, it
     * deletes the member links, then the area links, then the cluster row, so no link row is left
     * pointing at a removed cluster.
     */
    public void deleteClustersByPlaceType(PlaceType type) {
        SQLiteDatabase db = getDatabase();
        Cursor cursor = db.rawQuery(
                "SELECT DISTINCT Cluster_id " +
                        "FROM RequestArea, RequestArea_has_Cluster " +
                        "WHERE RequestArea.id = RequestArea_id AND " +
                        "PlaceType_id = " + type.getId(),
                null);

        while (cursor.moveToNext()) {
            db.delete("Cluster_has_Place", "Cluster_id=?", new String[]{cursor.getInt(0) + ""});
            db.delete("RequestArea_has_Cluster", "Cluster_id=?", new String[]{cursor.getInt(0) + ""});
            db.delete("Cluster", "id=?", new String[]{cursor.getInt(0) + ""});
        }

        cursor.close();
    }

    /**
     * Synchronized, so concurrent first calls open the helper's writable database only once for
     * this DAO.
     */
    private synchronized SQLiteDatabase getDatabase() {
        if (database == null) {
            database = helper.getWritableDatabase();
        }

        return database;
    }
}
