/*
 * Receives the parsed places response once a PlacesFetchTask has finished.
 */
package unnamed;

import com.alrero.unltd.mk.projectmarko.model.GetPlacesResponse;

public interface PlacesCallback {
    public void onPlacesReceived(GetPlacesResponse result);
}
