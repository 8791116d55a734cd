package unnamed;

import static org.junit.Assert.assertEquals;

import com.alrero.unltd.mk.projectmarko.model.Place;
import com.alrero.unltd.mk.projectmarko.model.PlaceGeometry;
import com.alrero.unltd.mk.projectmarko.model.PlaceLocation;
import com.alrero.unltd.mk.projectmarko.model.PlaceType;
import com.alrero.unltd.mk.projectmarko.model.Task;
import com.alrero.unltd.mk.projectmarko.model.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class TaskDaoTest {
    private MarkoDatabaseHelper db;
    private User me, friend;
    private PlaceType atm;
    private Place bank;

    @Before
    public void setUp() {
        db = MarkoDatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
        me = new User("Ana", "Petrova", "+38970111222", "ana@example.com", "token", 7);
        friend = new User("Ivan", "", "+38970333444", "ivan@example.com", 9);
        db.getUserDao().saveUser(me);
        db.getUserDao().saveUser(friend);
        atm = db.getPlaceTypeDao().getPlaceTypeByValue("atm");
        bank = new Place(0, "City Bank", new PlaceGeometry(new PlaceLocation(41.9965, 21.4314)), "Main Square 1",
                "Centre", 0, "place-1", 2, 4.5, Place.TYPE_SPECIFIC, 300);
        db.getPlaceDao().save(bank);
    }

    @Test
    public void savedTaskReadsBackWithPlaceTypePlaceAndUsers() {
        Task task = new Task("withdraw cash", 0, 1, 200);
        task.setPlaceType(atm);
        task.setPlace(bank);
        task.setDateReminder("2031-05-01");
        task.setTimeReminder("09:30:00");
        task.getUsersOnTask().add(me);
        task.getUsersOnTask().add(friend);
        db.getTaskDao().addOrUpdateTask(task);

        ArrayList<Task> open = db.getTaskDao().getTasksByStatus(3);

        assertEquals(1, open.size());
        Task read = open.get(0);
        assertEquals(task.getId(), read.getId());
        assertEquals("withdraw cash", read.getText());
        assertEquals("2031-05-01", read.getDateReminder());
        assertEquals("09:30", read.getTimeReminder("HH:mm"));
        assertEquals(atm, read.getPlaceType());
        assertEquals("cash machine", read.getPlaceType().getDescriptions().get(0).getDescription());
        assertEquals("City Bank", read.getPlace().getName());
        assertEquals(41.9965, read.getPlace().getLatitude(), 1e-9);
        assertEquals("Ana Petrova", read.getUsersOnTask().get(0).getName());
        assertEquals("Ivan", read.getUsersOnTask().get(1).getName());
    }

    @Test
    public void savingAgainUpdatesTheSameRowAndLinks() {
        Task task = new Task("buy bread", 0, 1, 200);
        task.getUsersOnTask().add(me);
        db.getTaskDao().addOrUpdateTask(task);
        task.setText("buy bread and milk");
        db.getTaskDao().addOrUpdateTask(task);
        task.setGlobalId(345);
        db.getTaskDao().addOrUpdateTask(task);

        Task fromServer = new Task("buy bread, milk and eggs", 0, 2, 200);
        fromServer.setGlobalId(345);
        db.getTaskDao().addOrUpdateTask(fromServer);

        ArrayList<Task> all = db.getTaskDao().getAllTasks();
        assertEquals(1, all.size());
        assertEquals("buy bread, milk and eggs", all.get(0).getText());
        assertEquals(2, all.get(0).getStatus());
        assertEquals(1, all.get(0).getUsersOnTask().size());
    }
}
