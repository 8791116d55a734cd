// Stand-in for Play services' Places geo data API (autocomplete and places by id): predictions for the typed text
// from the places data file (placesstub.PlacesData), and the place of a predicted id from the same file, with its
// price level and rating where the file has them (-1 otherwise). A place matches when each word typed begins a word
// of its name or vicinity; places inside the bounds come first, nearest their centre first; at most five, described
// as "name, vicinity". Without the data file the status is a network error (7), as when Play services can't reach
// its server.
package com.google.android.gms.location.places;

import android.location.Location;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import placesstub.PlacesData;

public class GeoDataApi {

    private static final int MAX_PREDICTIONS = 5;

    /**
     * Unlike Play services, which sends the query to Google's server, this answers at once from
     * the local places data; the client is not used and the filter is ignored, so no place types
     * are ever filtered out.
     */
    public PendingResult<AutocompletePredictionBuffer> getAutocompletePredictions(GoogleApiClient client, String query,
                                                                                   LatLngBounds bounds,
                                                                                   AutocompleteFilter filter) {
        List<PlacesData.Entry> places = PlacesData.load();
        if (places == null) {
            return new PendingResult<>(new AutocompletePredictionBuffer(new Status(7, "no places data"),
                    Collections.<AutocompletePrediction>emptyList()));
        }
        List<String> typed = words(query);
        List<PlacesData.Entry> matches = new ArrayList<>();
        for (PlacesData.Entry place : places) {
            if (!typed.isEmpty() && matches(typed, words(place.name + " " + place.vicinity))) {
                matches.add(place);
            }
        }
        if (bounds != null) {
            final LatLng centre = bounds.getCenter();
            final LatLngBounds box = bounds;
            matches.sort((a, b) -> {
                boolean aIn = box.contains(new LatLng(a.lat, a.lng)), bIn = box.contains(new LatLng(b.lat, b.lng));
                if (aIn != bIn) return aIn ? -1 : 1;
                return Float.compare(distance(centre, a), distance(centre, b));
            });
        }
        List<AutocompletePrediction> predictions = new ArrayList<>();
        for (final PlacesData.Entry place : matches.subList(0, Math.min(MAX_PREDICTIONS, matches.size()))) {
            predictions.add(new AutocompletePrediction() {
                @Override
                public String getDescription() {
                    return place.vicinity.isEmpty() ? place.name : place.name + ", " + place.vicinity;
                }

                @Override
                public String getPlaceId() {
                    return place.placeId;
                }

                @Override
                public List<Integer> getPlaceTypes() {
                    return typeNumbers(place);
                }
            });
        }
        return new PendingResult<>(new AutocompletePredictionBuffer(new Status(0), predictions));
    }

    public PendingResult<PlaceBuffer> getPlaceById(GoogleApiClient client, String... placeIds) {
        List<PlacesData.Entry> places = PlacesData.load();
        if (places == null) {
            return new PendingResult<>(new PlaceBuffer(new Status(7, "no places data"), Collections.<Place>emptyList()));
        }
        List<String> ids = Arrays.asList(placeIds);
        List<Place> found = new ArrayList<>();
        for (final PlacesData.Entry place : places) {
            if (!ids.contains(place.placeId)) continue;
            found.add(new Place() {
                public String getId() {
                    return place.placeId;
                }

                public CharSequence getName() {
                    return place.name;
                }

                public CharSequence getAddress() {
                    return place.vicinity;
                }

                public LatLng getLatLng() {
                    return new LatLng(place.lat, place.lng);
                }

                public int getPriceLevel() {
                    return place.priceLevel;
                }

                public float getRating() {
                    return place.rating;
                }
            });
        }
        return new PendingResult<>(new PlaceBuffer(new Status(0), found));
    }

    private static List<String> words(String text) {
        List<String> words = new ArrayList<>(Arrays.asList(text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")));
        words.remove("");
        return words;
    }

    private static boolean matches(List<String> typed, List<String> words) {
        for (String t : typed) {
            boolean found = false;
            for (String w : words) {
                if (w.startsWith(t)) {
                    found = true;
                    break;
                }
            }
            if (!found) return false;
        }
        return true;
    }

    private static List<Integer> typeNumbers(PlacesData.Entry place) {
        List<Integer> numbers = new ArrayList<>();
        for (String type : place.types) {
            if (PlacesData.TYPES.contains(type)) numbers.add(PlacesData.TYPES.indexOf(type));
        }
        return numbers;
    }

    private static float distance(LatLng from, PlacesData.Entry place) {
        float[] result = new float[1];
        Location.distanceBetween(from.latitude, from.longitude, place.lat, place.lng, result);
        return result[0];
    }
}
