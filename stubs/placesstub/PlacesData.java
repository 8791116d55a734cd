// Helper of the places stand-ins (not part of any served library): reads the places data file, a JSON array of
// {place_id, name, vicinity, types[], lat, lng, and where known price_level, rating (-1 when not)}, by default
// stubs/places/places.json under the working directory (the system property marko.places.file names another). A
// missing file reads as null.
package placesstub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class PlacesData {

    /** The place types the data uses; a type's number (as the Places SDK's place types are numbers) is its index. */
    public static final List<String> TYPES = Arrays.asList("atm", "bank", "grocery_or_supermarket", "pharmacy",
            "gas_station", "post_office", "bakery", "hardware_store", "cafe", "restaurant", "park", "library");

    public static final class Entry {
        public final String placeId;
        public final String name;
        public final String vicinity;
        public final List<String> types;
        public final double lat;
        public final double lng;
        public final int priceLevel;
        public final float rating;

        Entry(JSONObject o) throws JSONException {
            placeId = o.getString("place_id");
            name = o.getString("name");
            vicinity = o.optString("vicinity", "");
            types = new ArrayList<>();
            JSONArray t = o.optJSONArray("types");
            for (int i = 0; t != null && i < t.length(); i++) types.add(t.getString(i));
            lat = o.getDouble("lat");
            lng = o.getDouble("lng");
            priceLevel = o.optInt("price_level", -1);
            rating = (float) o.optDouble("rating", -1);
        }
    }

    private PlacesData() {
    }

    public static List<Entry> load() {
        File file = new File(System.getProperty("marko.places.file", "stubs/places/places.json"));
        if (!file.isFile()) return null;
        try {
            JSONArray array = new JSONArray(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            List<Entry> entries = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) entries.add(new Entry(array.getJSONObject(i)));
            return entries;
        } catch (Exception e) {
            throw new IllegalStateException("Unreadable places data " + file, e);
        }
    }
}
