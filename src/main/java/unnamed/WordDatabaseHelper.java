/*
 * Supplies a prebuilt read-only SQLite word table shipped in assets. createDatabase copies the
 * asset into the app's database directory when no file can be opened there, and getWordJson opens
 * that file on demand and returns the json column for a word. The SQLiteOpenHelper base is used
 * only to prepare the directory and for close, since onCreate and onUpgrade define no schema. The
 * Context from the first getInstance call is kept for all later calls.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class WordDatabaseHelper extends SQLiteOpenHelper {
    private static WordDatabaseHelper instance = null;
    private SQLiteDatabase database;
    private final Context context;

    public static synchronized WordDatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new WordDatabaseHelper(context);
        }
        return instance;
    }

    private WordDatabaseHelper(Context context) {
        super(context, "MarkoAI", null, 1);
        this.context = context;
    }

    public void createDatabase() {
        Logger.debug("In createDataBase");
        boolean dbExist = checkDatabase();

        if (dbExist) {
            Logger.debug("In createDataBase, the db exists");
        } else {
            Logger.debug("In createDataBase, the db doesnt exists");
            // Opening the helper-managed database makes sure the databases directory exists before
            // copyDatabase writes a file into it.
            getReadableDatabase();
            try {
                Logger.debug("In createDataBase, before copyDatabase");
                copyDatabase();
                Logger.debug("In createDataBase, after copyDatabase");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The file counts as present only if it opens read-only. Any SQLiteException, such as a
     * missing file, is logged and gives false.
     */
    public boolean checkDatabase() {
        Logger.debug("In checkDatabase");
        SQLiteDatabase checkDB = null;

        try {
            String myPath = getDatabasePath();
            checkDB = SQLiteDatabase.openDatabase(myPath, null,
                    SQLiteDatabase.OPEN_READONLY);
            Logger.debug("In checkDatabase, after the checkdb");
        } catch (SQLiteException e) {
            e.printStackTrace();

        }
        Logger.debug("In checkDatabase, before checkDB != null");
        if (checkDB != null) {
            Logger.debug("In checkDatabase, in checkDB != null");
            // The probe connection is closed at once; lookups use openDatabase.
            checkDB.close();
            Logger.debug("In checkDatabase, in checkDB != null at end");
        }
        return checkDB != null;
    }

    private void copyDatabase() throws IOException {

        Logger.debug("In copyDatabase");

        InputStream iStream = context.getAssets().open("MarkoAI.sqlite");
        String outFileName = getDatabasePath();
        Logger.debug("In copyDatabase, outFileName is " + outFileName);

        @SuppressWarnings("resource")
        OutputStream oStream = new FileOutputStream(outFileName);
        byte[] buffer = new byte[1024];
        int length;
        // Copies in 1024-byte chunks until read returns 0 or -1.
        while ((length = iStream.read(buffer)) > 0)
            oStream.write(buffer, 0, length);
        oStream.flush();
        oStream.close();
        iStream.close();
    }

    public void openDatabase() {
        String myPath = getDatabasePath();
        database = SQLiteDatabase.openDatabase(myPath, null,
                SQLiteDatabase.OPEN_READONLY);
    }

    @Override
    public synchronized void close() {
        // The copied word database is closed before the helper's own connection.
        if (database != null)
            database.close();
        super.close();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    private String getDatabasePath() {
        // The parent of the path for a throwaway name "random" is the app's databases directory. A
        // trailing '/' is added when missing so that the file name can be appended.
        String path = context.getDatabasePath("random").getParentFile().getPath();
        if (!path.endsWith("/"))
            path += "/";

        Logger.debug("The path is " + path);
        return path + "MarkOAI.sqlite";
    }


    public String getWordJson(String word) {
        String result = null;
        try {
            // Opens on the first lookup, and again after close.
            if (database == null || !database.isOpen())
                openDatabase();
            // Only the first matching row is used. The result stays null when no row matches or
            // when any exception occurs.
            Cursor c = database.rawQuery("Select json from Words where word = ?;", new String[]{word});
            if (c.moveToNext()) {
                result = c.getString(0);
            }
            c.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }
}
