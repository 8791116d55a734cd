// Stand-in for Play services' BitmapDescriptor (maps): a marker's look, a default pin of a hue or a drawable.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    private final float hue;
    private final int resourceId;

    BitmapDescriptor(float hue, int resourceId) {
        this.hue = hue;
        this.resourceId = resourceId;
    }

    /** The default pin's hue (0-360), or NaN for a drawable. */
    public float getHue() {
        return hue;
    }

    /** The drawable's resource id, or 0 for a default pin. */
    public int getResourceId() {
        return resourceId;
    }
}
