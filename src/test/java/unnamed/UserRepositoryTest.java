/*
 * Checks UserRepository as returned by MarkoDatabaseHelper. The current user is the first one
 * saved, with global id -1 while none is; later saved users do not replace it, and the API token
 * comes from that user. The second test saves a place and a user with that place as home through
 * the helper's DAOs, then reads them through new UserRepository instances on the same helper.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.alrero.unltd.mk.projectmarko.model.Place;
import com.alrero.unltd.mk.projectmarko.model.PlaceGeometry;
import com.alrero.unltd.mk.projectmarko.model.PlaceLocation;
import com.alrero.unltd.mk.projectmarko.model.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UserRepositoryTest {

    @Test
    public void currentUserIsTheFirstSavedUser() {
        // With no saved user the current user still exists, with global id -1.
        UserRepository users = MarkoDatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getUserDao();
        assertEquals(-1, users.getCurrentUser().getGlobalId());

        User me = new User("Ana", "Petrova", "+38970111222", "ana@example.com", "token-7", 7);
        me.setFbID("fb-7");
        users.saveUser(me);
        // A second saved user does not replace the first as current user.
        users.saveUser(new User("Ivan", "", "+38970333444", "ivan@example.com", 9));

        User current = users.getCurrentUser();
        assertEquals(7, current.getGlobalId());
        assertEquals("Ana Petrova", current.getName());
        assertEquals("+38970111222", current.getPhoneNumber());
        assertEquals("fb-7", current.getFbID());
        assertEquals("token-7", users.getApiToken());
    }

    @Test
    public void homeAndWorkAreReadByARepositoryThatHasNotOpenedTheDatabaseYet() {
        MarkoDatabaseHelper helper = MarkoDatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
        Place home = new Place(0, "Home", new PlaceGeometry(new PlaceLocation(41.99, 21.43)), "Street 1", "", 0, "home-1", 0, 0, 0, 100);
        // The place is saved first so the user's home refers to a stored place.
        helper.getPlaceDao().save(home);
        User me = new User("Ana", "Petrova", "+38970111222", "ana@example.com", "token-7", 7);
        me.setHome(home);
        helper.getUserDao().saveUser(me);

        // Each assertion uses a fresh repository on the same helper; home is found by the user's
        // local id and work, never set, reads as null.
        assertEquals("Home", new UserRepository(helper).getHomePlace(me.getId()).getName());
        assertNull(new UserRepository(helper).getWorkPlace(me.getId()));
    }
}
