// Stand-in for Play services' Circle (maps): a circle kept on a map stand-in (GoogleMap) until removed or cleared.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Circle {

    private final CircleOptions options;
    private final List<Circle> shownOn;
    private final Runnable redraw;
    private boolean visible = true;

    public Circle(CircleOptions options, List<Circle> shownOn, Runnable redraw) {
        this.options = options;
        this.shownOn = shownOn;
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

    public void remove() {
        shownOn.remove(this);
        redraw.run();
    }

    @Override
    public String toString() {
        return "Circle{" + getCenter() + " r=" + getRadius() + "m" + (visible ? "" : ", hidden") + "}";
    }
}
