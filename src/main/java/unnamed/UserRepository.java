/*
 * Stores and reads users in the local SQLite User table, and their home and work places through
 * the User_has_Place link table. User and Place objects are built from result columns by position,
 * so every read depends on the table's column order. Writes match users by globalId: saveUser and
 * updateUser update the found row or insert a new one, then relink home and work places using the
 * row id they just set on the user. getDatabase opens one writable database lazily, and every
 * method shares it.
 */
package unnamed;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.alrero.unltd.mk.projectmarko.model.Place;
import com.alrero.unltd.mk.projectmarko.model.PlaceGeometry;
import com.alrero.unltd.mk.projectmarko.model.PlaceLocation;
import com.alrero.unltd.mk.projectmarko.model.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class UserRepository {
    private final String tag = getClass().getSimpleName();
    private SQLiteDatabase database;
    /**
     * Used only by getDatabase to open the database on first use; nothing in this class closes it.
     */
    MarkoDatabaseHelper dbHelper;

    public UserRepository(MarkoDatabaseHelper helper) {
        dbHelper = helper;
    }

    public void saveUser(User user) {
        // The upsert key is globalId, not the local id; a user whose globalId matches no row gets
        // a new row.
        User existing = findByGlobalId(user);
        boolean exists = existing != null;
        final SQLiteDatabase db = getDatabase();
        ContentValues row = new ContentValues();
        row.put("firstName", user.getFirstName());
        row.put("lastName", user.getLastName());
        row.put("phoneNumber", user.getPhoneNumber());
        row.put("email", user.getEmail());
        row.put("api_token", user.getApiToken());
        row.put("globalId", user.getGlobalId());
        row.put("photo", user.getPhoto());
        row.put("family", user.isFamily());
        row.put("friends", user.isFriends());
        row.put("work", user.isWork());
        row.put("inContacts", user.isInContacts());
        row.put("updated_at", user.getUpdatedAt());
        row.put("to_be_updated", user.isToBeUpdated());
        Logger.debug("Saving the user in the db");
        // Social ids are written only when set, so an update never clears a stored id the incoming
        // user lacks, and on insert they are left out.
        if (user.getFbID() != null) {
            Logger.debug("Saving the user in the db, the fb id is " + user.getFbID());
            row.put("fbID", user.getFbID());
        }
        if (user.getGPlusID() != null) {
            row.put("gPlusID", user.getGPlusID());
        }
        if (user.getVkID() != null) {
            row.put("vkID", user.getVkID());
        }
        // The local id is copied back to the user in both branches because the place links below
        // key on it; a failed insert returns -1, which then becomes the id.
        if (exists) {
            db.update("User", row, "id=?", new String[]{"" + existing.getId()});
            user.setId(existing.getId());
        } else {
            user.setId(db.insert("User", null, row));
        }
        // Places are linked only after the id is set; a null home or work leaves any existing link
        // untouched.
        if (user.getHome() != null) {
            setHomePlace(user, user.getHome());
        }
        if (user.getWork() != null) {
            setWorkPlace(user, user.getWork());
        }
    }


    /**
     * Unlike saveUser, this always writes the social ids, so null values clear stored ones, and it
     * never copies to_be_updated from the user object.
     */
    public void updateUser(User user) {
        User existing = findByGlobalId(user);
        boolean exists = existing != null;
        final SQLiteDatabase db = getDatabase();
        ContentValues row = new ContentValues();
        row.put("firstName", user.getFirstName());
        row.put("lastName", user.getLastName());
        row.put("phoneNumber", user.getPhoneNumber());
        row.put("email", user.getEmail());
        row.put("api_token", user.getApiToken());
        row.put("globalId", user.getGlobalId());
        row.put("photo", user.getPhoto());
        row.put("family", user.isFamily());
        row.put("friends", user.isFriends());
        row.put("work", user.isWork());
        row.put("inContacts", user.isInContacts());
        row.put("updated_at", user.getUpdatedAt());
        row.put("fbID", user.getFbID());
        row.put("gPlusID", user.getGPlusID());
        row.put("vkID", user.getVkID());
        if (exists) {
            //Check for family, friends and work
            if ((existing.isFamily() != user.isFamily()) ||
                    (existing.isFriends() != user.isFriends()) ||
                    (existing.isWork() != user.isWork())) {
                row.put("to_be_updated", true);
            }
            db.update("User", row, "id=?", new String[]{"" + existing.getId()});
            user.setId(existing.getId());
        } else {
            user.setId(db.insert("User", null, row));
        }
        if (user.getHome() != null) {
            setHomePlace(user, user.getHome());
        }
        if (user.getWork() != null) {
            setWorkPlace(user, user.getWork());
        }
    }

    public User findByGlobalId(User networkUser) {
        final SQLiteDatabase db = getDatabase();
        // globalId is bound as text; the method returns null when no row matches.
        Cursor cursor = db.query("User", null, "globalId=?", new String[]{"" + networkUser.getGlobalId()}, null, null, null, null);
        User found = null;
        if (cursor.moveToFirst()) {
            // Indexes 5 and 13 are not passed to this constructor; indexes 8 to 11 are read as
            // integers and count as true only when equal to 1.
            found = new User(cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4), cursor.getInt(6), cursor.getString(7), cursor.getInt(8) == 1, cursor.getInt(9) == 1, cursor.getInt(10) == 1, cursor.getInt(11) == 1, cursor.getString(12), cursor.getString(14), cursor.getString(15), cursor.getString(16));
        }
        cursor.close();
        return found;
    }

    public User getCurrentUser() {
        final SQLiteDatabase db = getDatabase();
        // This placeholder, with -1, is returned when there is no row with local id 1, so the
        // method never returns null.
        User user = new User("", "", "", "", -1);
        Cursor cursor = db.query("User", null, "id=?", new String[]{"1"}, null, null, null, null);
        if (cursor.moveToFirst()) {
            // This shorter constructor takes index 5, the column getApiToken reads as the token,
            // and none of the flag columns.
            user = new User(cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4), cursor.getInt(6),
                    cursor.getString(5), cursor.getString(14), cursor.getString(15), cursor.getString(16));
        }
        cursor.close();
        return user;
    }

    public String getApiToken() {
        final SQLiteDatabase db = getDatabase();
        // The query has no filter or ordering, so the token comes from whichever row is returned
        // first, read at index 5; the result is null when the table is empty.
        Cursor cursor = db.query("User", null, null, null, null, null, null, null);
        String apiToken = null;
        if (cursor.moveToFirst()) {
            apiToken = cursor.getString(5);
        }
        cursor.close();
        return apiToken;
    }

    public ArrayList<User> getContacts() {
        final ArrayList<User> contacts = new ArrayList<User>();
        final SQLiteDatabase db = getDatabase();
        // Only rows with inContacts equal to 1 are returned, sorted ascending by getName().
        Cursor cursor = db.query("User", null, "inContacts=?", new String[]{"1"}, null, null, null, null);
        while (cursor.moveToNext()) {
            contacts.add(new User(cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4), cursor.getInt(6), cursor.getString(7), cursor.getInt(8) == 1, cursor.getInt(9) == 1, cursor.getInt(10) == 1, cursor.getInt(11) == 1, cursor.getString(12), cursor.getString(14), cursor.getString(15), cursor.getString(16)));
        }
        cursor.close();
        Collections.sort(contacts, new Comparator<User>() {
            @Override
            public int compare(User user1, User user2) {
                return user1.getName().compareTo(user2.getName());
            }
        });
        return contacts;
    }

    public ArrayList<User> getUsersByIds(ArrayList<String> ids) {
        // Returns null, not an empty list, when ids is empty, so callers must check for null.
        ArrayList<User> userList = null;
        if (ids.size() > 0) {
            userList = new ArrayList<User>();
            String rawQuery = "SELECT  * FROM User WHERE User.id IN (";
            final SQLiteDatabase db = getDatabase();
            // one bound parameter per id
            String placeholders = "";
            // For ids ["3","7","9"] this builds "?,?,?,"; the trailing comma is cut, giving IN
            // (?,?,?) with the ids bound in order.
            for (String id : ids) {
                placeholders += "?,";
            }
            rawQuery += (placeholders.substring(0, placeholders.length() - 1) + ")");
            // Matches the local id, not globalId. Ids with no row are simply absent, and the
            // result is sorted by name, not in the order of ids.
            Cursor userEntries = db.rawQuery(rawQuery, ids.toArray(new String[ids.size()]));
            while (userEntries.moveToNext()) {
                userList.add(new User(userEntries.getInt(0), userEntries.getString(1), userEntries.getString(2), userEntries.getString(3), userEntries.getString(4), userEntries.getInt(6), userEntries.getString(7), userEntries.getInt(8) == 1, userEntries.getInt(9) == 1, userEntries.getInt(10) == 1, userEntries.getInt(11) == 1, userEntries.getString(12), userEntries.getString(14), userEntries.getString(15), userEntries.getString(16)));
            }
            userEntries.close();
            Collections.sort(userList, new Comparator<User>() {
                @Override
                public int compare(User user1, User user2) {
                    return user1.getName().compareTo(user2.getName());
                }
            });
        }
        return userList;
    }

    public User getUserByGlobalId(Long id) {
        User user = null;
        // An id of 0 or below returns null without querying; a null id throws NullPointerException
        // when unboxed here.
        if (id > 0) {
            final String rawQuery = "SELECT  * FROM User WHERE User.globalId = " + id;
            final SQLiteDatabase db = getDatabase();
            Cursor userEntries = db.rawQuery(rawQuery, null);
            if (userEntries.moveToFirst()) {
                user = new User(userEntries.getInt(0), userEntries.getString(1), userEntries.getString(2), userEntries.getString(3), userEntries.getString(4), userEntries.getInt(6), userEntries.getString(7), userEntries.getInt(8) == 1, userEntries.getInt(9) == 1, userEntries.getInt(10) == 1, userEntries.getInt(11) == 1, userEntries.getString(12), userEntries.getString(14), userEntries.getString(15), userEntries.getString(16));
            }
            userEntries.close();
        }
        return user;
    }

    public ArrayList<User> getUsersToBeUpdated() {
        ArrayList<User> userList = new ArrayList<User>();
        // Selects the rows that updateUser flagged; the result is unsorted and empty when none are
        // flagged.
        String rawQuery = "SELECT  * FROM User WHERE User.to_be_updated = 1";
        final SQLiteDatabase db = getDatabase();
        Cursor userEntries = db.rawQuery(rawQuery, null);
        while (userEntries.moveToNext()) {
            userList.add(new User(userEntries.getInt(0), userEntries.getString(1), userEntries.getString(2), userEntries.getString(3), userEntries.getString(4), userEntries.getInt(6), userEntries.getString(7), userEntries.getInt(8) == 1, userEntries.getInt(9) == 1, userEntries.getInt(10) == 1, userEntries.getInt(11) == 1, userEntries.getString(12), userEntries.getString(14), userEntries.getString(15), userEntries.getString(16)));
        }
        userEntries.close();
        return userList;
    }

    public Place getHomePlace(Long userId) {
        Place place = null;
        // Link type 1 marks home and type 2 work; only the first matching row is used, and the
        // result is null when the user has no link.
        String sql = "SELECT Place.* FROM Place, User_has_Place WHERE Place.id = User_has_Place.Place_id AND User_has_Place.User_id = " + userId + " AND User_has_Place.type = 1";
        Cursor homePlace = getDatabase().rawQuery(sql, null);
        if (homePlace.moveToFirst()) {
            // The Place is built from its row by position: the doubles at indexes 2 and 3 go into
            // the PlaceLocation, and the other columns go to the Place constructor in order.
            place = new Place(homePlace.getInt(0), homePlace.getString(1),
                    new PlaceGeometry(new PlaceLocation(homePlace.getDouble(2), homePlace.getDouble(3))),
                    homePlace.getString(4), homePlace.getString(5), homePlace.getInt(6),
                    homePlace.getString(7), homePlace.getInt(8), homePlace.getDouble(9), homePlace.getInt(10), homePlace.getInt(11));
        }
        homePlace.close();
        return place;
    }

    public Place getWorkPlace(Long userId) {
        Place place = null;
        // Same query as getHomePlace but with link type 2.
        String sql = "SELECT Place.* FROM Place, User_has_Place WHERE Place.id = User_has_Place.Place_id AND User_has_Place.User_id = " + userId + " AND User_has_Place.type = 2";
        Cursor workPlace = getDatabase().rawQuery(sql, null);
        if (workPlace.moveToFirst()) {
            place = new Place(workPlace.getInt(0), workPlace.getString(1),
                    new PlaceGeometry(new PlaceLocation(workPlace.getDouble(2), workPlace.getDouble(3))),
                    workPlace.getString(4), workPlace.getString(5), workPlace.getInt(6),
                    workPlace.getString(7), workPlace.getInt(8), workPlace.getDouble(9), workPlace.getInt(10), workPlace.getInt(11));
        }
        workPlace.close();
        return place;
    }

    public void setHomePlace(User user, Place place) {
        // Deleting the user's old type-1 link before inserting keeps one home link per user
        // through this method. user.getId() must already hold the row id, which is why saveUser
        // calls this last.
        getDatabase().delete("User_has_Place", "type =? AND User_id=?", new String[]{"1", "" + user.getId()});
        ContentValues placeRow = new ContentValues();
        placeRow.put("User_id", user.getId());
        placeRow.put("Place_id", place.getId());
        placeRow.put("type", 1);
        getDatabase().insert("User_has_Place", null, placeRow);
        // Also updates the in-memory user so it agrees with the table.
        user.setHome(place);
    }

    public void setWorkPlace(User user, Place place) {
        // Same replace-then-insert as setHomePlace, with type 2 for work.
        getDatabase().delete("User_has_Place", "type =? AND User_id=?", new String[]{"2", "" + user.getId()});
        ContentValues placeRow = new ContentValues();
        placeRow.put("User_id", user.getId());
        placeRow.put("Place_id", place.getId());
        placeRow.put("type", 2);
        getDatabase().insert("User_has_Place", null, placeRow);
        user.setWork(place);
    }

    /**
     * Synchronized so concurrent first calls open only one database; later calls return the cached
     * instance.
     */
    private synchronized SQLiteDatabase getDatabase() {
        if (database == null) {
            database = dbHelper.getWritableDatabase();
        }
        return database;
    }

}
