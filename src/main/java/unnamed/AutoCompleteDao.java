/*
 * Reads autocomplete suggestions by joining history rows with their item rows and grouping the
 * items under each history row's type string. The database handle is opened on the first query and
 * then kept.
 */
package unnamed;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.alrero.unltd.mk.projectmarko.model.AutoCompleteItem;

import java.util.ArrayList;
import java.util.HashMap;

public class AutoCompleteDao {
    MarkoDatabaseHelper helper;
    private SQLiteDatabase database;
    private final String logTag = getClass().getSimpleName();

    public AutoCompleteDao(MarkoDatabaseHelper helper) {
        this.helper = helper;
    }

    public HashMap<String, ArrayList<AutoCompleteItem>> getAutoCompleteItems() {
        HashMap<String, ArrayList<AutoCompleteItem>> res = new HashMap<>();

        String query = "SELECT * FROM AutoCompleteHistory, AutoCompleteItem " +
                "WHERE AutoCompleteHistory.id = AutoCompleteHistory_id";
        Cursor cursor = getDatabase().rawQuery(query, null);

        // Column 1 is the group key and columns 3 and 4 are the item's two strings, so these
        // positions depend on the joined tables' column order. Rows that share a type end up in
        // one list.
        while (cursor.moveToNext()) {
            String type = cursor.getString(1);

            if (res.get(type) == null) {
                res.put(type, new ArrayList<AutoCompleteItem>());
            }

            res.get(type).add(new AutoCompleteItem(cursor.getString(3), cursor.getString(4)));
        }

        cursor.close();
        return res;
    }

    private synchronized SQLiteDatabase getDatabase() {
        if (database == null) {
            database = helper.getWritableDatabase();
        }

        return database;
    }
}
