/*
 * Gathers the device's phone book contacts, Facebook friends not yet stored, and users flagged for
 * update, and posts them as JSON to the server's contact-sync endpoint. On a 200 reply it saves
 * the returned friends as users, replacing their names and photos with matching local phone book
 * or Facebook entries, and then stores the gathered contacts. onPerformSync fills the instance
 * fields, postContacts sends them, and handleSyncedContacts reads the same maps and lists, so the
 * three must run in that order within one sync. The SyncState flag keeps a second sync from
 * starting while one is marked active.
 */
package unnamed;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.alrero.unltd.mk.projectmarko.R;
import com.alrero.unltd.mk.projectmarko.model.Contact;
import com.alrero.unltd.mk.projectmarko.model.User;
import com.github.torvotia.asne.core.persons.SocialPerson;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.reflect.TypeToken;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class ContactSyncAdapter extends AbstractThreadedSyncAdapter {

    public final String logTag = getClass().getSimpleName();
    /**
     * Form fields of the POST, rebuilt at the start of each sync: "numbers" with the JSON payload
     * and "timestamp" with the last server date.
     */
    private HashMap<String, String> formParams;
    private Gson gson;
    /**
     * Maps an E.164 number to the phone book contact it came from; handleSyncedContacts uses it to
     * give synced users their local name and photo. It is reset at the start of each sync.
     */
    private HashMap<String, Contact> phoneContactsByNumber = new HashMap<>();
    /**
     * Maps a Facebook id to the contact built for that friend. Unlike phoneContactsByNumber, it is
     * created once per adapter instance and is not reset in onPerformSync.
     */
    private HashMap<String, Contact> facebookContactsById = new HashMap<>();
    /**
     * Contacts written to the local database after a successful sync. It is created once per
     * adapter instance and is not reset in onPerformSync.
     */
    private ArrayList<Contact> contactsToSave = new ArrayList<>();
    /**
     * Entries serialized into the request; it is rebuilt at the start of each sync.
     */
    private ArrayList<Contact> contactsToSync = new ArrayList<>();
    /**
     * Loaded at the start of each sync. Its phone number decides whether the phone book is
     * scanned, its API token authenticates the request, and its global id is used to skip the
     * user's own record in the reply.
     */
    private User currentUser;


    public ContactSyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {

        Logger.debug("onPerformSync");

        // The whole run is skipped while another sync is marked active. The flag is set before the
        // try and cleared in the finally block, so an exception still lets the next sync run.
        if (!SyncState.getInstance().isSyncing()) {
            currentUser = MarkoDatabaseHelper.getInstance(getContext()).getUserDao().getCurrentUser();
            contactsToSync = new ArrayList<>();
            phoneContactsByNumber = new HashMap<>();
            gson = new Gson();
            formParams = new HashMap<>();
            SyncState.getInstance().setSyncing(true);
            try {
            ////////////////////// Phone contacts
            if (currentUser.getPhoneNumber() != null && !currentUser.getPhoneNumber().equals("")) {

                String phoneNumberDefaultRegionCode = AppPreferences.getInstance(getContext()).getPhoneNumberDefaultRegionCode();

                ContentResolver cr = getContext().getContentResolver();
                // The selection HAS_PHONE_NUMBER > "0" limits the scan to contacts with at least
                // one number.
                Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI,
                        null, ContactsContract.Contacts.HAS_PHONE_NUMBER + ">?", new String[]{"0"}, null);

             /*
              * We begin with user's contacts.
              * */

                Logger.debug("onPerformSync, before the while cycle for phonebook contacts");

                while (!cur.isClosed() && cur.moveToNext()) {

                    int id = cur.getInt(cur.getColumnIndex(ContactsContract.Contacts._ID));
                    Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "" + id);
                    Uri.Builder b = uri.buildUpon();
                    b.appendPath(ContactsContract.Contacts.Entity.CONTENT_DIRECTORY);

                    // Reads the contact's entity rows only to take the VERSION of the first one.
                    // The version stays 0 when there are no rows.
                    Cursor timeStampCursor = cr.query(b.build(), null
                            ,
                            ContactsContract.RawContacts.CONTACT_ID + " = ?", new String[]{"" + id}, null);
                    int version = 0;
                    if (timeStampCursor.moveToFirst()) {
                        version = timeStampCursor.getInt(timeStampCursor.getColumnIndex(ContactsContract.RawContacts.VERSION));
                    }

                    timeStampCursor.close();
                /*
                * Next we will check if the contact that we are on is one that we already have in our local SQLite database.
                * If we find the contact, and if the contact has not been updated (due to any changes done by the user in the meantime), we will avoid edit it and resend everything to the server.
                * Otherwise, we add it to the list of marko_contacts to be saved in the db, as well as the contact information to be sent to the server.
                *
                * */
                    Contact thisContact = MarkoDatabaseHelper.getInstance(getContext()).getContactDao().getByContactId(id);

                    // A contact is processed only when it is not stored yet or its version has
                    // grown. For example, stored 3 and current 5 is reprocessed, while stored 5
                    // and current 5 is skipped. A skipped contact is neither sent again nor
                    // entered in phoneContactsByNumber, so it does not rename synced users in this
                    // run.
                    if (thisContact == null || (thisContact != null && thisContact.getVersion() < version)) {

                        if (thisContact == null)
                            thisContact = new Contact(cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)));

                        Cursor phoneNum = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{id + ""}, null);

                        // we will use libphonenumber to check if the number is valid, and if it is, then we add it in E.164 format to the list to be sent
                        while (!phoneNum.isClosed() && phoneNum.moveToNext()) {
                            String number = null;
                            try {
                                // Numbers without a country prefix are read in the region code
                                // stored in preferences. A number that fails to parse throws and
                                // is caught for that number alone, and the loop moves on.
                                Phonenumber.PhoneNumber phNumber = PhoneNumberUtil.getInstance().parse(phoneNum.getString(phoneNum.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)), phoneNumberDefaultRegionCode);
                                if (PhoneNumberUtil.getInstance().isValidNumber(phNumber)) {
                                    number = PhoneNumberUtil.getInstance().format(phNumber, PhoneNumberUtil.PhoneNumberFormat.E164);

                                    thisContact.getPhoneNumbers().add(number);
                                    // Only the number and the family, friends and work flags are
                                    // sent to the server, not the local name.
                                    contactsToSync.add(new Contact(number, thisContact.isFamily(), thisContact.isFriends(), thisContact.isWork(), thisContact.getUpdatedAt()));
                                    // When two contacts share a number, the one read later
                                    // replaces the earlier one in the map.
                                    phoneContactsByNumber.put(number, thisContact);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        phoneNum.close();
                        // Valid numbers are stored joined by '#'; for example, ["+15550001",
                        // "+15550002"] becomes "+15550001#+15550002".
                        thisContact.setPhoneNumber(TextUtils.join("#", thisContact.getPhoneNumbers()));
                        Cursor emails = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
                                ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = " + id, null, null);
                        while (!emails.isClosed() && emails.moveToNext()) {
                            // The DATA column holds the address; null and empty addresses are
                            // skipped.
                            String email = emails.getString(emails.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                            if (email != null && !email.equals(""))
                                thisContact.getEmails().add(email);
                        }
                        emails.close();
                        thisContact.setEmail(TextUtils.join("#", thisContact.getEmails()));
                        thisContact.setContactId(id);
                        thisContact.setVersion(version);
                        thisContact.setPhoto(cur.getString(cur.getColumnIndex(ContactsContract.Contacts.PHOTO_THUMBNAIL_URI)));

                        contactsToSave.add(thisContact);
                    }
                }
                cur.close();
                Logger.debug("onPerformSync, after the while cycle for phonebook contacts");
            }

            /////////////////////// Facebook contacts
            Logger.debug("onPerformSync, before the for cycle for facebook contacts");
            ArrayList<SocialPerson> facebookFriends = AppPreferences.getInstance(getContext()).getFacebookFriends();
            if (facebookFriends != null)
                for (SocialPerson fbPerson : facebookFriends) {
                    // A friend is added only when it has an id and no contact with that Facebook
                    // id is stored yet, so each friend is sent until a successful sync saves it.
                    if (fbPerson.id != null && MarkoDatabaseHelper.getInstance(getContext()).getContactDao().getByFacebookId(fbPerson.id)==null) {
                        Contact thisContact = new Contact(fbPerson.id, "", "", fbPerson.name, fbPerson.email, fbPerson.avatarURL);
                        Logger.debug("The fb contact to be added is " + fbPerson.name);
                        contactsToSync.add(thisContact);
                        facebookContactsById.put(fbPerson.id, thisContact);
                        contactsToSave.add(thisContact);
                    }
                }
            Logger.debug("onPerformSync, after the for cycle for facebook contacts");

            ///////////////////
            Logger.debug("onPerformSync, before adding users that need to be updated");
                /*
                * Users that need to be updated are added to the list of contacts to be synced
                * */
            List<User> usersToBeUpdated = MarkoDatabaseHelper.getInstance(getContext()).getUserDao().getUsersToBeUpdated();
            // Flagged users are sent again with their number, their current category flags and
            // their update time.
            for (User user : usersToBeUpdated)
                contactsToSync.add(new Contact(user.getPhoneNumber(), user.isFamily(), user.isFriends(), user.isWork(), user.getUpdatedAt()));

            Logger.debug("onPerformSync, after adding users that need to be updated");

                Logger.debug("in contact sync, the facebook friends ids are " + AppPreferences.getInstance(getContext()).getFacebookFriendsJson());

            // The request is made only when there is something to send. The payload is wrapped as
            // {"numbers": [...]} inside a single form field, and the last server date is sent as
            // "timestamp".
            if (contactsToSync.size() > 0) {
                formParams.put("numbers", " { \"numbers\" : " + gson.toJson(contactsToSync) + " }");
                formParams.put("timestamp", AppPreferences.getInstance(getContext()).getContactsSyncDownDate());
                Logger.debug("onPerformSync, before server sync, the params are %s", formParams);
                postContacts(formParams);
            } else {
                SyncState.getInstance().setSyncing(false);
            }
            } finally {
                // Whatever failed, the next sync may run.
                SyncState.getInstance().setSyncing(false);
            }
        }
    }

    private void postContacts(HashMap<String, String> formParams) {
        Map<String, Object> result = null;
        // Starts at a non-200 value, so being offline, or any exception before the status line is
        // read, makes the method store nothing.
        int status = 400;

        if (NetworkUtils.getInstance().isOnline(getContext())) {
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost(getContext().getString(R.string.server_url) + "/app/public//v2/synccontacts");

            try {
                // Copies every entry of formParams into URL-encoded form pairs; 2 is only the
                // starting capacity of the list.
                List<NameValuePair> nameValuePairs = new ArrayList<>(2);
                for (String key : formParams.keySet())
                    nameValuePairs.add(new BasicNameValuePair(key, formParams.get(key)));

                String token = currentUser.getApiToken();

                if (token != null) {
                    httpPost.setHeader("X-Auth-Token", token);
                }
                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

                HttpResponse response = httpclient.execute(httpPost);

                String res = readStream(response.getEntity().getContent());
                status = response.getStatusLine().getStatusCode();
                Logger.debug("BackendContactsSync - After the contact sync the status is " + status + " and the result is " + res);

                // syncing contacts returns an object with user information.. passing it to the handling function which will save it in sqlite user

                JsonParser parser = new JsonParser();
                // The body must be a JSON object. Any other body throws, the exception is caught,
                // and result stays null.
                JsonObject responseJson = parser.parse(res).getAsJsonObject();
                result = toMap(responseJson);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (status == 200 && result != null) {
            // The server's "date" becomes the "timestamp" sent with the next sync, so later
            // requests carry the point reached by this one.
            if (result.get("date") != null)
                AppPreferences.getInstance(getContext()).setContactsSyncDownDate(result.get("date").toString());

            Logger.debug("after contact sync request the result is " + result);

            /*
            * The contacts sync was made successfully, and the server has returned a list with users to be added to the db.
            * We add them (or we update them if they already exist, modifying only the info about the user, by keeping the local name)
            * */
            handleSyncedContacts(result);
            SyncState.getInstance().setSyncing(false);
        } else {
            SyncState.getInstance().setSyncing(false);
        }
    }

    public void handleSyncedContacts(Map<String, Object> response) {

        Type listType = new TypeToken<ArrayList<HashMap<String, Object>>>() {
        }.getType();

        // we handle friends
        Logger.debug("onPerformSync, before onContactsSyncedSuccessfully");
        Gson gson = new Gson();

        // The "friends" value from toMap is written back to JSON and read again as a list of maps,
        // so Gson turns every number into a Double. That is why ids and flags below pass through
        // Double.valueOf(...).intValue(); for example, 42 is read as 42.0 and becomes 42.
        ArrayList<HashMap<String, Object>> friends = gson.fromJson(gson.toJson(response.get("friends")), listType);

        if (friends.size() > 0) {
            for (int i = 0; i < friends.size(); i++) {
                int userID = Double.valueOf(friends.get(i).get("user_id").toString()).intValue();
                // The reply can include the current user, whose record is not overwritten here.
                if (userID!=currentUser.getGlobalId()) {
                    Logger.debug("The userID is " + userID);
                    User current = MarkoDatabaseHelper.getInstance(getContext()).getUserDao().getUserByGlobalId(Long.valueOf(userID));
                    boolean isNew = false;
                    // A global id not found locally creates a new user from the reply's name, last
                    // name and email.
                    if (current == null) {
                        // we create the new user with the right info
                        current = new User(friends.get(i).get("name").toString(), friends.get(i).get("last_name").toString(), "", friends.get(i).get("email").toString(), userID);

                        isNew = true;
                        Logger.debug("The user is new, and it is " + current);
                    } else {
                        // An existing user keeps its local first and last name; only the name on
                        // the service and the global id are updated.
                        current.setNameOnMarkO(friends.get(i).get("name").toString());
                        current.setGlobalId(userID);
                    }


                    Logger.debug("The current user is, in the middle of the process" + current + " and fbID is " + current.getFbID());

                    // we set the remaining user info
                    if (friends.get(i).get("phone_number") != null)
                        current.setPhoneNumber(friends.get(i).get("phone_number").toString());
                    if (friends.get(i).get("fbID") != null)
                        current.setFbID(friends.get(i).get("fbID").toString());
                    if (friends.get(i).get("gPlusID") != null)
                        current.setGPlusID(friends.get(i).get("gPlusID").toString());
                    if (friends.get(i).get("vkID") != null)
                        current.setVkID(friends.get(i).get("vkID").toString());
                    // The flags arrive as numbers, and only the value 1 counts as true.
                    if (friends.get(i).get("family") != null)
                        current.setFamily(Double.valueOf(friends.get(i).get("family").toString()).intValue()==1);
                    if (friends.get(i).get("friends") != null)
                        current.setFriends(Double.valueOf(friends.get(i).get("friends").toString()).intValue()==1);
                    if (friends.get(i).get("work") != null)
                        current.setWork(Double.valueOf(friends.get(i).get("work").toString()).intValue()==1);
                    current.setInContacts(true);
                    // "updated_at" is a nested object, and its "date" field holds the timestamp
                    // text.
                    current.setUpdatedAt(((Map) friends.get(i).get("updated_at")).get("date").toString());
                    current.setToBeUpdated(false);
                    // if the currently downloaded fellow user has a phone number that is in the phone book, then we replace his name with the local name. same for fbID
                    if (current.getPhoneNumber() != null && phoneContactsByNumber.get(current.getPhoneNumber()) != null) {
                        Logger.debug("Contact found in phonebookMap, the current user is %s and its name in the phoneBook is %s", current, phoneContactsByNumber.get(current.getPhoneNumber()).getName());
                        current.setFirstName(phoneContactsByNumber.get(current.getPhoneNumber()).getName());
                        current.setLastName("");
                        current.setPhoto(phoneContactsByNumber.get(current.getPhoneNumber()).getPhoto());
                    } else {
                        // A new user whose number matches no phone book contact scanned in this
                        // run has its number cleared.
                        if (isNew)
                            current.setPhoneNumber(null);
                    }
                    // The Facebook match is checked after the phone book match, so when both
                    // match, the Facebook name and photo win.
                    if (current.getFbID() != null && facebookContactsById.get(current.getFbID()) != null) {
                        Logger.debug("Contact found in facebookMap with name %s, the current user is %s", facebookContactsById.get(current.getFbID()).getName(), current);
                        current.setFirstName(facebookContactsById.get(current.getFbID()).getName());
                        current.setLastName("");
                        current.setPhoto(facebookContactsById.get(current.getFbID()).getPhoto());
                    } else {
                        // A new user whose Facebook id matches no friend collected by this adapter
                        // has that id cleared.
                        if (isNew)
                            current.setFbID(null);
                    }

                    Logger.debug("The current user is, at the end of the process " + current + " and fbID is " + current.getFbID());
                    MarkoDatabaseHelper.getInstance(getContext()).getUserDao().saveUser(current);
                }
            }
        }
        Logger.debug("onPerformSync, in onContactsSyncedSuccessfully, before db contacts update the contacts size is " + contactsToSave.size());
        // Every gathered contact is created or updated in the local database; the lock is held on
        // the list object itself.
        synchronized (contactsToSave) {
            Logger.debug("onPerformSync, in onContactsSyncedSuccessfully, in the synchronized block");
            for (Contact thisContact : contactsToSave) {
                Logger.debug("adding contact in db " + thisContact + " the contact id is ");
                MarkoDatabaseHelper.getInstance(getContext()).getContactDao().createOrUpdate(thisContact);
            }
            Logger.debug("onPerformSync, in onContactsSyncedSuccessfully, in the end of synchronized block");
        }

        Logger.debug("onPerformSync, after onContactsSyncedSuccessfully");

    }

    private String readStream(InputStream is) {
        StringBuilder sb = new StringBuilder();
        BufferedReader r = null;
        try {
            r = new BufferedReader(new InputStreamReader(is, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        String line;
        try {
            // Lines are joined with their line breaks dropped, which leaves JSON content
            // unchanged.
            while ((line = r.readLine()) != null) {
                sb.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

    /**
     * Converts a JSON object into nested HashMaps, Lists and scalar values, keeping its keys, so
     * the reply can be read as a plain Map.
     */
    private Map<String, Object> toMap(JsonObject object) {
        Map<String, Object> map = new HashMap<>();

        for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
            map.put(entry.getKey(), toJavaObject(entry.getValue()));
        }
        return map;
    }

    /**
     * Each JSON kind is mapped recursively: an object becomes a Map, an array a List, JSON null a
     * Java null, and a boolean or string its Java value.
     */
    private Object toJavaObject(JsonElement json) {
        if (json.isJsonObject()) {
            return toMap(json.getAsJsonObject());
        } else if (json.isJsonArray()) {
            JsonArray jArray = json.getAsJsonArray();
            List<Object> list = new ArrayList<Object>(jArray.size());
            for (JsonElement e : jArray) {
                list.add(toJavaObject(e));
            }
            return list;
        } else if (json.isJsonNull()) {
            return null;
        } else {
            JsonPrimitive jPrim = json.getAsJsonPrimitive();
            if (jPrim.isBoolean()) {
                return jPrim.getAsBoolean();
            } else if (jPrim.isString()) {
                return jPrim.getAsString();
            } else {
                // A number whose text is a whole integer becomes a BigInteger; any other text
                // falls back to BigDecimal. For example, "42" gives BigInteger 42, and "1.5"
                // throws NumberFormatException and gives BigDecimal 1.5.
                String num = jPrim.getAsString();
                try {
                    return new BigInteger(num);
                } catch (NumberFormatException e) {
                    return new BigDecimal(num);
                }
            }
        }
    }

}
