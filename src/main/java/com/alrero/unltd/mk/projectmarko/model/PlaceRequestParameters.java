/*
 * Collects Places search query parameters in a map, starting with the key and the location as
 * "lat,lng" (for example "41.99,21.43"). addRadius and addType return this so calls chain, and
 * getParameters hands out the live map.
 */
package com.alrero.unltd.mk.projectmarko.model;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds the query parameters of a Places web search around a location.
 */
public class PlaceRequestParameters {
    private Map<String, String> parameters;

    public PlaceRequestParameters(double lat, double lng) {
        parameters = new HashMap<>();
        parameters.put("key", "YOUR_API_KEY");
        parameters.put("location", lat + "," + lng);
    }

    public PlaceRequestParameters addRadius(int radius) {
        // Putting the same name again replaces the earlier value, so the last addRadius call wins.
        parameters.put("radius", "" + radius);
        return this;
    }

    public PlaceRequestParameters addType(String type) {
        parameters.put("type", type);
        return this;
    }

    public Map<String, String> getParameters() {
        return parameters;
    }
}
