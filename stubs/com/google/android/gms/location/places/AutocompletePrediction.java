// Stand-in for Play services' AutocompletePrediction: one place of the places data that matches the typed text.
package com.google.android.gms.location.places;

import java.util.List;

public interface AutocompletePrediction {

    String getDescription();

    String getPlaceId();

    List<Integer> getPlaceTypes();
}
