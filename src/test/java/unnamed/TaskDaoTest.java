package unnamed;

import static org.junit.Assert.assertEquals;

import com.alrero.unltd.mk.projectmarko.model.Task;
import com.alrero.unltd.mk.projectmarko.model.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class TaskDaoTest {

    @Test
    public void savingAgainUpdatesTheSameRowAndLinks() {
        MarkoDatabaseHelper db = MarkoDatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
        User me = new User("Ana", "Petrova", "+38970111222", "ana@example.com", "token", 7);
        db.getUserDao().saveUser(me);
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
