// Stand-in for Play services' Circle (maps): a circle kept on a map stand-in (GoogleMap) until the map is cleared.
package com.google.android.gms.maps.model;

/**
 * Has no remove(), unlike Play services' Circle; only the map's clear() takes it off.
 */
public final class Circle {

    private final CircleOptions options;
    private final Runnable redraw;
    private boolean visible = true;

    public Circle(CircleOptions options, Runnable redraw) {
        this.options = options;
        this.redraw = redraw;
    }

    public LatLng getCenter() {
        return options.getCenter();
    }

    public double getRadius() {
        return options.getRadius();
    }

    public int getStrokeColor() {
        return options.getStrokeColor();
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        redraw.run();
    }
}
