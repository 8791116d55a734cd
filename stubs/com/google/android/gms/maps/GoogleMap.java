// Stand-in for Play services' GoogleMap: keeps the markers and circles added (until removed or cleared) and the
// camera position; its plain view draws the circles and the visible markers (with the
// title of the one showing its info window) around the camera's target. With my-location on, the locations of this
// machine's platform LocationManager (the last known one first) go to the my-location listener on the main thread.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.location.PlatformLocations;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    private final Context context;
    private final List<Marker> markers = new ArrayList<>();
    private final List<Circle> circles = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private final LocationListener myLocationWatcher = this::onMyLocation;
    private final Runnable redraw = this::redraw;
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2, 0, 0);
    private OnMyLocationChangeListener myLocationListener;
    private boolean myLocationEnabled;
    private View view;

    GoogleMap(Context context) {
        this.context = context.getApplicationContext();
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers, redraw);
        markers.add(marker);
        redraw();
        return marker;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(options, redraw);
        circles.add(circle);
        redraw();
        return circle;
    }

    public void clear() {
        markers.clear();
        circles.clear();
        redraw();
    }

    public void moveCamera(CameraUpdate update) {
        camera = update.apply(camera, view == null ? 0 : view.getWidth(), view == null ? 0 : view.getHeight());
        redraw();
    }

    /**
     * Jumps at once with no animation, unlike Play services, which moves the camera smoothly.
     */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /**
     * Only feeds the my-location listener. No my-location dot or button is drawn, unlike Play
     * services.
     */
    public void setMyLocationEnabled(boolean enabled) {
        if (enabled == myLocationEnabled) return;
        myLocationEnabled = enabled;
        if (enabled) {
            PlatformLocations.request(context, 0, myLocationWatcher, Looper.getMainLooper());
            final Location last = PlatformLocations.last(context);
            if (last != null) new Handler(Looper.getMainLooper()).post(() -> onMyLocation(last));
        } else {
            PlatformLocations.remove(context, myLocationWatcher);
        }
    }

    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        myLocationListener = listener;
    }

    private void onMyLocation(Location location) {
        if (myLocationEnabled && myLocationListener != null) myLocationListener.onMyLocationChange(location);
    }

    private void redraw() {
        if (view != null) view.postInvalidate();
    }

    View newView(Context viewContext) {
        view = new PlainMapView(viewContext);
        return view;
    }

    void releaseView() {
        setMyLocationEnabled(false);
        view = null;
    }

    static double mercatorY(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    private final class PlainMapView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        PlainMapView(Context context) {
            super(context);
            setBackgroundColor(0xffe8e4d8);
            setContentDescription("map");
        }

        /**
         * Tilt and bearing are ignored: the view is always drawn flat and north up, while Play
         * services tilts and turns the map.
         */
        private float[] toScreen(LatLng point) {
            double world = 256 * Math.pow(2, camera.zoom);
            double dx = (point.longitude - camera.target.longitude) / 360 * world;
            double dy = (mercatorY(point.latitude) - mercatorY(camera.target.latitude)) * world;
            return new float[] {(float) (getWidth() / 2.0 + dx), (float) (getHeight() / 2.0 + dy)};
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (camera.target == null) return;
            double metresPerPixel = 156543.03392 * Math.cos(Math.toRadians(camera.target.latitude))
                    / Math.pow(2, camera.zoom);
            paint.setStyle(Paint.Style.STROKE);
            for (Circle circle : circles) {
                if (!circle.isVisible()) continue;
                float[] at = toScreen(circle.getCenter());
                paint.setColor(circle.getStrokeColor());
                // Every circle is drawn 3 pixels wide whatever its options' stroke width, unlike
                // Play services, which uses that width.
                paint.setStrokeWidth(3);
                canvas.drawCircle(at[0], at[1], (float) (circle.getRadius() / metresPerPixel), paint);
            }
            paint.setStyle(Paint.Style.FILL);
            paint.setTextSize(24);
            for (Marker marker : markers) {
                if (!marker.isVisible() || marker.getPosition() == null) continue;
                float[] at = toScreen(marker.getPosition());
                Drawable icon = marker.getIcon().getResourceId() != 0
                        ? getContext().getDrawable(marker.getIcon().getResourceId()) : null;
                if (icon != null) {
                    icon.setBounds((int) at[0] - 16, (int) at[1] - 32, (int) at[0] + 16, (int) at[1]);
                    icon.draw(canvas);
                } else {
                    paint.setColor(Color.HSVToColor(new float[] {marker.getIcon().getHue(), 1f, 0.9f}));
                    canvas.drawCircle(at[0], at[1] - 12, 12, paint);
                }
                // Only the title is drawn, as plain text above the marker, with none of the info
                // window bubble Play services shows.
                if (marker.isInfoWindowShown() && marker.getTitle() != null) {
                    paint.setColor(Color.BLACK);
                    String title = marker.getTitle();
                    canvas.drawText(title, at[0] - paint.measureText(title) / 2, at[1] - 40, paint);
                }
            }
        }
    }
}
