/*
 * Friend-list callback with two success forms, full SocialPerson objects or an array of id
 * strings, each tagged with the network id. Failures go to onError.
 */
package unnamed;

import com.github.torvotia.asne.core.persons.SocialPerson;

import java.util.ArrayList;

/**
 * Delivers either full person objects or only their ids, per source.
 */
public interface OnRequestGetFriendsCompleteListener extends SocialNetworkListener {
    void OnGetFriendsComplete(int socialNetworkID, ArrayList<SocialPerson> socialFriends);

    void OnGetFriendsIdComplete(int socialNetworkID, String[] friendsID);
}
