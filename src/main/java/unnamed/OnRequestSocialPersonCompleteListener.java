/*
 * Single-profile callback: success carries the network id and a SocialPerson, and failure goes to
 * the inherited onError.
 */
package unnamed;

import com.github.torvotia.asne.core.persons.SocialPerson;

/**
 * Delivers one loaded person for the given source.
 */
public interface OnRequestSocialPersonCompleteListener extends SocialNetworkListener {
    void onRequestSocialPersonSuccess(int socialNetworkID, SocialPerson socialPerson);
}
