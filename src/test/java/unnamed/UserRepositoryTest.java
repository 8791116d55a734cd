package unnamed;

import static org.junit.Assert.assertEquals;

import com.alrero.unltd.mk.projectmarko.model.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UserRepositoryTest {

    @Test
    public void currentUserIsTheFirstSavedUser() {
        UserRepository users = MarkoDatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getUserDao();
        assertEquals(-1, users.getCurrentUser().getGlobalId());

        User me = new User("Ana", "Petrova", "+38970111222", "ana@example.com", "token-7", 7);
        me.setFbID("fb-7");
        users.saveUser(me);
        users.saveUser(new User("Ivan", "", "+38970333444", "ivan@example.com", 9));

        User current = users.getCurrentUser();
        assertEquals(7, current.getGlobalId());
        assertEquals("Ana Petrova", current.getName());
        assertEquals("+38970111222", current.getPhoneNumber());
        assertEquals("fb-7", current.getFbID());
        assertEquals("token-7", users.getApiToken());
    }
}
