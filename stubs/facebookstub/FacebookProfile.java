// Helper of the Facebook sign-in stand-ins (not part of any library): reads the one profile that signs in, a JSON
// object {id, name, email, friends[{id, name}]}, by default stubs/facebook/profile.json under the working directory
// (the system property marko.facebook.file names another). A missing file reads as null: no one can sign in; an
// unreadable one throws.
package facebookstub;

import com.github.torvotia.asne.core.persons.SocialPerson;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

public final class FacebookProfile {
    public final SocialPerson person;
    public final ArrayList<SocialPerson> friends = new ArrayList<>();

    private FacebookProfile(JSONObject o) throws JSONException {
        person = person(o);
        person.email = o.optString("email", null);
        JSONArray list = o.optJSONArray("friends");
        for (int i = 0; list != null && i < list.length(); i++) {
            friends.add(person(list.getJSONObject(i)));
        }
    }

    private static SocialPerson person(JSONObject o) throws JSONException {
        SocialPerson p = new SocialPerson();
        p.id = o.getString("id");
        p.name = o.getString("name");
        p.profileURL = "https://www.facebook.com/" + p.id;
        return p;
    }

    public static FacebookProfile read() {
        File file = new File(System.getProperty("marko.facebook.file", "stubs/facebook/profile.json"));
        if (!file.isFile()) return null;
        try {
            return new FacebookProfile(new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("Unreadable Facebook profile " + file, e);
        }
    }
}
