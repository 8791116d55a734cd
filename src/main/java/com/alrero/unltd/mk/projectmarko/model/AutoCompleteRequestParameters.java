/*
 * Collects autocomplete query parameters in a string map. The constructor stores the key and the
 * input term, and each add or set call stores one more entry and returns this, so calls can be
 * chained.
 */
package com.alrero.unltd.mk.projectmarko.model;

import java.util.HashMap;
import java.util.Map;

public class AutoCompleteRequestParameters {

    private Map<String, String> parameters;

    public AutoCompleteRequestParameters(String term) {
        parameters = new HashMap<>();
        parameters.put("key", "YOUR_API_KEY");
        parameters.put("input", term);
    }

    public AutoCompleteRequestParameters addRadius(int radius) {
        parameters.put("radius", radius + "");
        return this;
    }

    public AutoCompleteRequestParameters addLocation(double latitude, double longitude) {
        // Stored as one value, latitude then longitude, e.g. 41.5 and 21.25 give "41.5,21.25".
        parameters.put("location", latitude + "," + longitude);
        return this;
    }

    public AutoCompleteRequestParameters setJustEstablisments() {
        parameters.put("types", "establishment");
        return this;
    }

    /**
     * Returns the map itself, so entries added by later chained calls still appear in it.
     */
    public Map<String, String> getParameters() {
        return parameters;
    }

}
