/*
 * Reads place types and their language-specific descriptions from the local SQLite database.
 * getAllPlaceTypes loads every type and attaches descriptions by calling getDescriptions once per
 * type, so it issues one extra query per row. All methods share a writable handle opened on first
 * use.
 */
package unnamed;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.alrero.unltd.mk.projectmarko.model.PlaceType;
import com.alrero.unltd.mk.projectmarko.model.PlaceTypeDescription;

import java.util.ArrayList;

public class PlaceTypeDao {

    private final String tag = getClass().getSimpleName();

    MarkoDatabaseHelper dbHelper;
    private SQLiteDatabase database;

    public PlaceTypeDao(MarkoDatabaseHelper dbHelper) {
        this.dbHelper = dbHelper;
    }

    /**
     * Returns the first type whose value column equals the argument, or null when none matches;
     * descriptions are not loaded.
     */
    public PlaceType getPlaceTypeByValue(String value){
        PlaceType placeType = null;
        SQLiteDatabase db = getDatabase();
        Cursor cursor = db.query("PlaceType", null, "value=?",
                new String[]{value}, null, null, null, null);
        if (cursor.moveToFirst()) {
            placeType = new PlaceType(cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor.getString(3));
        }
        cursor.close();
        return placeType;

    }

    public ArrayList<PlaceType> getAllPlaceTypes(String language){
        ArrayList<PlaceType> placeTypes = new ArrayList<>();

        SQLiteDatabase db = getDatabase();
        // With no selection every PlaceType row is returned, and column positions 0 to 3 feed the
        // constructor.
        Cursor cursor = db.query("PlaceType", null, null, null, null, null, null, null);
        while (cursor.moveToNext()) {
            PlaceType placeType = new PlaceType(cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor.getString(3));
            placeType.setDescription(getDescriptions(placeType, language));
            placeTypes.add(placeType);
        }

        cursor.close();
        return placeTypes;
    }

    public ArrayList<PlaceTypeDescription> getDescriptions(PlaceType placeType, String language) {
        Logger.debug("getPTDforPlaceType, the placetype is %s, and laguage is %s", placeType, language);

        Logger.debug("getPTDforPlaceType, the params are PlaceTypeDescription PlaceType_id "+ placeType.getId() + " language "+ language);
        SQLiteDatabase db = getDatabase();

        ArrayList<PlaceTypeDescription> placeTypeDescriptions = new ArrayList<>();
            // Filters on both type id and exact language, so a language with no rows yields an
            // empty list rather than another language's text.
            Cursor cursor = db.query("PlaceTypeDescription", null, "PlaceType_id=? AND language =?",
                    new String[]{placeType.getId()+"", language}, null, null, null, null);

            while (cursor.moveToNext()){
                PlaceTypeDescription description = new PlaceTypeDescription(cursor.getInt(0), cursor.getInt(1),
                        cursor.getString(2), cursor.getString(3));
                placeTypeDescriptions.add(description);
            }
        cursor.close();
        return placeTypeDescriptions;
    }

    /**
     * Synchronized lazy open; the handle is cached for all later calls.
     */
    private synchronized SQLiteDatabase getDatabase() {
        if(database == null) {
            database = dbHelper.getWritableDatabase();
        }
        return database;
    }

}
