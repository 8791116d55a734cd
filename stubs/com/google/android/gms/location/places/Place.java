// Stands in for Google Play services' com.google.android.gms.location.places.Place (Play services can't run here):
// a place as the Places SDK hands it out.
package com.google.android.gms.location.places;

import com.google.android.gms.maps.model.LatLng;

/**
 * Only a few of Play services' Place getters are here; phone number, website, place types and
 * viewport are absent.
 */
public interface Place {
    String getId();

    CharSequence getName();

    CharSequence getAddress();

    LatLng getLatLng();

    int getPriceLevel();

    float getRating();
}
