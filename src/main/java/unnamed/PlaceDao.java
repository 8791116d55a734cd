/*
 * Reads and writes places in a local SQLite database, along with their links to place types in a
 * join table. Saving first looks up an existing row through findExisting, by placeId when one is
 * set and otherwise by exact coordinates. It then either merges into that row or inserts a new
 * one, and links place types afterwards. Reads rebuild Place objects from fixed column positions
 * and attach their types through a second query per place. Every method shares one writable
 * database handle that getDatabase opens on first use.
 */
package unnamed;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.alrero.unltd.mk.projectmarko.model.Place;
import com.alrero.unltd.mk.projectmarko.model.PlaceGeometry;
import com.alrero.unltd.mk.projectmarko.model.PlaceLocation;
import com.alrero.unltd.mk.projectmarko.model.PlaceType;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

public class PlaceDao {

    /**
     * Log tag holding the runtime simple class name, used when a type link insert fails.
     */
    private final String tag = getClass().getSimpleName();

    MarkoDatabaseHelper dbHelper;
    /**
     * Opened on first use by getDatabase and kept for the life of this object, so read it only
     * through that method.
     */
    private SQLiteDatabase database;

    public PlaceDao(MarkoDatabaseHelper dbHelper) {
        this.dbHelper = dbHelper;
    }

    /**
     * Inserts or merges one place and links its own place types; afterwards the passed object
     * carries the database row id.
     */
    public void save(Place place){
        //first check if it already exists
        Place dbPlace = findExisting(place);
        boolean placeExists = dbPlace != null;
        SQLiteDatabase db = getDatabase();
        // Only set fields are put, so an update never blanks a stored column with null or zero; a
        // place with no address keeps the address already in the row.
        ContentValues dbPlaceValues = new ContentValues();
            if(place.getName() != null){
                dbPlaceValues.put("name", place.getName());
            }
            // Requires a non-null geometry; only the location inside it may be null.
            if(place.getGeometry().getLocation() != null){
                dbPlaceValues.put("latitude", place.getGeometry().getLocation().getLatitude());
                dbPlaceValues.put("longitude", place.getGeometry().getLocation().getLongitude());
            }
            if(place.getAddress() != null){
                dbPlaceValues.put("address", place.getAddress());
            }
            // Zero counts as unset for globalId, rating and priceLevel, so a real zero value is
            // never written by an update.
            if(place.getGlobalId() != 0){
                dbPlaceValues.put("globalId", place.getGlobalId());
            }
            if(place.getVicinity() != null){
                dbPlaceValues.put("vicinity", place.getVicinity());
            }
            if(place.getPlaceId() != null){
                dbPlaceValues.put("placeId", place.getPlaceId());
            }
            if(place.getRating() != 0.0){
                dbPlaceValues.put("rating", place.getRating());
            }
            if(place.getPriceLevel() != 0){
                dbPlaceValues.put("priceLevel", place.getPriceLevel());
            }
            if(placeExists){
                // Radius only grows on update: stored 500 with incoming 300 keeps 500, while
                // incoming 800 writes 800.
                if(place.getRadius() > dbPlace.getRadius()){
                    dbPlaceValues.put("radius", place.getRadius());
                }
                // Type is handled as bit flags merged with OR: stored 1 and incoming 2 give 3, so
                // a flag once stored stays set.
                dbPlaceValues.put("type", place.getType() | dbPlace.getType());
                db.update("Place", dbPlaceValues, "id=?", new String[]{dbPlace.getId()+""});
                // Copy the existing row id so the link step and callers see the stored row's id.
                place.setId(dbPlace.getId());
            }else {
                dbPlaceValues.put("type", place.getType());
                dbPlaceValues.put("radius", place.getRadius());
                // insert returns the new row id, or -1 when the insert fails, and that value
                // becomes the place's id.
                place.setId(db.insert("Place", null, dbPlaceValues));
            }

        // Links are only added here, never removed, so types linked earlier stay attached.
        if(place.getPlaceTypes() != null && place.getPlaceTypes().size() > 0 ) {
            linkPlaceTypes(place.getId(), place.getPlaceTypes());
        }
    }

    /**
     * Applies the same merge as save to each place, but links every place to the one shared
     * selectedPlaceTypes list rather than to its own types.
     */
    public void saveAll(ArrayList<Place> places, ArrayList<PlaceType> selectedPlaceTypes){
        for(Place place : places) {
            //first check if it already exists
            Place dbPlace = findExisting(place);
            boolean placeExists = dbPlace != null;

            ContentValues dbPlaceValues = new ContentValues();
            if(place.getName() != null){
                dbPlaceValues.put("name", place.getName());
            }
            if(place.getGeometry().getLocation() != null){
                dbPlaceValues.put("latitude", place.getGeometry().getLocation().getLatitude());
                dbPlaceValues.put("longitude", place.getGeometry().getLocation().getLongitude());
            }
            if(place.getAddress() != null){
                dbPlaceValues.put("address", place.getAddress());
            }
            if(place.getGlobalId() != 0){
                dbPlaceValues.put("globalId", place.getGlobalId());
            }
            if(place.getVicinity() != null){
                dbPlaceValues.put("vicinity", place.getVicinity());
            }
            if(place.getPlaceId() != null){
                dbPlaceValues.put("placeId", place.getPlaceId());
            }
            if(place.getRating() != 0.0){
                dbPlaceValues.put("rating", place.getRating());
            }
            if(place.getPriceLevel() != 0){
                dbPlaceValues.put("priceLevel", place.getPriceLevel());
            }
            SQLiteDatabase db = getDatabase();
            if(placeExists){
                if(place.getRadius() > dbPlace.getRadius()){
                    dbPlaceValues.put("radius", place.getRadius());
                }
                dbPlaceValues.put("type", place.getType() | dbPlace.getType());
                db.update("Place", dbPlaceValues, "id=?", new String[]{dbPlace.getId()+""});
                place.setId(dbPlace.getId());
            }else {
                dbPlaceValues.put("type", place.getType());
                dbPlaceValues.put("radius", place.getRadius());
                place.setId(db.insert("Place", null, dbPlaceValues));
            }

            if(selectedPlaceTypes != null && selectedPlaceTypes.size() > 0) {
                linkPlaceTypes(place.getId(), selectedPlaceTypes);
            }
        }
    }

    /**
     * Links place types to a place; a failed insert is logged and skipped.
     * @param placeId id of the place
     * @param selectedPlaceTypes PlaceTypes to link
     */
    public void linkPlaceTypes(long placeId, ArrayList<PlaceType> selectedPlaceTypes){

        // One join row is written per type, pairing the type's id with the given place id.
        SQLiteDatabase db = getDatabase();
        for(PlaceType placeType : selectedPlaceTypes) {
            ContentValues values = new ContentValues();
            values.put("PlaceType_id", placeType.getId());
            values.put("Place_id", placeId);
            try{
                db.insert("Place_has_PlaceType", null, values);
            }catch (Exception e){
                Log.w(tag, "That place is already connected with that PlaceType");
            }
        }
    }

    /**
     * Finds a place if it already exists in DB
     * @param place Place object
     * @return The Place object from DB, null if it does not exist
     */
    public Place findExisting(Place place){
        Place dbPlace = null;
        SQLiteDatabase db = getDatabase();
        Cursor cursor;
        // A set placeId decides identity; only without it does the lookup compare latitude and
        // longitude as strings, so slightly different coordinates count as a new place.
        if(place.getPlaceId() != null) {
            cursor = db.query("Place", null, "placeId=?",
                    new String[]{place.getPlaceId()}, null, null, null, null);
        }else {
            cursor = db.query("Place", null, "latitude=? AND longitude=?",
                    new String[]{place.getLatitude()+"",place.getLongitude()+""}, null, null, null, null);
        }

        // Only the first matching row is used, and its types are not loaded here, unlike getPlace.
        // The indices assume the Place table's column order, starting with id, name, latitude and
        // longitude.
        if (cursor.moveToFirst()) {
            dbPlace = new Place(cursor.getInt(0), cursor.getString(1),
                    new PlaceGeometry(new PlaceLocation(cursor.getDouble(2), cursor.getDouble(3))),
                    cursor.getString(4), cursor.getString(5), cursor.getInt(6), cursor.getString(7), cursor.getInt(8), cursor.getDouble(9),
                    cursor.getInt(10), cursor.getInt(11));
        }
        cursor.close();
        return dbPlace;

    }

    /**
     * Gets all place types of a place
     * @param placeId id of the place
     * @return List of PlaceType objects associated with the place
     */
    public ArrayList<PlaceType> getPlaceTypes(long placeId) {
        ArrayList<PlaceType> placeTypes = new ArrayList<>();
        // placeId is a long, so concatenating it yields a plain numeric literal in the query.
        String selectQuery = "SELECT  PlaceType.* FROM PlaceType, Place_has_PlaceType WHERE PlaceType.id = PlaceType_id AND Place_id = "
                + placeId;

        SQLiteDatabase db = getDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        // looping through all rows and adding to list
        while (cursor.moveToNext()) {
            // Reads PlaceType columns by position 0 to 3; a place with no links yields an empty
            // list.
            PlaceType placeType = new PlaceType(cursor.getInt(0), cursor.getString(1), cursor.getString(2),
                    cursor.getString(3));
            placeTypes.add(placeType);
        }
        cursor.close();
        return placeTypes;
    }

    /**
     * Gets a place from the database
     * @param id id of the place
     * @return The Place object, null if it does not exist
     */
    public Place getPlace(long id) {
        Place place = null;

        SQLiteDatabase db = getDatabase();
        Cursor cursor = db.query("Place", null, "id=?",
                new String[]{id+""}, null, null, null, null);

        // Returns null when no row has this id; for a found row the types come from a second
        // query.
        if(cursor.getCount() > 0) {

            cursor.moveToFirst();
            place = new Place(cursor.getInt(0), cursor.getString(1),
                    new PlaceGeometry(new PlaceLocation(cursor.getDouble(2), cursor.getDouble(3))),
                    cursor.getString(4), cursor.getString(5), cursor.getInt(6), cursor.getString(7), cursor.getInt(8), cursor.getDouble(9),
                    cursor.getInt(10), cursor.getInt(11));

            place.setPlaceTypes(getPlaceTypes(place.getId()));
        }
        cursor.close();
        return place;
    }

    /**
     * Gets a place from the database by its placeId
     * @param placeId placeId of the place
     * @return The Place object, null if it does not exist
     */
    public Place getPlaceByPlaceId(String placeId) {
        Place place = null;

        SQLiteDatabase db = getDatabase();
        // Looks up by placeId instead of the row id; if several rows share it, only the first is
        // returned.
        Cursor cursor = db.query("Place", null, "placeId=?",
                new String[]{placeId}, null, null, null, null);

        if(cursor.getCount() > 0) {

            cursor.moveToFirst();
            place = new Place(cursor.getInt(0), cursor.getString(1),
                    new PlaceGeometry(new PlaceLocation(cursor.getDouble(2), cursor.getDouble(3))),
                    cursor.getString(4), cursor.getString(5), cursor.getInt(6), cursor.getString(7), cursor.getInt(8), cursor.getDouble(9),
                    cursor.getInt(10), cursor.getInt(11));

            place.setPlaceTypes(getPlaceTypes(place.getId()));
        }
        cursor.close();
        return place;
    }

    /**
     * Gets places of a certain type
     * @param placeType type of the place
     * @return The Place objects
     */
    public ArrayList<Place> getPlacesByType(PlaceType placeType){
        ArrayList<Place> places = new ArrayList<>();

        SQLiteDatabase db = getDatabase();
        // Place.* keeps only the Place columns, so the shared column positions still apply.
        String selectQuery = "SELECT Place.* FROM Place, Place_has_PlaceType WHERE Place.id = Place_id AND PlaceType_id = "
                + placeType.getId();

        Cursor cursor = db.rawQuery(selectQuery, null);

        while (cursor.moveToNext()) {
            Place place = new Place(cursor.getInt(0), cursor.getString(1),
                    new PlaceGeometry(new PlaceLocation(cursor.getDouble(2), cursor.getDouble(3))),
                    cursor.getString(4), cursor.getString(5), cursor.getInt(6), cursor.getString(7), cursor.getInt(8), cursor.getDouble(9),
                    cursor.getInt(10), cursor.getInt(11));

            // Each place costs one more query to load its types.
            place.setPlaceTypes(getPlaceTypes(place.getId()));
            places.add(place);
        }
        cursor.close();
        return places;
    }

    /**
     * Gets places near location of a certain type
     * @param placeTypeId id of the place type
     * @param location location to measure from
     * @param radius maximum distance from the location
     * @return Nearest places of a certain type
     */
    public ArrayList<Place> getPlacesNear(long placeTypeId, LatLng location, double radius){
        SQLiteDatabase db = getDatabase();

        ArrayList<Place> places = new ArrayList<>();

        // SELECT * puts the join table's columns after the Place columns, so indices 0 to 11 still
        // read Place fields.
        String selectQuery = "SELECT * FROM Place, Place_has_PlaceType WHERE Place.id = Place_id AND PlaceType_id = "
                + placeTypeId;

        Cursor cursor = db.rawQuery(selectQuery, null);

        while (cursor.moveToNext()) {
            Place place = new Place(cursor.getInt(0), cursor.getString(1),
                    new PlaceGeometry(new PlaceLocation(cursor.getDouble(2), cursor.getDouble(3))),
                    cursor.getString(4), cursor.getString(5), cursor.getInt(6), cursor.getString(7), cursor.getInt(8), cursor.getDouble(9),
                    cursor.getInt(10), cursor.getInt(11));
            place.setPlaceTypes(getPlaceTypes(place.getId()));
            places.add(place);
        }

        // Distance filtering runs in memory after every place of the type is loaded. A place is
        // kept when its distanceMeters to the location is at most radius, so a radius of 1000
        // keeps a place 999 away and drops one 1001 away.
        ArrayList<Place> nearPlaces = new ArrayList<>();
        for(Place place : places) {
            if(GeoUtils.distanceMeters(place.getLocation(), location) <= radius) {
                nearPlaces.add(place);
            }
        }
        cursor.close();
        return nearPlaces;
    }

    /**
     * Synchronized so that two threads calling it first at the same time open the database only
     * once; later calls return the cached handle.
     */
    private synchronized SQLiteDatabase getDatabase() {
        if(database == null) {
            database = dbHelper.getWritableDatabase();
        }
        return database;
    }

}
