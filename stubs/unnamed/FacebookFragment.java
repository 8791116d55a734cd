// Stands in for the ASNE library's social network manager, a headless fragment, with its Facebook network (asne-core
// and asne-facebook, which no registry here serves, and whose log-in needs the Facebook app or web site): the network
// signs in the one profile of facebookstub.FacebookProfile and hands over that profile and its friends.
package unnamed;

import android.support.v4.app.Fragment;

import com.github.torvotia.asne.core.persons.SocialPerson;

import java.util.ArrayList;

import facebookstub.FacebookProfile;

public class FacebookFragment extends Fragment {
    /** ASNE's id of the Facebook network. */
    public static final int FACEBOOK = 4;

    private FacebookConfig config;
    private final Network network = new Network();

    public void addConfig(FacebookConfig config) {
        this.config = config;
    }

    public Network getNetwork(int id) {
        return id == FACEBOOK && config != null ? network : null;
    }

    public class Network {
        private FacebookProfile profile;
        private PeopleListener friendsListener;

        public boolean isConnected() {
            return profile != null;
        }

        public void logout() {
            profile = null;
        }

        public void requestLogin(ItemClickListener listener) {
            profile = FacebookProfile.read();
            if (profile == null) {
                listener.onItemEvent(FACEBOOK, "requestLogin", "No Facebook profile to sign in", null);
            } else {
                listener.onItemClick(FACEBOOK);
            }
        }

        public void setOnFriendsListener(PeopleListener listener) {
            friendsListener = listener;
        }

        public void requestFriends() {
            if (profile == null) {
                friendsListener.onItemEvent(FACEBOOK, "requestFriends", "Not signed in", null);
            } else {
                friendsListener.onPeopleLoaded(FACEBOOK, new ArrayList<SocialPerson>(profile.friends));
            }
        }

        public void requestCurrentPerson(PersonListener listener) {
            if (profile == null) {
                listener.onItemEvent(FACEBOOK, "requestCurrentPerson", "Not signed in", null);
            } else {
                listener.onPersonLoaded(FACEBOOK, profile.person);
            }
        }
    }
}
