/*
 * Login callback: success carries only the network's id, and failures arrive through the inherited
 * onError.
 */
package unnamed;

/**
 * Adds a successful log-in on top of the failed request.
 */
public interface OnLoginCompleteListener extends SocialNetworkListener {
    void onLoginSuccess(int socialNetworkID);
}
