// Stands in for Parse's Facebook log-in (ParseFacebookUtils of parsefacebookutils-v3-android, which signs in through
// the Facebook SDK's log-in and a Parse server): logs the profile of facebookstub.FacebookProfile in as a Parse user,
// kept in this process per Facebook id. The first log-in of an id gives a new user; later ones give the same user
// with what was put on it.
package com.parse;

import android.app.Activity;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import facebookstub.FacebookProfile;

public final class ParseFacebookUtils {
    private static final Map<String, ParseUser> users = new HashMap<>();

    private ParseFacebookUtils() {
    }

    public static void initialize() {
    }

    public static void logIn(Activity activity, LogInCallback callback) {
        FacebookProfile profile = FacebookProfile.read();
        if (profile == null) {
            callback.done(null, new ParseException(ParseException.OTHER_CAUSE, "No Facebook profile to sign in"));
            return;
        }
        ParseUser user = users.get(profile.person.id);
        boolean isNew = user == null;
        if (isNew) {
            user = ParseObject.create(ParseUser.class);
            users.put(profile.person.id, user);
        }
        user.setState(new ParseUser.State.Builder(user.getState()).objectId("fb" + profile.person.id)
                .putAuthData("facebook", Collections.singletonMap("id", profile.person.id)).isNew(isNew).build());
        callback.done(user, null);
    }
}
