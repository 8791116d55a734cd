/*
 * Runs task operations on the service's single background worker, one intent at a time. Static
 * start methods pack an action and any ids or flags into an intent and start the service, and
 * onHandleIntent dispatches on the action. A new Task cannot travel in the intent, so it passes
 * through the static pendingTasks queue instead. Every change marks the task to be updated, writes
 * it to the database, records an analytics event, posts the refreshed sticky TaskList and then
 * calls syncTasks. syncTasks uploads every flagged task. startSyncResult brings a sync outcome
 * back in and turns it into a TaskSyncedEvent.
 */
package com.alrero.unltd.mk.projectmarko.dao;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.alrero.unltd.mk.projectmarko.R;
import com.alrero.unltd.mk.projectmarko.model.Task;
import com.alrero.unltd.mk.projectmarko.model.User;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import de.greenrobot.event.EventBus;

import unnamed.Analytics;
import unnamed.AppPreferences;
import unnamed.DateFormats;
import unnamed.Logger;
import unnamed.MarkoDatabaseHelper;
import unnamed.TaskSyncedEvent;
import unnamed.TaskList;
import unnamed.TaskSyncTask;

public class TaskManager extends IntentService {

	private static final String ACTION_GET_TASK = "ACTION_GET_TASK";
	private static final String ACTION_GET_ALL_TASKS = "ACTION_GET_ALL_TASKS";
	
	private static final String ACTION_SYNC_TASKS = "ACTION_SYNC_TASKS";
	private static final String ACTION_SAVE_NEW_TASK = "ACTION_SAVE_TASK";
	private static final String ACTION_RESERVE_TASK = "ACTION_RESERVE_TASK";
	private static final String ACTION_COMPLETE_TASK = "ACTION_COMPLETE_TASK";
	private static final String ACTION_DELETE_TASK = "ACTION_DELETE_TASK";
	
	private static final String ACTION_SYNC_TASK_COMPLETED = "ACTION_SYNC_TASK_COMPLETED";
	
	/**
	 * Synchronized because callers add from their own threads while the worker removes. Each
	 * startSaveTask adds one task and each save intent removes the head, so the saves run in the
	 * order they were requested.
	 */
	private static List<Task> pendingTasks = Collections.synchronizedList(new ArrayList<Task>());
	
	private static final String EXTRA_TASK_RESERVE_ID = "EXTRA_TASK_RESERVE_ID";
	private static final String EXTRA_TASK_RESERVE_ACTION = "EXTRA_TASK_RESERVE_ACTION";
	private static final String EXTRA_TASK_COMPLETE_ID = "EXTRA_TASK_COMPLETE_ID";
	private static final String EXTRA_TASK_DELETE_ID = "EXTRA_TASK_DELETE_ID";
	
	private static final String EXTRA_TASK_SYNC_COMPLETED = "EXTRA_TASK_SYNC_COMPLETED";
	private static final String EXTRA_TASK_SYNC_EXTRAS = "EXTRA_TASK_SYNC_EXTRAS";
	
	/**
	 * Created in onCreate, which runs before any onHandleIntent, so the handlers can always use
	 * it.
	 */
	protected Analytics mixpanel;
	
	public TaskManager() {
		super("TaskManagerService");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mixpanel = Analytics.getInstance(this, getString(R.string.mix_panel_token));
	}
	
	public static void startGetAllTasks(Context context) {
		Logger.debug("In getAllTasks");
		Intent intent = new Intent(context, TaskManager.class);
		intent.setAction(ACTION_GET_ALL_TASKS);
		context.startService(intent);
	}
	
	public static void deleteTask(Context context, long taskId) {
		Logger.debug("In deleteTask");
		Intent intent = new Intent(context, TaskManager.class);
		intent.putExtra(EXTRA_TASK_DELETE_ID, taskId);
		intent.setAction(ACTION_DELETE_TASK);
		context.startService(intent);
	}

	public static void startSaveTask(Context context, Task task) {
		Logger.debug("In saveTask");
		Intent intent = new Intent(context, TaskManager.class);
		intent.setAction(ACTION_SAVE_NEW_TASK);
		// The task is handed over to the service through a static queue
		pendingTasks.add(task);
		// The task must already be queued when the intent is handled, so the add comes before
		// startService.
		context.startService(intent);
	}

	public static void startCompleteTask(Context context, long taskId) {
		Logger.debug("In completeTask");
		Intent intent = new Intent(context, TaskManager.class);
		intent.putExtra(EXTRA_TASK_COMPLETE_ID, taskId);
		intent.setAction(ACTION_COMPLETE_TASK);
		context.startService(intent);
	}
	
	public static void startReserveTask(Context context, long taskId, boolean needsReservation) {
		Logger.debug("In reserveTask");
		Intent intent = new Intent(context, TaskManager.class);
		intent.putExtra(EXTRA_TASK_RESERVE_ID, taskId);
		intent.putExtra(EXTRA_TASK_RESERVE_ACTION, needsReservation);
		intent.setAction(ACTION_RESERVE_TASK);
		context.startService(intent);
	}
	
	/**
	 * The extras string is forwarded only when resultSynced is false; on success it is ignored.
	 */
	public static void startSyncResult(Context context, boolean resultSynced, String extras) {
		Logger.debug("In startForSyncResult");
		Intent intent = new Intent(context, TaskManager.class);
		intent.setAction(ACTION_SYNC_TASK_COMPLETED);
		intent.putExtra(EXTRA_TASK_SYNC_COMPLETED, resultSynced);
		intent.putExtra(EXTRA_TASK_SYNC_EXTRAS, extras);
		context.startService(intent);
	}
	
	public static void startSyncTasks(Context context) {
		Logger.debug("In syncTasks");
		Intent intent = new Intent(context, TaskManager.class);
		intent.setAction(ACTION_SYNC_TASKS);
		context.startService(intent);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		Logger.debug("In onHandleIntent the intent is " + intent);
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_SAVE_NEW_TASK.equals(action)) {
				Logger.debug("In onHandleIntent the action is " + action);
				saveNewTask();
			}
			
			if (ACTION_GET_TASK.equals(action)) {
				getTask();
			}
			
			if (ACTION_GET_ALL_TASKS.equals(action)) {
				postTasksChanged();
			}
			
			if (ACTION_RESERVE_TASK.equals(action)) {
				reserveTask(intent.getLongExtra(EXTRA_TASK_RESERVE_ID, 0L), intent.getBooleanExtra(EXTRA_TASK_RESERVE_ACTION, false));
			}
			
			if (ACTION_COMPLETE_TASK.equals(action)) {
				completeTask(intent.getLongExtra(EXTRA_TASK_COMPLETE_ID, 0L));
			}
			
			if (ACTION_DELETE_TASK.equals(action)) {
				// A delete only refreshes the posted list; unlike the other changes it starts no
				// sync.
				MarkoDatabaseHelper.getInstance(this).getTaskDao().deleteTask(intent.getLongExtra(EXTRA_TASK_DELETE_ID, 0L));
				postTasksChanged();
			}
			
			if (ACTION_SYNC_TASKS.equals(action)) {
				syncTasks();
			}
			
			if (ACTION_SYNC_TASK_COMPLETED.equals(action)) {
				// On success the list is republished so subscribers see the synced data; on
				// failure only the event with the extras string is posted.
				boolean synced = intent.getExtras().getBoolean(EXTRA_TASK_SYNC_COMPLETED);
				if (synced) {
					Logger.debug("event posting TaskSyncedEvent true");
					EventBus.getDefault().post(new TaskSyncedEvent(true));
					postTasksChanged();
				} else {
					Logger.debug("event posting TaskSyncedEvent false");
					EventBus.getDefault().post(new TaskSyncedEvent(false, intent.getStringExtra(EXTRA_TASK_SYNC_EXTRAS)));
				}
			}
		}
		
	}

	private void saveNewTask() {
		Logger.debug("In the service saveTask");
		// Takes the oldest queued task, which pairs with the earliest startSaveTask call.
		Task task = pendingTasks.remove(0);
		
		Date currentTime = new Date();
		Logger.debug("In addNewTask, the task is " + task);
		Logger.debug("The date is " + DateFormats.getInstance().getUtcFormat().format(currentTime));
		task.setCreatedAt(DateFormats.getInstance().getUtcFormat().format(currentTime));
		task.setToBeUpdated(true);
		// The createdAt time and the update flag are set before the write, so the row is saved
		// with them.
		MarkoDatabaseHelper.getInstance(this).getTaskDao().addOrUpdateTaskPartially(task, true, true);
		
		//Measuring Last Reminder
		boolean taskWithLocationCategory = false;
		boolean taskForSinglePlace = false;
		boolean taskForDateTimeReminder = false;

		JSONObject properties = new JSONObject();
		try {
			Logger.debug("in addNewTask, in the try block, the task is %s", task);
			// The branches are exclusive and a place type wins. A task with both a place type and
			// a place is reported as "Category" and sets only taskWithLocationCategory.
			if (task.getPlaceType() != null) {
				taskWithLocationCategory = true;
				Logger.debug("in addNewTask, in task.getPlaceType != null");
				properties.put("Location Type", "Category");
				properties.put("Location category", task.getPlaceType().getValue());
			} else if (task.getPlace() != null) {
				taskForSinglePlace  = true;
				Logger.debug("in addNewTask, in task.getPlace() != null");
				properties.put("Location Type", "Single Location");
				if (task.getPlace().getPlaceTypes().size() > 0) {
					Logger.debug("in addNewTask, in task.getPlace().getPlaceTypes().size() > 0");
					properties.put("Location category", task.getPlace().getPlaceTypes().get(0).getValue());
				}
			} else {
				Logger.debug("in addNewTask, without location");
				properties.put("Location Type", "Without Location");				
			}
			
			// A date, a time, or both set the same date-time flag.
			if (task.getDateReminder() != null) {
				taskForDateTimeReminder  = true;
				properties.put("Date Reminder", task.getDateReminder());
			}
			
			if (task.getTimeReminder() != null) {
				taskForDateTimeReminder  = true;
				properties.put("Time Reminder", task.getTimeReminder());
			}
		} catch (JSONException e) {
			Logger.debug("in addNewTask, Trew exception while setting mixpanel report " + e.getMessage());
			e.printStackTrace();
		}
		
		Logger.debug("in addNewTask, Created New Task with props %s ", properties);
		mixpanel.track("Created New Task", properties);
		
		Date reminderDate = new Date();
		// The general last-reminder time is always set. The specific ones follow the flags, and
		// all share the same timestamp.
		mixpanel.getPeople().set("Last Reminder Date", reminderDate);
		if (taskWithLocationCategory) {
			mixpanel.getPeople().set("Last Loc-Cat Reminder", reminderDate);
		}
		if (taskForSinglePlace) {
			mixpanel.getPeople().set("Last Loc-Single Reminder", reminderDate);
		}
		if (taskForDateTimeReminder) {
			mixpanel.getPeople().set("Last Date-Time Reminder", reminderDate);
		}
		
		postTasksChanged();
		// Sync runs after the local list is posted, so the UI updates even when sync is skipped.
		syncTasks();
	}

	private void getTask() {
	}

	private void postTasksChanged() {
		ArrayList<Task> allTasks = MarkoDatabaseHelper.getInstance(this).getTaskDao().getTasksByStatus(3);
		Logger.debug("event posting TasksChangedEvent");
		// postSticky keeps the latest TaskList, so a subscriber that registers later still gets
		// the current list at once.
		EventBus.getDefault().postSticky(new TaskList(allTasks));
	}
	
	private void reserveTask(long taskId, boolean needsReservation) {
		Task task = MarkoDatabaseHelper.getInstance(this).getTaskDao().getTaskById(taskId);
		// Only two transitions change state: status 2 with an unreserve request goes to 1 with
		// reservedBy cleared, and status 1 with a reserve request goes to 2 reserved by the
		// current user. Any other combination leaves the status as it is but is still flagged,
		// saved, tracked and synced.
		if (task.getStatus() == 2 && !needsReservation) {
			task.setStatus(1);
			task.setReservedBy(0);
		} else if (task.getStatus() == 1 && needsReservation) {
			task.setStatus(2);
			task.setReservedBy(MarkoDatabaseHelper.getInstance(this).getUserDao().getCurrentUser().getGlobalId());
		}
		
		task.setToBeUpdated(true);
		MarkoDatabaseHelper.getInstance(this).getTaskDao().addOrUpdateTask(task);
		
		try {
			JSONObject properties = new JSONObject();
			// The reported action comes from the resulting status, not the request. For example,
			// asking to unreserve a task in status 1 still reports "Unreserved".
			if (task.getStatus() == 2) {
				properties.put("Action", "Reserved");
			} else {
				properties.put("Action", "Unreserved");
			}
			properties.put("Task ID", task.getGlobalId());
			mixpanel.track("Changed Task Status", properties);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		postTasksChanged();
		syncTasks();
	}
	
	private void completeTask(long taskId) {
		// The id is first looked up as a local id, then as a global id.
		Task task = MarkoDatabaseHelper.getInstance(this).getTaskDao().getTaskById(taskId);
		if (task == null) {
			task = MarkoDatabaseHelper.getInstance(this).getTaskDao().getTaskByGlobalId(taskId);
		}
		Logger.debug("in completeTask " + task);
		// The status is set to 4 whatever the previous status was, and the current user is
		// recorded as completer.
		task.setStatus(4);
		Logger.debug("in completeTask after setStatus " + task);
		task.setCompletedBy(MarkoDatabaseHelper.getInstance(this).getUserDao().getCurrentUser().getGlobalId());
		
		task.setToBeUpdated(true);
		MarkoDatabaseHelper.getInstance(this).getTaskDao().addOrUpdateTask(task);
		
		try {
			JSONObject properties = new JSONObject();
			properties.put("Action", "Closed");
			properties.put("Task ID", task.getGlobalId());
			mixpanel.track("Changed Task Status", properties);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		postTasksChanged();
		syncTasks();
	}

	public void syncTasks() {
		// When skipped, nothing is uploaded and the update flags stay set, so a later sync still
		// sends these tasks.
		boolean isSkipped = AppPreferences.getInstance(getApplication()).isSkipped();
		if (isSkipped) {
			Logger.debug("Sync tasks skipped");
			return;
		}
		
		User user = MarkoDatabaseHelper.getInstance(this).getUserDao().getCurrentUser();
    	// Every task still flagged is sent, not just the one that changed.
    	List<Task> tasks = MarkoDatabaseHelper.getInstance(this).getTaskDao().getTasksToBeUpdated();
		Logger.debug("in syncTasksWithBackend Tasks to be synced %s", tasks);
    	for (Task t : tasks) {
    		// Attach a placeholder user carrying the current user's id
    		User u = new User("a", "b", "c", "d", user.getGlobalId());
    		t.getUsersOnTask().add(u);
    		// A createdBy of 0 is filled with the current user's global id before upload.
    		if (t.getCreatedBy() == 0) {
    			t.setCreatedBy(user.getGlobalId());
    		}
    	}

		// Zero ids are sent as null
		String data = new GsonBuilder()
			.registerTypeAdapter(Integer.class, new JsonSerializer<Integer>() {
				@Override
				public JsonElement serialize(Integer src, Type typeOfSrc, JsonSerializationContext context) {
					// For example, Integer 0 becomes null and 7 stays 7. serializeNulls makes
					// these nulls, like other null fields, appear as explicit JSON nulls instead
					// of being dropped. The adapters are registered for the boxed types only, so
					// primitive int and long fields keep Gson's default output.
					return (src == 0) ? new JsonNull() : new JsonPrimitive(src);
				}
			})
	    	.registerTypeAdapter(Long.class, new JsonSerializer<Long>() {
				@Override
				public JsonElement serialize(Long src, Type typeOfSrc, JsonSerializationContext context) {
					return (src == 0) ? new JsonNull() : new JsonPrimitive(src);
				}
			})
			.serializeNulls()
			.create()		
			.toJson(tasks, tasks.getClass());

	    	// The payload holds the JSON task list and the stored sync-down timestamp as form
	    	// parameters.
	    	Map<String, String> params = new HashMap<String, String>();
	    	params.put("data", data);
	    	
	    	params.put("timestamp", AppPreferences.getInstance(this).getTasksSyncDownDate());

	    	String token = MarkoDatabaseHelper.getInstance(this).getUserDao().getApiToken();
	    	
		    Logger.debug("in syncTaskWithBackend the params are " + params);	    	
		    // Only whether the token exists is logged, never its value.
		    Logger.debug("in syncTaskWithBackend the token is " + (token != null ? "present" : "missing"));	    	
	    	
	    	// The request goes to the configured server URL, and the task list is handed along
	    	// with the token.
	    	new TaskSyncTask(this, getString(R.string.server_url) + "/marko/public//v2/synctasks", params, token, tasks).execute();
	}

}
