// Stands in for the ASNE library's Facebook network (asne-facebook, which no registry here serves, and whose log-in
// needs the Facebook app or web site): added to SocialNetworkManager, it signs in the one profile of
// facebookstub.FacebookProfile and hands over that profile and its friends; it reads neither the fragment nor the
// permissions.
package unnamed;

import android.support.v4.app.Fragment;

import com.github.torvotia.asne.core.persons.SocialPerson;

import java.util.ArrayList;
import java.util.List;

import facebookstub.FacebookProfile;

public class FacebookSocialNetwork {
    /** ASNE's id of the Facebook network. */
    public static final int ID = 4;

    private FacebookProfile profile;
    private OnRequestGetFriendsCompleteListener friendsListener;

    public FacebookSocialNetwork(Fragment fragment, List<String> permissions) {
    }

    public boolean isConnected() {
        return profile != null;
    }

    public void logout() {
        profile = null;
    }

    /**
     * Each listener here is called before the request method returns. ASNE's Facebook network
     * instead answers later, once the Facebook log-in or the network request has finished.
     */
    public void requestLogin(OnLoginCompleteListener listener) {
        profile = FacebookProfile.read();
        if (profile == null) {
            listener.onError(ID, "requestLogin", "No Facebook profile to sign in", null);
        } else {
            listener.onLoginSuccess(ID);
        }
    }

    public void setOnRequestGetFriendsCompleteListener(OnRequestGetFriendsCompleteListener listener) {
        friendsListener = listener;
    }

    public void requestGetFriends() {
        if (profile == null) {
            friendsListener.onError(ID, "requestGetFriends", "Not signed in", null);
        } else {
            friendsListener.OnGetFriendsComplete(ID, new ArrayList<SocialPerson>(profile.friends));
        }
    }

    public void requestCurrentPerson(OnRequestSocialPersonCompleteListener listener) {
        if (profile == null) {
            listener.onError(ID, "requestCurrentPerson", "Not signed in", null);
        } else {
            listener.onRequestSocialPersonSuccess(ID, profile.person);
        }
    }
}
