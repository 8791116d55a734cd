/*
 * Singleton SQLite open helper that builds the schema from SQL asset files and hands out one DAO
 * of each kind, all sharing this helper. getInstance reads the creation asset line by line into a
 * static list before the first helper is built. onCreate later runs each of those lines as its own
 * statement, so every line of the asset must hold one complete statement. Databases at version 7
 * or later are upgraded with per-version asset scripts; older ones are rebuilt from the creation
 * script. clearDatabase drops the singleton and the cached creation lines, so the next getInstance
 * reloads them.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.LinkedList;
import java.util.List;

public class MarkoDatabaseHelper extends SQLiteOpenHelper {
    /**
     * Passed to the open helper; raising it makes the platform call onUpgrade with the stored
     * version and this one.
     */
    private static int databaseVersion = 14; // The version of the database in this version of the app
    private static List<String> createScripts = new LinkedList<>();
    /**
     * Lines are appended by loadUpgradeScripts; clearDatabase resets createScripts but not this
     * list.
     */
    private static List<String> upgradeScripts = new LinkedList<>();
    private static MarkoDatabaseHelper instance = null;
    private final String logTag = getClass().getSimpleName();
    private PlaceDao placeDao;
    private TaskDao taskDao;
    private RequestAreaDao requestAreaDao;
    private ClusterDao clusterDao;
    private PlaceTypeDao placeTypeDao;
    private UserRepository userDao;
    private ContactDao contactDao;
    private AutoCompleteDao autoCompleteDao;
    private Context context;

    private MarkoDatabaseHelper(Context context) {
        super(context, "MarkO", null, databaseVersion);
        placeDao = new PlaceDao(this);
        taskDao = new TaskDao(this);
        requestAreaDao = new RequestAreaDao(this);
        clusterDao = new ClusterDao(this);
        placeTypeDao = new PlaceTypeDao(this);
        userDao = new UserRepository(this);
        contactDao = new ContactDao(this);
        autoCompleteDao = new AutoCompleteDao(this);
        this.context = context;
    }

    /**
     * Only the first call reads the asset and builds the helper; later calls return the same
     * instance whatever context they pass. A failed asset read is printed, and the helper is still
     * built with whatever lines were read.
     */
    public static synchronized MarkoDatabaseHelper getInstance(Context context) {
        if (instance == null) {
            try {
                InputStream is = context.getAssets().open("database.sql");
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));

                while (reader.ready()) {
                    createScripts.add(reader.readLine());
                }
                reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            instance = new MarkoDatabaseHelper(context);
        }

        return instance;
    }

    public synchronized PlaceDao getPlaceDao() {
        return placeDao;
    }

    public synchronized TaskDao getTaskDao() {
        return taskDao;
    }

    public synchronized RequestAreaDao getRequestAreaDao() {
        return requestAreaDao;
    }

    public synchronized PlaceTypeDao getPlaceTypeDao() {
        return placeTypeDao;
    }

    public synchronized ClusterDao getClusterDao() {
        return clusterDao;
    }

    public synchronized UserRepository getUserDao() {
        return userDao;
    }

    public synchronized AutoCompleteDao getAutoCompleteDao() {
        return autoCompleteDao;
    }

    public synchronized ContactDao getContactDao() {
        return contactDao;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Logger.debug("in onCreate");

        for (String s : createScripts) {
            db.execSQL(s);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Logger.debug("in onUpgrade");

        // Versions 7 and above run every step's scripts in order. Older databases have their tables
        // dropped and recreated.
        if (oldVersion >= 7) { // versions before 7 are recreated instead of upgraded
            // For example, going from 10 to 14 loads the db-11 to db-14 upgrade assets in
            // ascending order and runs their lines one by one.
            loadUpgradeScripts(oldVersion, newVersion);

            for (String s : upgradeScripts) {
                db.execSQL(s);
            }
        } else {
            // Dropped on this connection, which the open helper goes on using; the file stays.
            Cursor tables = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name NOT IN ('android_metadata', 'sqlite_sequence')", null);
            // Each name is quoted in the DROP statement. The query above already left out the two
            // tables kept by the platform and SQLite.
            while (tables.moveToNext()) {
                db.execSQL("DROP TABLE \"" + tables.getString(0) + "\"");
            }
            tables.close();
            onCreate(db);
        }
    }

    /**
     * Resets the singleton and the cached creation lines, then deletes the database file by name
     * and returns whether the platform reports it deleted. References to this helper or its DAOs
     * that are already held elsewhere keep pointing at these objects.
     */
    public boolean clearDatabase() {
        instance = null;
        createScripts = new LinkedList<>();
        return context.deleteDatabase("MarkO");
    }

    public Context getContext() {
        return context;
    }

    /**
     * For each version after oldVersion up to newVersion, appends the lines of db-<n>-upgrade.sql.
     * A missing asset is printed and the loop goes on with the next version.
     */
    private void loadUpgradeScripts(int oldVersion, int newVersion) {
        for (int i = oldVersion + 1; i <= newVersion; i++) {
            try {
                InputStream is = context.getAssets().open("db-" + i + "-upgrade.sql");
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                while (reader.ready()) {
                    upgradeScripts.add(reader.readLine());
                }
                reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
