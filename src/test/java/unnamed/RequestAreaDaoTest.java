package unnamed;

import static org.junit.Assert.assertEquals;

import com.alrero.unltd.mk.projectmarko.model.PlaceType;
import com.alrero.unltd.mk.projectmarko.model.RequestArea;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RequestAreaDaoTest {

    @Test
    public void areasReadBackWithTheirPlaceType() {
        MarkoDatabaseHelper db = MarkoDatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
        PlaceType pharmacy = db.getPlaceTypeDao().getPlaceTypeByValue("pharmacy");
        LatLng center = new LatLng(42.0, 21.4);
        db.getRequestAreaDao().save(new RequestArea(center, 2000, "2026-01-01 10:00:00", pharmacy));

        RequestArea within = db.getRequestAreaDao().getRequestAreasWithin(pharmacy.getId(), new LatLng(42.01, 21.4)).get(0);
        RequestArea byType = db.getRequestAreaDao().getRequestAreasByType(pharmacy).get(0);

        assertEquals(pharmacy, within.getPlaceType());
        assertEquals("pharmacy", byType.getPlaceType().getTaskIconResource());
        assertEquals("RequestArea-" + within.getId(), within.toGeofence().getRequestId());
    }
}
