/*
 * Checks TaskDao against a Robolectric SQLite database. Saving the same task repeatedly updates
 * one row, and a server copy with the same global id replaces it. Recurrence changes schedule or
 * cancel an alarm, and a database older than version 7 is recreated empty.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.alrero.unltd.mk.projectmarko.model.Task;
import com.alrero.unltd.mk.projectmarko.model.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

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
        // After the first save the task carries its local id, so this save updates the row instead
        // of inserting; setting global id 345 then ties the row to the server copy.
        db.getTaskDao().addOrUpdateTask(task);
        task.setGlobalId(345);
        db.getTaskDao().addOrUpdateTask(task);

        Task fromServer = new Task("buy bread, milk and eggs", 0, 2, 200);
        fromServer.setGlobalId(345);
        // fromServer has no local id but shares global id 345, so it lands on the same row. The
        // result is one task with the server's text and status 2, still linked to the one user
        // from the first save.
        db.getTaskDao().addOrUpdateTask(fromServer);

        ArrayList<Task> all = db.getTaskDao().getAllTasks();
        assertEquals(1, all.size());
        assertEquals("buy bread, milk and eggs", all.get(0).getText());
        assertEquals(2, all.get(0).getStatus());
        assertEquals(1, all.get(0).getUsersOnTask().size());
    }

    @Test
    public void savingWithTheRecurrenceTurnedOffCancelsItsAlarm() {
        TaskDao dao = MarkoDatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getTaskDao();
        ShadowAlarmManager alarms = shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class));
        Task task = new Task("water the plants", 0, 1, 200);
        // A recurrence of 3600000 ms schedules one alarm and 0 cancels it; the partial save with
        // both flags false must behave the same way.
        task.setRecurringTimeMillis(3600000L);
        dao.addOrUpdateTask(task);
        assertEquals(1, alarms.getScheduledAlarms().size());
        task.setRecurringTimeMillis(0);
        dao.addOrUpdateTask(task);
        assertEquals(0, alarms.getScheduledAlarms().size());

        task.setRecurringTimeMillis(3600000L);
        dao.addOrUpdateTaskPartially(task, false, false);
        assertEquals(1, alarms.getScheduledAlarms().size());
        task.setRecurringTimeMillis(0);
        dao.addOrUpdateTaskPartially(task, false, false);
        assertEquals(0, alarms.getScheduledAlarms().size());
    }

    @Test
    public void aDatabaseOlderThanVersion7IsMadeAgain() {
        Context app = RuntimeEnvironment.getApplication();
        MarkoDatabaseHelper.getInstance(app).clearDatabase();
        // Writes an old-format file under the helper's database name and marks it version 6.
        // Opening through the helper then finds no tasks, and a new task saves and reads back, so
        // the old table was replaced.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("MarkO"), null);
        old.execSQL("CREATE TABLE Task (id INTEGER PRIMARY KEY, text TEXT)");
        old.execSQL("INSERT INTO Task (text) VALUES ('buy bread')");
        old.setVersion(6);
        old.close();

        TaskDao dao = MarkoDatabaseHelper.getInstance(app).getTaskDao();
        assertEquals(0, dao.getAllTasks().size());
        Task task = new Task("buy milk", 0, 1, 200);
        dao.addOrUpdateTask(task);
        assertEquals("buy milk", dao.getTaskById(task.getId()).getText());
    }
}
