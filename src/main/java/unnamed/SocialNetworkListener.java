/*
 * Shared failure callback of the social listeners; each sub-interface adds its own success method
 * on top.
 */
package unnamed;

/**
 * Base of the social network listeners: a request that failed, with the request's id and untyped data.
 */
public interface SocialNetworkListener {
    void onError(int socialNetworkID, String requestID, String errorMessage, Object data);
}
