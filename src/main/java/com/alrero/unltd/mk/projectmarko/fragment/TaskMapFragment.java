/*
 * Shows the task given by the global id argument on a Google map. The map is set up in onResume. A
 * task with a fixed place gets a single marker and a close, tilted camera. A task with only a
 * place type gets markers for places of that type within 1000 of the user's location. If no
 * location fix exists yet, that lookup waits in pendingTask until the one-shot location listener
 * gets its first fix. The fragment writes 4 as the active-fragment value while it exists and
 * restores the earlier value when its view is destroyed.
 */
package com.alrero.unltd.mk.projectmarko.fragment;

import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alrero.unltd.mk.projectmarko.R;
import com.alrero.unltd.mk.projectmarko.model.Place;
import com.alrero.unltd.mk.projectmarko.model.Task;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashMap;

import unnamed.AppPreferences;
import unnamed.Logger;
import unnamed.MarkoDatabaseHelper;

public class TaskMapFragment extends SupportMapFragment {

	
	private final LatLng sydneyLocation = new LatLng(-33.873651, 151.2058896);
	private final LatLng newYorkLocation = new LatLng(40.75332, -73.978425);
	private final LatLng skopjeLocation = new LatLng(42.002023, 21.403704);
	
	private LatLng currentLocation;
	private Task pendingTask;
	
	private final String tag = this.getClass().getSimpleName();
	
	private HashMap<String, ArrayList<Marker>> markersByKey = new HashMap<String, ArrayList<Marker>>();
	private HashMap<String, ArrayList<Circle>> circlesByKey = new HashMap<String, ArrayList<Circle>>();
	
	private ArrayList<String> keys = new ArrayList<String>();
	
	private int previousMode;
	
	
	/**
	 * The id is always stored. onResume treats -1 as no task, so passing -1 shows only the user's
	 * location. The extras are stored only when non-null.
	 */
	public static TaskMapFragment newInstance(long taskId, String extras) {
		TaskMapFragment newFragment = new TaskMapFragment();
		Bundle bundle = new Bundle();
		bundle.putLong("com.alrero.unltd.mk.projectmarkoEXTRA_GLOBAL_TASK_ID", taskId);
		if (extras != null) {
			bundle.putString("com.alrero.unltd.mk.projectmarkoEXTRA_PLACES_DATA_EXTRAS", extras);
		}
		newFragment.setArguments(bundle);
		return newFragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The previous value is read before it is overwritten, so onDestroyView can restore it.
		previousMode = AppPreferences.getInstance(getActivity()).getActiveFragment();
		AppPreferences.getInstance(getActivity()).setActiveFragment(4);
	}

	@Override
	public void onResume() {
		super.onResume();
		// No map when the map services are missing or outdated: nothing to set up.
		if (getMap() == null) return;
		getMap().getUiSettings().setCompassEnabled(false);
		getMap().getUiSettings().setZoomControlsEnabled(false);
		getMap().setMyLocationEnabled(true);
		
		// The listener is one-shot. On the first non-null fix it centres the camera flat at zoom
		// 14, runs any deferred place-type lookup, and then removes itself.
		getMap().setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
			@Override
			public void onMyLocationChange(Location location) {
				if (location != null && getMap() != null) {
					currentLocation = new LatLng(location.getLatitude(), location.getLongitude());
					CameraPosition cameraPosition = new CameraPosition.Builder()
					.target(new LatLng(location.getLatitude(), location.getLongitude())).zoom(14).tilt(0).bearing(0).build();
					getMap().animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

					if (pendingTask != null) {
						showPlaces(MarkoDatabaseHelper.getInstance(getActivity()).getPlaceDao().getPlacesNear(pendingTask.getPlaceType().getId(), currentLocation, 1000));
					}
					getMap().setOnMyLocationChangeListener(null);
				}
			}				
		});
		// The location button stays hidden unless a task id argument is present.
		getMap().getUiSettings().setMyLocationButtonEnabled(false);

		if (getArguments() != null) {
			Logger.debug("in getArguments != null");
			if (getArguments().getLong("com.alrero.unltd.mk.projectmarkoEXTRA_GLOBAL_TASK_ID", -1) != -1) {
				Logger.debug("in getArguments != null, in the if");
				getMap().getUiSettings().setMyLocationButtonEnabled(true);
				
				Task task = MarkoDatabaseHelper.getInstance(getActivity()).getTaskDao().getTaskByGlobalId(getArguments().getLong("com.alrero.unltd.mk.projectmarkoEXTRA_GLOBAL_TASK_ID"));
				if (task != null) {
					Logger.debug("the task is != null " + task);
					if (task.getPlace() != null) {
						Logger.debug("adding place on map " + task.getPlace());
						showPlace(task.getPlace());
						// The camera stays on the place: the first location fix does not move it away.
						getMap().setOnMyLocationChangeListener(null);
					} else if (task.getPlaceType() != null) {
						// With no fix yet, the lookup is deferred to the location listener, which
						// needs currentLocation.
						if (currentLocation == null) {
							pendingTask = task;
						} else {
							showPlaces(MarkoDatabaseHelper.getInstance(getActivity()).getPlaceDao().getPlacesNear(task.getPlaceType().getId(), currentLocation, 1000));
						}
					}
				}
			}
		}
	}

	private static final int[] markerColors = new int[] {MarkerColor.RED.rgb, MarkerColor.BLUE.rgb, MarkerColor.GREEN.rgb, MarkerColor.PINK.rgb,
		MarkerColor.GREY.rgb };

	
	/**
	 * Markers are grouped by placeId, so places that share an id add to the same list. getMap() is
	 * not checked here, so callers check it before calling.
	 */
	public void addMarker(String placeId, String name, 
			LatLng location, boolean shouldBeSelected) {
		MarkerOptions markerOptions = new MarkerOptions()
		.icon(BitmapDescriptorFactory.fromResource(R.drawable.map_marker_icon)).position(location).title(name);
		
		ArrayList<Marker> markers = markersByKey.get(placeId);
		if (markers == null) {
			markers = new ArrayList<Marker>();
			markersByKey.put(placeId, markers);
		}
		Marker marker = getMap().addMarker(markerOptions);
		// The map shows one info window at a time, so after showPlaces only the last added
		// marker's window stays open.
		marker.showInfoWindow();
		markers.add(marker);
	}
	
	/**
	 * A closer, tilted view (zoom 17, tilt 70) than the flat zoom 14 used on the first location
	 * fix.
	 */
	public void moveCamera(LatLng location) {
		CameraPosition cameraPosition = new CameraPosition.Builder()
		.target(new LatLng(location.latitude, location.longitude))
		.zoom(17).tilt(70).bearing(355).build();

		if (getMap() != null) {
			getMap().animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
		}
	}
	
	public void showPlace(Place place) {
		if (getMap() != null) {
			// The map is cleared first, so only this place's marker is shown.
			getMap().clear();
			
			addMarker(place.getPlaceId(), place.getName(), place.getLocation(), false);
			moveCamera(place.getLocation());
		}
	}

	public void showPlaces(ArrayList<Place> places) {
		Logger.debug("addPlacesOnMap");
		// The camera centres on the user, not on the places. With no fix it stays where it is,
		// while the markers are still drawn.
		if (currentLocation != null) {
			moveCamera(currentLocation);
		}

		if (getMap() != null) {
			getMap().clear();
			// An empty list leaves the map cleared with no markers.
			for (Place place: places) {
				addMarker(place.getPlaceId(), place.getName(),
						place.getLocation(), false);				
			}
		}
	}
	
	
	public LatLng getCurrentLocation() {
		return currentLocation;
	}
	
	public enum MarkerColor {
		RED(Color.rgb(238, 44, 44)), 
		BLUE(Color.rgb(60, 80, 255)), 
		GREEN(Color.rgb(20, 170, 50)),
		PINK(Color.rgb(255, 80, 255)),
		GREY(Color.rgb(100, 100, 100));
		
		private final int rgb;
		
		private MarkerColor(int rgb) {
			this.rgb = rgb;
		}
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// getActivity() can be null once the fragment is detached, and then the earlier value is
		// not restored.
		if (getActivity() != null) {
			AppPreferences.getInstance(getActivity()).setActiveFragment(previousMode);
		}
	}
}
