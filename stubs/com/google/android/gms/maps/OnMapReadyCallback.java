// Stand-in for Play services' OnMapReadyCallback (maps): told the map stand-in once its fragment has its view.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
