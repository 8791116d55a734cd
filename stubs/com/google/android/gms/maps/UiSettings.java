// Stand-in for Play services' UiSettings (maps): the plain map view of this tree draws no controls, so there is
// nothing to turn on or off.
package com.google.android.gms.maps;

/**
 * Every setter is empty, unlike Play services, whose controls really toggle.
 */
public final class UiSettings {

    public void setCompassEnabled(boolean enabled) {
    }

    public void setZoomControlsEnabled(boolean enabled) {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
    }

    public void setMapToolbarEnabled(boolean enabled) {
    }
}
