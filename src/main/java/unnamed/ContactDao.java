/*
 * Reads and writes rows of the Contact table through one writable database, opened on first use.
 * createOrUpdate looks for an existing row by phone book contact id, or by Facebook id when there
 * is none. It then updates that row or inserts a new one, and copies the row id back onto the
 * passed contact. Both lookups share findOne, which builds a Contact from the first matching row.
 */
package unnamed;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.alrero.unltd.mk.projectmarko.model.Contact;

/**
 * Data access for the phone book and social contacts kept for the contact sync (table Contact).
 */
public class ContactDao {
    MarkoDatabaseHelper helper;
    /**
     * Null until getDatabase opens it; every query and write goes through that method.
     */
    private SQLiteDatabase database;

    public ContactDao(MarkoDatabaseHelper helper) {
        this.helper = helper;
    }

    public Contact getByContactId(long contactId) {
        return findOne("contactId=?", "" + contactId);
    }

    public Contact getByFacebookId(String facebookId) {
        return findOne("fbID=?", facebookId);
    }

    /**
     * Updates the row of the same phone book contact, or of the same Facebook id when the contact
     * is not from the phone book; inserts it otherwise. The contact then carries the row id.
     */
    public void createOrUpdate(Contact contact) {
        // A contactId of 0 means there is no phone book contact, so the Facebook id decides. With
        // neither, existing stays null and a new row is always inserted.
        Contact existing = contact.getContactId() != 0 ? getByContactId(contact.getContactId())
                : contact.getFbID() != null ? getByFacebookId(contact.getFbID()) : null;
        ContentValues values = new ContentValues();
        values.put("name", contact.getName());
        values.put("email", contact.getEmail());
        values.put("phoneNumber", contact.getPhoneNumber());
        values.put("photo", contact.getPhoto());
        values.put("version", contact.getVersion());
        values.put("userId", contact.getUserId());
        values.put("contactId", contact.getContactId());
        values.put("updated_at", contact.getUpdatedAt());
        values.put("fbID", contact.getFbID());
        values.put("gPlusID", contact.getgPlusID());
        values.put("vkID", contact.getVkID());
        if (existing != null) {
            // Updates by the found row id, so every column, contactId and fbID included, is
            // overwritten with the new values.
            getDatabase().update("Contact", values, "id=?", new String[]{"" + existing.getId()});
            contact.setId(existing.getId());
        } else {
            // SQLiteDatabase.insert returns the new row id, or -1 when the insert fails, and that
            // value becomes the contact's id.
            contact.setId(getDatabase().insert("Contact", null, values));
        }
    }

    private Contact findOne(String selection, String arg) {
        // Selects all columns, so the positional reads below depend on the table's column order,
        // with the row id at index 0. When several rows match, only the first is read.
        Cursor cursor = getDatabase().query("Contact", null, selection, new String[]{arg}, null, null, null);
        Contact contact = null;
        if (cursor.moveToFirst()) {
            contact = new Contact(cursor.getLong(0), cursor.getString(1), cursor.getString(2), cursor.getString(3),
                    cursor.getString(4), cursor.getInt(5), cursor.getLong(6), cursor.getLong(7), cursor.getString(8),
                    cursor.getString(9), cursor.getString(10), cursor.getString(11));
        }
        cursor.close();
        return contact;
    }

    /**
     * Synchronized so that two threads cannot both open the database on first use; later calls
     * reuse the same handle.
     */
    private synchronized SQLiteDatabase getDatabase() {
        if (database == null) {
            database = helper.getWritableDatabase();
        }
        return database;
    }
}
