// Stand-in for Play services' AutocompleteFilter: the place types (numbers as in placesstub.PlacesData.TYPES) the
// autocomplete predictions are kept to; none means all.
package com.google.android.gms.location.places;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class AutocompleteFilter {

    private final List<Integer> placeTypes;

    private AutocompleteFilter(Collection<Integer> placeTypes) {
        this.placeTypes = placeTypes == null ? new ArrayList<Integer>() : new ArrayList<>(placeTypes);
    }

    public static AutocompleteFilter create(Collection<Integer> placeTypes) {
        return new AutocompleteFilter(placeTypes);
    }

    public List<Integer> getPlaceTypes() {
        return placeTypes;
    }
}
