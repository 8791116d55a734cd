package unnamed;

import static org.junit.Assert.assertEquals;

import com.alrero.unltd.mk.projectmarko.model.Place;
import com.alrero.unltd.mk.projectmarko.model.PlaceGeometry;
import com.alrero.unltd.mk.projectmarko.model.PlaceLocation;
import com.alrero.unltd.mk.projectmarko.model.PlaceType;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class PlaceDaoTest {

    @Test
    public void placesNearAreThoseOfTheTypeWithinTheRadius() {
        MarkoDatabaseHelper db = MarkoDatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
        PlaceType atm = db.getPlaceTypeDao().getPlaceTypeByValue("atm");
        PlaceType bank = db.getPlaceTypeDao().getPlaceTypeByValue("bank");
        // 0.0045 degrees of latitude is about 500 m, 0.045 about 5 km
        save(db, "near atm", 42.0045, atm);
        save(db, "far atm", 42.045, atm);
        save(db, "near bank", 42.001, bank);

        ArrayList<Place> near = db.getPlaceDao().getPlacesNear(atm.getId(), new LatLng(42.0, 21.4), 1000);

        assertEquals(1, near.size());
        assertEquals("near atm", near.get(0).getName());
        assertEquals(atm, near.get(0).getPlaceTypes().get(0));
    }

    private void save(MarkoDatabaseHelper db, String name, double latitude, PlaceType type) {
        Place place = new Place(0, name, new PlaceGeometry(new PlaceLocation(latitude, 21.4)), null, null, 0,
                "id-" + name, 0, 0, Place.TYPE_CATEGORY, 100);
        place.getPlaceTypes().add(type);
        db.getPlaceDao().save(place);
    }
}
