package unnamed;

/**
 * ASNE's base of every social network request listener: told when a request fails.
 */
public interface SocialNetworkListener {
    void onError(int socialNetworkID, String requestID, String errorMessage, Object data);
}
