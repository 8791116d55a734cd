/*
 * Shows a Google map that a bound location service draws on: onResume finds the map, starts
 * MainService and binds to it, and on connection hands this activity to the service through
 * setMapActivity. Each public drawing method posts its work with runOnUiThread, so callers may be
 * on any thread while the map, the per-category lists and the checkbox row are only touched on the
 * UI thread. Markers and circles are filed under a category name, and one checkbox per category
 * shows or hides everything filed under it. Two text views report the detected activity type and
 * the timeout maps passed in.
 */
package com.alrero.unltd.mk.projectmarko.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alrero.unltd.mk.projectmarko.R;
import com.alrero.unltd.mk.projectmarko.location.MainService;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Test map
 */
public class MapTestActivity extends Activity {

    /**
     * Checkbox text colours, picked as markerColors[colorIndex % 5]; marker hues come separately
     * from addMarker's color argument.
     */
    private static final int[] markerColors = new int[]{MarkerColor.RED.color, MarkerColor.BLUE.color, MarkerColor.GREEN.color,
            MarkerColor.PINK.color, MarkerColor.GREY.color};
    private final LatLng sydneyLatLng = new LatLng(-33.873651, 151.2058896);
    private final LatLng newYorkLatLng = new LatLng(40.75332, -73.978425);
    private final LatLng skopjeLatLng = new LatLng(42.002023, 21.403704);
    private final String simpleName = getClass().getSimpleName();
    private GoogleMap map;
    private Marker currentLocationMarker;
    /**
     * Keyed by category name; addMarker and addCircle create a list on first use, and the checkbox
     * listeners read them at click time.
     */
    private HashMap<String, ArrayList<Marker>> markersByCategory;
    private HashMap<String, ArrayList<Circle>> circlesByCategory;
    private LinearLayout checkboxContainer;
    private TextView activityTextView;
    private TextView timeoutsTextView;
    private ArrayList<String> categoryNames = new ArrayList<>();
    /**
     * Incremented before each new category is coloured, so index 0 (RED) is skipped on the first
     * pass: the first category is BLUE, the second GREEN, the fifth RED, the sixth BLUE again.
     */
    private int colorIndex = 0;
    /**
     * Replaced by the bound instance in onServiceConnected and set to null on disconnect.
     */
    private MainService locationService = new MainService();
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder must be a MainService.LocalBinder, or this cast throws
            // ClassCastException.
            locationService = ((MainService.LocalBinder) service).getService();
            locationService.setMapActivity(MapTestActivity.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            locationService = null;
        }
    };

    /**
     * Both maps exist from construction, before any lifecycle callback, so the add methods can
     * always look up a category.
     */
    public MapTestActivity() {
        markersByCategory = new HashMap<>();
        circlesByCategory = new HashMap<>();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map_test);
        checkboxContainer = (LinearLayout) findViewById(R.id.checkboxes);
        activityTextView = (TextView) findViewById(R.id.currentActivityTextView);
        timeoutsTextView = (TextView) findViewById(R.id.currentTimeoutsTextView);
    }

    /**
     * Getting the map
     *
     * @return instance of GoogleMap
     */
    protected GoogleMap getMap() {
        ensureMap();
        return map;
    }

    @Override
    protected void onResume() {
        super.onResume();
        ensureMap();
        // The service is started first, then bound with BIND_AUTO_CREATE; the binding is released
        // in onDestroy.
        MainService.startFromActivity(this);
        bindService(new Intent(this, MainService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Looked up lazily, so getMap works even when a service callback comes before onResume has
     * run.
     */
    private void ensureMap() {
        // The map is cached once found. The fragment comes from the layout set in onCreate, so
        // this needs onCreate to have run. If getMap returns null, the field stays null and the
        // next call tries again.
        if (this.map == null) {
            MapFragment mapFrag = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
            map = mapFrag.getMap();
        }
    }

    /**
     * Adds one checked checkbox per distinct category name; a repeated name is ignored through
     * categoryNames.contains, so it neither gets a second box nor advances the colour.
     */
    public void addCategoryCheckbox(final String category) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!categoryNames.contains(category)) {
                    categoryNames.add(category);
                    colorIndex++;
                    // The container becomes visible when the first category arrives and is never
                    // hidden again here.
                    checkboxContainer.setVisibility(View.VISIBLE);
                    CheckBox checkbox = new CheckBox(MapTestActivity.this);
                    checkbox.setText(category);
                    checkbox.setTextColor(markerColors[colorIndex % markerColors.length]);
                    checkbox.setChecked(true);
                    checkbox.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            CheckBox checkbox = (CheckBox) view;
                            // Looked up at click time, so markers added after the checkbox was
                            // created are toggled too. A category with no markers yet gives null
                            // and is skipped.
                            ArrayList<Marker> markers = markersByCategory.get(category);
                            if (markers != null) {
                                for (Marker marker : markers) {
                                    marker.setVisible(checkbox.isChecked());
                                }
                            }

                            ArrayList<Circle> circles = circlesByCategory.get(category);
                            if (circles != null) {
                                for (Circle circle : circles) {
                                    circle.setVisible(checkbox.isChecked());
                                }
                            }
                        }
                    });
                    checkboxContainer.addView(checkbox);
                }
            }
        });
    }

    /**
     * color is the hue given to defaultMarker, in degrees from 0 to 360. The category list is
     * created on first use, so categories need no checkbox beforehand.
     */
    public void addMarker(final String category, final float color,
                           final String title, final LatLng latLng, final boolean showInfo) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final MarkerOptions markerOptions = new MarkerOptions()
                        .icon(BitmapDescriptorFactory.defaultMarker(color)).position(latLng).title(title);

                ArrayList<Marker> markers = markersByCategory.get(category);
                if (markers == null) {
                    markers = new ArrayList<>();
                    markersByCategory.put(category, markers);
                }
                // The new marker is visible even if its category checkbox is unchecked; it only
                // hides on the next click of that box.
                Marker marker = getMap().addMarker(markerOptions);
                if (showInfo) marker.showInfoWindow();
                markers.add(marker);
            }
        });
    }

    /**
     * radius is in metres and color only sets the outline with a 4 px stroke. Like markers, a new
     * circle is visible whatever its checkbox state.
     */
    public void addCircle(final String category, final LatLng latLng, final int radius, final int color) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CircleOptions circleOptions = new CircleOptions()
                        .center(latLng)
                        .radius(radius)
                        .strokeColor(color)
                        .strokeWidth(4f);
                ArrayList<Circle> circles = circlesByCategory.get(category);
                if (circles == null) {
                    circles = new ArrayList<>();
                    circlesByCategory.put(category, circles);
                }
                circles.add(getMap().addCircle(circleOptions));
            }
        });
    }

    /**
     * Keeps a single current-location marker with hue 240 (blue) and zooms the camera to level 15
     * on it. This marker is kept outside the category lists, so no checkbox affects it.
     */
    public void showLocation(final Location location) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The previous marker is removed first, so repeated fixes do not pile up markers.
                if (currentLocationMarker != null) {
                    currentLocationMarker.remove();
                }
                double latitude = location.getLatitude();
                double longitude = location.getLongitude();
                LatLng latLng = new LatLng(latitude, longitude);
                currentLocationMarker = getMap().addMarker(new MarkerOptions()
                        .position(latLng)
                        .title("Current location")
                        .icon(BitmapDescriptorFactory.defaultMarker(240f)));
                CameraPosition cameraPosition = new CameraPosition.Builder()
                        .target(new LatLng(location.getLatitude(), location.getLongitude())).zoom(15f).build();
                getMap().animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            }
        });
    }

    /**
     * GoogleMap.clear removes every marker and circle, the current-location one included, but the
     * category lists, checkboxes and currentLocationMarker field keep their entries.
     */
    public void clearMap() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getMap().clear();
            }
        });
    }

    /**
     * Only five DetectedActivity types get a name. Any other value, such as STILL or TILTING,
     * falls to the default text.
     */
    public void showActivityType(final int type) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String text = "Current activity is: ";
                switch (type) {
                    case DetectedActivity.IN_VEHICLE:
                        text += " in vehicle";
                        break;
                    case DetectedActivity.ON_BICYCLE:
                        text += " on bicycle";
                        break;
                    case DetectedActivity.ON_FOOT:
                        text += " on foot";
                        break;
                    case DetectedActivity.WALKING:
                        text += " walking";
                        break;
                    case DetectedActivity.RUNNING:
                        text += " running";
                        break;
                    default:
                        text += " unknown activity";
                }
                activityTextView.setText(text);
            }
        });
    }

    /**
     * A null map leaves out its part. With both maps null the view is set to an empty string; with
     * only catTimeouts null, the text starts with ", Places Timeouts:".
     */
    public void showTimeouts(final HashMap<String, String> catTimeouts, final HashMap<String, String> placeTimeouts) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String text = "";
                if (catTimeouts != null) text = "Categories Timeouts: " + catTimeouts.toString();
                if (placeTimeouts != null) text += ", Places Timeouts: " + placeTimeouts.toString();
                timeoutsTextView.setText(text);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the binding made in onResume, so the service no longer holds this connection.
        unbindService(serviceConnection);
    }

    /**
     * RGB colours for the checkbox labels, read only through markerColors.
     */
    public enum MarkerColor {
        RED((Color.rgb(238, 44, 44))),
        BLUE((Color.rgb(60, 80, 255))),
        GREEN((Color.rgb(20, 170, 50))),
        PINK((Color.rgb(255, 80, 255))),
        GREY((Color.rgb(100, 100, 100)));

        private final int color;

        MarkerColor(int color) {
            this.color = color;
        }
    }
}
