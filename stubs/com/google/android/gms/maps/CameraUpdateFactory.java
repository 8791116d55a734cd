// Stand-in for Play services' CameraUpdateFactory (maps): camera moves to a position, to a point at a zoom, or to
// the zoom (web-mercator tiles of 256 pixels) that fits bounds in the map's view less the padding.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(final CameraPosition position) {
        return new CameraUpdate((current, width, height) -> position);
    }

    public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
        return new CameraUpdate((current, width, height) ->
                new CameraPosition(latLng, zoom, current.tilt, current.bearing));
    }

    /**
     * Keeps the current tilt and bearing, where Play services sets both to 0. Before the view is
     * laid out (width 0), it still yields a zoom; Play services throws an IllegalStateException
     * instead.
     */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate((current, width, height) -> {
            double spanX = (bounds.northeast.longitude - bounds.southwest.longitude) / 360;
            double spanY = GoogleMap.mercatorY(bounds.southwest.latitude)
                    - GoogleMap.mercatorY(bounds.northeast.latitude);
            double room = Math.min(Math.max(width - 2 * padding, 1) / Math.max(spanX, 1e-9),
                    Math.max(height - 2 * padding, 1) / Math.max(spanY, 1e-9));
            float zoom = (float) Math.max(2, Math.min(21, Math.log(room / 256) / Math.log(2)));
            return new CameraPosition(bounds.getCenter(), zoom, current.tilt, current.bearing);
        });
    }
}
