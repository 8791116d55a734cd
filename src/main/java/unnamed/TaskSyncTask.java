/*
 * Synchronises tasks with the server through an authenticated POST. All result handling runs on
 * the background thread, so deliver is a no-op and a null listener is safe. On a 200 reply it maps
 * device ids to server ids, upserts each task the server sent along with its place, place type and
 * users, and marks the remaining sent tasks as synced. It then stores the completed count and sync
 * date, reports counts to analytics, and broadcasts the outcome through
 * TaskManager.startSyncResult. On failure it broadcasts the error and raises the task-sync-problem
 * flag.
 */
package unnamed;

import android.content.Context;

import com.alrero.unltd.mk.projectmarko.R;
import com.alrero.unltd.mk.projectmarko.dao.TaskManager;
import com.alrero.unltd.mk.projectmarko.model.Place;
import com.alrero.unltd.mk.projectmarko.model.PlaceGeometry;
import com.alrero.unltd.mk.projectmarko.model.PlaceLocation;
import com.alrero.unltd.mk.projectmarko.model.Task;
import com.alrero.unltd.mk.projectmarko.model.User;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpStatus;

public class TaskSyncTask extends HttpPostTask {

	/**
	 * The caller's own list of tasks that were sent is kept and modified: updateTasks removes the
	 * tasks the server returned, and markTasksSynced handles the rest.
	 */
	private List<Task> tasks;
	private final String tag = getClass().getSimpleName();
	private Analytics mixpanel;

	public TaskSyncTask(Context context, String url, Map<String, String> params, String authToken,
			List<Task> tasks) {
		// Passing a null listener works only because deliver is overridden below.
		super(context, url, params, authToken, null);
		this.tasks = tasks;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected Map<String, Object> doInBackground(Void... arg0) {
        // A null result means the device was offline, the request threw, or the body was not a
        // JSON object.
        Map<String, Object> result = super.doInBackground(arg0);
        Logger.debug("In doInBackground, the response status is %s and the result is %s", getStatusCode(), result);
        if(getStatusCode() == HttpStatus.SC_OK && result != null) {
            try{
                // Expects {"data":{"data":{completedTasksNum, tasks, newIdMap}}, "date":...}. A
                // missing key or a wrong type throws and is caught below, which skips the rest and
                // announces a failure instead of the success result.
                Map<String, Object> data = (Map<String, Object>) ((Map<String, Object>) result.get("data")).get("data");
                // The count must arrive as a JSON integer, since toJavaValue yields BigInteger
                // only for integral text; a decimal would throw ClassCastException.
                int completedTasksNum = ((BigInteger)data.get("completedTasksNum")).intValue();
                AppPreferences.getInstance(getContext()).setCompletedTasksNum(completedTasksNum);
                List<Object> tasks = (List<Object>)data.get("tasks");
                // A missing or malformed newIdMap is printed and skipped, so the sync still goes
                // on to update tasks.
                try {
                    this.updateIds((Map<String, Object>) data.get("newIdMap"));
                } catch (Exception e){
                    e.printStackTrace();
                }
                Logger.debug("Before Update Tasks");
                // Order matters here. updateIds gives local tasks their server ids first, so
                // updateTasks can find them by global id instead of inserting copies, and
                // markTasksSynced then sees only what updateTasks left.
                this.updateTasks(tasks);
                this.markTasksSynced();
                // The success broadcast goes out before the date and analytics steps. An exception
                // thrown after this point also reaches the catch, which then sends a failure
                // broadcast as well.
                TaskManager.startSyncResult(getContext(), true, null);
				Logger.debug("Just sent event");
                if(result.get("date") != null && getContext() != null){
                    AppPreferences.getInstance(getContext()).setTasksSyncDownDate(result.get("date").toString());
                }
                Logger.debug("In doInBackground everything is ok, the task synced number is %s", tasks.size());
                Logger.debug("In doInBackground everything is ok, the result is %s", result);
                Logger.debug("In doInBackground everything is ok, completedTasksNum %s", completedTasksNum);
				// Identifies the analytics user by the current user's email and reports counts of
				// tasks in status 1 and 2 under the labels shown.
				mixpanel = Analytics.getInstance(getContext(), getContext().getString(R.string.mix_panel_token));
				mixpanel.getPeople().identify(MarkoDatabaseHelper.getInstance(getContext()).getUserDao().getCurrentUser().getEmail());
				mixpanel.getPeople().set("Total Tasks No.", completedTasksNum);
				mixpanel.getPeople().set("Open Tasks No.", MarkoDatabaseHelper.getInstance(getContext()).getTaskDao().getTasksByStatus(1).size());
				mixpanel.getPeople().set("Reserved Tasks No.", MarkoDatabaseHelper.getInstance(getContext()).getTaskDao().getTasksByStatus(2).size());
				mixpanel.flush();
				Logger.debug("After mixpanel flush " + completedTasksNum + " the user email is " + MarkoDatabaseHelper.getInstance(getContext()).getUserDao().getCurrentUser().getEmail());
            } catch (Exception e){
				Logger.debug("Catched exception %s", e.toString());
                e.printStackTrace();
                TaskManager.startSyncResult(getContext(), false, e.toString());
            }
        } else {
			Logger.debug("There was an error: " + result);
            // The server's "error" value is stringified and square brackets are stripped, so a
            // list ["Invalid token"] becomes "Invalid token". A missing key gives "null", and a
            // null result falls back to the no-connection text.
            String errorMessage = result != null ? (result.get("error") + "").replaceAll("\\[|\\]", "") :
					getContext().getString(R.string.please_check_internet_connection);
			TaskManager.startSyncResult(getContext(), false, errorMessage);
			Logger.debug("Just sent broadcast");
            Logger.debug("In onPostExecute everything is ok, there was a problem %s", errorMessage);
            // The problem flag is set only in this branch, not when parsing fails in the catch
            // above.
            AppPreferences.getInstance(getContext()).setTaskSyncProblem(true);
        }
		return result;
	}

	@Override
	protected  void deliver(Map<String, Object> result){}


	@SuppressWarnings("unchecked")
	private void updateIds(Map<String, Object> savedIds) {
		// the server returns a map from the id on the device to the
		// id created on the backend
		TaskDao dao = MarkoDatabaseHelper.getInstance(this.getContext())
				.getTaskDao();
		// Keys are device ids as strings and values are server ids. For example, {"5": 120} loads
		// task 5 and sets its global id to 120, via the BigInteger text "120". An id with no local
		// task throws here, which stops the remaining ids.
		Iterator<String> iterator = savedIds.keySet().iterator();
		while (iterator.hasNext()) {
			String id = iterator.next();
			Task task = dao.getTaskById(Long.parseLong(id));
			task.setGlobalId(Long.parseLong(savedIds.get(id) + ""));
			Logger.debug("In updateIds, before addTask");
			dao.addOrUpdateTask(task);
		}
	}

	@SuppressWarnings("unchecked")
	private void updateTasks(List<Object> tasks) {
		TaskDao dao = MarkoDatabaseHelper.getInstance(this.getContext())
				.getTaskDao();

		Logger.debug("In updateTasks the number of tasks is %s", tasks.size());
		for(Object taskObject : tasks) {
			Map<String, Object> task = (Map<String, Object>) taskObject;
			Logger.debug("In updateTasks the taskMap is %s", task);
			// Get the Inner values and convert them to corresponding object
			// fields
			int createdBy = toInt(task.get("created_by"));
			// Numbers pass through their string form, so integral JSON values parse, while a value
			// such as 3.0, which toJavaValue turns into a BigDecimal, makes the parse throw.
			long id = toLong(task.get("id"));
			int status = toInt(task.get("status"));
			int completedBy = toInt(task.get("completed_by"));
			int reservedBy = toInt(task.get("reserved_by"));
			int radius = toInt(task.get("radius"));
			int type = toInt(task.get("type"));
			String text = (String) task.get("text");
			// created_at and updated_at are nested objects whose "date" entry holds the text; if
			// either is missing, this throws.
			String created_at = ((Map<String, Object>) task.get("created_at"))
					.get("date").toString();
			String updated_at = ((Map<String, Object>) task.get("updated_at"))
					.get("date").toString();
			String timeReminder = null;
			if (task.containsKey("time_reminder")) {
				Logger.debug("the task contains time_reminder, the text is %s", text);
				// A key that is present with a JSON null value becomes the string "null", not
				// null. The date reminder below works the same way.
				timeReminder = task.get("time_reminder") + "";
			}
			String dateReminder = null;
			if (task.containsKey("date_reminder")) {
				dateReminder = task.get("date_reminder") + "";
			}
			String recurrentReminder = null;
			long recurringTimeMillis = 0;
			// Unlike the reminders above, these fields need a non-null value, otherwise they keep
			// 0 or null.
			if(task.containsKey("recurring_time_millis")
					&& task.get("recurring_time_millis") != null){
				recurringTimeMillis = toLong(task.get("recurring_time_millis"));
			}
			if(task.containsKey("recurrent_reminder")
					&& task.get("recurrent_reminder") != null){
				recurrentReminder = task.get("recurrent_reminder") + "";
			}
            int placeInList = 0;
            if(task.containsKey("place_in_list") && task.get("place_in_list") != null) {
                placeInList = toInt(task.get("place_in_list"));
            }
			String calendarId = null;
			int importedFromGoogleCal = 0;
			// The calendar id is read only when the import flag is present and non-null.
			if(task.containsKey("imported_from_google_cal") && task.get("imported_from_google_cal") != null){
				importedFromGoogleCal = toInt(task.get("imported_from_google_cal"));
				calendarId = (String)task.get("calendar_id");
			}

			HashMap<String, Object> taskPlaceType = (HashMap<String, Object>)task.get("placeType");
			HashMap<String, Object> taskPlace = (HashMap<String, Object>) task.get("place");

			// Tasks are matched by server id. A new one gets local id 0 and is not marked to be
			// updated. The update branch leaves placeInList, the import flag and the calendar id
			// as they were.
			Task t = dao.getTaskByGlobalId(id);
			// find if the task is already in the database
			if (t == null) {
				t = new Task(0, text, status, type, radius, recurringTimeMillis, created_at,
						updated_at, id, createdBy, reservedBy, false,
						dateReminder, timeReminder, recurrentReminder, completedBy,
                        placeInList, importedFromGoogleCal, calendarId);
			} else {
				t.setStatus(status);
				t.setText(text);
				t.setType(type);
				t.setRadius(radius);
				t.setCreatedAt(created_at);
				t.setUpdatedAt(updated_at);
				t.setCreatedBy(createdBy);
				t.setReservedBy(reservedBy);
				t.setCompletedBy(completedBy);
				t.setToBeUpdated(false);
				t.setTimeReminder(timeReminder);
				t.setDateReminder(dateReminder);
				t.setRecurrentReminder(recurrentReminder);
				t.setRecurringTimeMillis(recurringTimeMillis);
			}
			if (taskPlaceType != null) {

				// The place type is resolved against the local table by its "value" string.
				t.setPlaceType(MarkoDatabaseHelper.getInstance(getContext()).getPlaceTypeDao().
					getPlaceTypeByValue(taskPlaceType.get("value").toString()));
			} else {
				t.setPlaceType(null);
			}
			if (taskPlace != null) {
				Logger.debug("in updateTasks theplace object is %s", taskPlace.toString());
			    // Places are matched by googlePlaceId and saved when absent. Missing text fields
			    // become "null" and missing numbers become 0.
			    Place place = MarkoDatabaseHelper.getInstance(getContext()).getPlaceDao().getPlaceByPlaceId(taskPlace.get("googlePlaceId").toString());
                if(place == null){
                    place = new Place(0, taskPlace.get("name") + "",
                            new PlaceGeometry(new PlaceLocation(toDouble(taskPlace.get("latitude")),
                                    toDouble(taskPlace.get("longitude")))),
                            taskPlace.get("address") + "", taskPlace.get("vicinity") + "", toInt(taskPlace.get("id")),
                            taskPlace.get("googlePlaceId") + "", toInt(taskPlace.get("priceLevel")),
                            toDouble(taskPlace.get("rating")) ,
                            0, toInt(taskPlace.get("radius"))
                    );
                    MarkoDatabaseHelper.getInstance(getContext()).getPlaceDao().save(place);
                }
				t.setPlace(place);
			} else {
				t.setPlace(null);
			}
			// Update userOnTask
			List<Object> usersOnTask = (List<Object>) task.get("usersOnTask");
			// usersOnTask must be present. Each user is looked up by server id, saved if new, and
			// added to the task's collection.
			for (Object usr : usersOnTask) {
				Map<String, Object> user = (Map<String, Object>) usr;
				long userId = toLong(user.get("id"));
				// check if the user exist in the database or not
				User u = MarkoDatabaseHelper
						.getInstance(getContext())
						.getUserDao()
						.getUserByGlobalId(userId);
				if (u == null) {
					u = new User(user.get("first_name") + "",
							user.get("last_name") + "",
							user.get("phone_number") + "",
							user.get("email") + "", toInt(user.get("id")));
					MarkoDatabaseHelper.getInstance(getContext()).getUserDao()
							.saveUser(u);
				}
				t.getUsersOnTask().add(u);
			}
			Logger.debug("in updateTasks before addTask, the task is " + t);
			dao.addOrUpdateTaskPartially(t, true, true);
			// Removal relies on Task.equals, and a removed task is not touched again by
			// markTasksSynced.
			this.tasks.remove(t);
		}
		Logger.debug("in updateTasks after the completion of the for statement");
	}

	private int toInt(Object object) {
		// Null gives 0; otherwise the value's text is parsed, so BigInteger 7 gives 7 and a
		// non-integral value throws NumberFormatException.
		return object != null ? Integer.parseInt(object + "") : 0;
	}

	private long toLong(Object object) {
		return object != null ? Long.parseLong(object + "") : 0L;
	}

	private double toDouble(Object object) {
		// BigDecimal 4.5 gives 4.5 through its text; null gives 0.
		return object != null ? Double.parseDouble(object + "") : 0D;
	}

	private void markTasksSynced(){
		Logger.debug("in markTaskSynced, before addTask");
		// Whatever remains of the sent list, meaning tasks the server did not return, is cleared
		// of its to-be-updated flag and saved.
		for(Task task : tasks) {
			task.setToBeUpdated(false);
			MarkoDatabaseHelper.getInstance(getContext()).getTaskDao().addOrUpdateTask(task);
		}
	}
}
