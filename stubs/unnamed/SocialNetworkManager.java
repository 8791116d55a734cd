// Stands in for the ASNE library's social network manager, a headless fragment (asne-core, which no registry here
// serves): it keeps the Facebook network added to it, under the network's id.
package unnamed;

import android.support.v4.app.Fragment;

public class SocialNetworkManager extends Fragment {
    private FacebookSocialNetwork facebook;

    public void addSocialNetwork(FacebookSocialNetwork socialNetwork) {
        facebook = socialNetwork;
    }

    public FacebookSocialNetwork getSocialNetwork(int id) {
        return id == FacebookSocialNetwork.ID ? facebook : null;
    }
}
