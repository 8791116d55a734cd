/*
 * Receives a POST task's outcome: the parsed JSON map, or the status, message and any parsed map.
 */
package unnamed;

import java.util.Map;

public interface HttpCallback {
    public void onSuccess(Map<String, Object> result);
    public void onError(int status, String error, Map<String, Object> result);
}
