package unnamed;

/**
 * ASNE's listener of a social network log-in: told when it succeeds, or through onError when it fails.
 */
public interface OnLoginCompleteListener extends SocialNetworkListener {
    void onLoginSuccess(int socialNetworkID);
}
