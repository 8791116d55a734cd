// Stand-in for Play services' AutocompleteFilter: the type of the filter the autocomplete takes; the app passes none.
package com.google.android.gms.location.places;

public final class AutocompleteFilter {

    private AutocompleteFilter() {
    }
}
