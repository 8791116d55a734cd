// Stand-in for Play services' Marker (maps): a marker kept on a map stand-in (GoogleMap) until removed or cleared;
// one marker of a map at a time shows its info window (its title).
package com.google.android.gms.maps.model;

import java.util.List;

/**
 * Unlike Play services' Marker, there are no setters for position, title or icon and no
 * hideInfoWindow().
 */
public final class Marker {

    private final MarkerOptions options;
    private final List<Marker> shownOn;
    private final Runnable redraw;
    private boolean visible = true;
    private boolean infoWindowShown;

    public Marker(MarkerOptions options, List<Marker> shownOn, Runnable redraw) {
        this.options = options;
        this.shownOn = shownOn;
        this.redraw = redraw;
    }

    public LatLng getPosition() {
        return options.getPosition();
    }

    public String getTitle() {
        return options.getTitle();
    }

    public BitmapDescriptor getIcon() {
        return options.getIcon();
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        redraw.run();
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }

    public void showInfoWindow() {
        for (Marker other : shownOn) other.infoWindowShown = false;
        infoWindowShown = true;
        redraw.run();
    }

    public void remove() {
        shownOn.remove(this);
        redraw.run();
    }
}
