/*
 * Stores tasks in the SQLite Task table and the User_has_Task link table, and keeps each saved
 * task's reminder and recurring alarms in step with its row. The two save methods call
 * findExistingTask to choose between an update and an insert. They then set or cancel the alarms
 * based on status 4 and the recurring value, and finally add user links. The readers rebuild Task
 * objects from fixed SELECT * column positions, then run extra queries to attach the place type,
 * the place and the linked users. All database access goes through getDatabase, which opens one
 * writable handle and caches it in a field.
 */
package unnamed;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.alrero.unltd.mk.projectmarko.R;
import com.alrero.unltd.mk.projectmarko.model.Place;
import com.alrero.unltd.mk.projectmarko.model.PlaceGeometry;
import com.alrero.unltd.mk.projectmarko.model.PlaceLocation;
import com.alrero.unltd.mk.projectmarko.model.PlaceType;
import com.alrero.unltd.mk.projectmarko.model.Task;
import com.alrero.unltd.mk.projectmarko.model.User;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

/**
 * Holds the helper it was built with and one cached database handle. Every public method reaches
 * SQLite only through getDatabase, so the first call opens the writable database and later calls
 * reuse it.
 */
public class TaskDao {
	 private final String tag=getClass().getSimpleName();
	 /**
	  * Stays null until the first getDatabase call fills it; after that it is returned as is.
	  */
	 private SQLiteDatabase database;
	 /**
	  * Supplies the database, the Context for both alarm schedulers and resources, and the UserDao
	  * and PlaceTypeDao that the readers use.
	  */
	 MarkoDatabaseHelper helper;
	 
	 /**
	  * Only stores the helper; no database is opened until a method first needs one.
	  */
	 public TaskDao(MarkoDatabaseHelper helper){
		 this.helper = helper;
	 }
	 
	 /**
	  * Saves the whole task. Columns shared by both paths are put first; the row is updated when
	  * findExistingTask matches by id or globalId, and inserted otherwise. Only the insert writes
	  * type, radius, the timestamps and the place foreign keys, so an update leaves those stored
	  * columns unchanged. After either path, task.getId() holds the row id, which the alarm and
	  * user-link steps below depend on.
	  */
	 public void addOrUpdateTask(Task task){
			//If the task is already in the database it is updated, otherwise it is inserted
			Task existingTask=findExistingTask(task);
			// A null result means no id or globalId match, so the task is inserted as a new row.
			boolean existingTaskFound=existingTask!=null;
			
			
			Logger.log("recurrentTest inAddOrUpdateTask task.getRecurrentTimeMillis = "+task.getRecurringTimeMillis());
			SQLiteDatabase db=this.getDatabase();
			
			// One ContentValues serves both paths; the insert branch only adds more keys to it
			// before writing.
			ContentValues values = new ContentValues();
			values.put("status", task.getStatus());
			values.put("text", task.getText());
			values.put("globalId", task.getGlobalId());
			values.put("created_by", task.getCreatedBy());
			values.put("reserved_by", task.getReservedBy());
			values.put("completed_by", task.getCompletedBy());
			// The readers turn this back into a boolean with getInt(13)==1, and
			// getTasksToBeUpdated selects rows with to_be_updated = 1.
			values.put("to_be_updated", task.isToBeUpdated());
			values.put("place_in_list", task.getPlaceInList());
			// getCalendarTasks later keeps only the tasks whose value here is 1.
			values.put("imported_from_google_cal", task.isGoogleCalendarEvent());
			values.put("calendar_id", task.getCalendarId());
			// A missing reminder is written as explicit NULL rather than left out, so updating a
			// task whose reminder was removed clears the stored value; an absent key would leave
			// the old date in place.
			if (task.getDateReminder()!=null){
				values.put("date_reminder", task.getDateReminder());
			}
			else {values.putNull("date_reminder");                     }
			if (task.getTimeReminder()!=null){
				values.put("time_reminder", task.getTimeReminder());
			}
			else {values.putNull("time_reminder" );                     }
			Logger.log("recurrentTest in TaskDAO task.getRecurrentReminder = "+task.getRecurrentReminder());
			if (task.getRecurrentReminder()!=null){
				values.put("recurrent_reminder", task.getRecurrentReminder());
			}
			else {values.putNull("recurrent_reminder" );                     }
			// A value of 0 means no recurrence and is stored as NULL; any non-zero value, for
			// example 60000, is stored as given.
			if (task.getRecurringTimeMillis()!=0){
				values.put("recurring_time_millis", task.getRecurringTimeMillis());
			}
			else {values.putNull("recurring_time_millis" );                     }
			
			// The where argument uses the stored row's id, so a task matched only by globalId
			// updates that row. Copying the id back then gives the caller's object its local id.
			if (existingTaskFound){
				db.update("Task", values, "id=?", new String[] { ""+existingTask.getId()});
				task.setId(existingTask.getId());
			}
			else{
			// These columns are written only when the row is created, so on later full saves the
			// stored type, radius, timestamps and place keys stay as first inserted.
			values.put("type", task.getType());
			values.put("radius", task.getRadius());
			values.put("created_at", task.getCreatedAt());
			values.put("updated_at", task.getUpdatedAt());
			// When the task has no place type or place, the key is not put at all for the insert.
			if (task.getPlaceType()!=null)values.put("PlaceType_id", task.getPlaceType().getId());
			if (task.getPlace()!=null)values.put("Place_id", task.getPlace().getId());
		    
			// SQLiteDatabase.insert returns the new row id, or -1 when the insert fails; either
			// value becomes the task id.
			long taskId=db.insert("Task", null, values);
			task.setId(taskId);
			}
			 
			 
			 // The reminder alarm is touched only when the task has a reminder date. Status 4
			 // cancels it, and any other status schedules it. With a null reminder date, this
			 // block does nothing to any alarm already scheduled for the id.
			 if (task.getReminderDate()!=null)
			 {
				 Logger.log("in first addTask method, in setAlarm");
				 if (task.getStatus()==4){
					 cancelReminderAlarm(task);
				 }
				 else setReminderAlarm(task);
				}
			 // This uses the same task id as the reminder alarm, but goes through the recurring
			 // scheduler, so the two alarms are set and cancelled independently.
			 if (task.getRecurringTimeMillis()!=0)
			 {
				 Logger.log("recurrentTest task.getRecurrentTimeMilis != 0");
				 if (task.getStatus()==4){
					 cancelRecurringAlarm(task);
				 }
				 else setRecurringAlarm(task);
			 }
			 // A task that no longer recurs loses the recurring alarm set while it did.
			 else cancelRecurringAlarm(task);
			 
			 // Links are only added here, never removed. This must run after the id is assigned
			 // because every link row stores task.getId().
			 if (task.getUsersOnTask()!=null)saveUsersOnTask(task);
			 
		}
	 
	 /**
	  * Follows the same save flow as addOrUpdateTask, with two flags that add columns on both
	  * update and insert. updateTimestamps writes created_at and updated_at.
	  * updatePlaceAndPlaceType writes both foreign keys and puts NULL for a missing place type or
	  * place, so an update can clear them. With a flag off, an insert writes none of that flag's
	  * columns.
	  */
	 public void addOrUpdateTaskPartially(Task task, boolean updateTimestamps, boolean updatePlaceAndPlaceType){
			//If the task is already in the database it is updated, otherwise it is inserted
			Task existingTask=findExistingTask(task);
			boolean existingTaskFound=existingTask!=null;
			
			
			SQLiteDatabase db=this.getDatabase();
			
			// Unlike the full save, the optional groups below are chosen by the flags, not by
			// whether the row already exists.
			ContentValues values = new ContentValues();
			
			values.put("status", task.getStatus());
			values.put("text", task.getText());
			values.put("globalId", task.getGlobalId());
			values.put("created_by", task.getCreatedBy());
			values.put("reserved_by", task.getReservedBy());
			values.put("completed_by", task.getCompletedBy());
			values.put("to_be_updated", task.isToBeUpdated());
			values.put("place_in_list", task.getPlaceInList());
			values.put("imported_from_google_cal", task.isGoogleCalendarEvent());
			values.put("calendar_id", task.getCalendarId());
			if (updateTimestamps){
				values.put("created_at", task.getCreatedAt());
				values.put("updated_at", task.getUpdatedAt());
				}
			// Explicit NULLs here let an update detach a task from its place type or place.
			// Leaving the keys out would keep the old links.
			if (updatePlaceAndPlaceType){
				if (task.getPlaceType()!=null)values.put("PlaceType_id", task.getPlaceType().getId());
				else values.putNull("PlaceType_id");
				if (task.getPlace()!=null)values.put("Place_id", task.getPlace().getId());
				else values.putNull("Place_id");
			}
			if (task.getDateReminder()!=null){
				values.put("date_reminder", task.getDateReminder());
			}
			else {values.putNull("date_reminder");                     }
			if (task.getTimeReminder()!=null){
				values.put("time_reminder", task.getTimeReminder());
			}
			else {values.putNull("time_reminder" );                     }
			Logger.log("recurrentTest in TaskDAO2 task.getRecurrentReminder = "+task.getRecurrentReminder());
			if (task.getRecurrentReminder()!=null){
				values.put("recurrent_reminder", task.getRecurrentReminder());
			}
			else {values.putNull("recurrent_reminder" );                     }
			if (task.getRecurringTimeMillis()!=0){
				values.put("recurring_time_millis", task.getRecurringTimeMillis());
			}
			else {values.putNull("recurring_time_millis" );                     }
			
			// Same update rule as the full save: the matched row's id both targets the update and
			// is copied back to the task.
			if (existingTaskFound){
				db.update("Task", values, "id=?", new String[] { ""+existingTask.getId()});
				task.setId(existingTask.getId());
			}
			else{
			// On insert, only type and radius are added beyond the shared and flag-selected
			// columns.
			values.put("type", task.getType());
			values.put("radius", task.getRadius());
			
		    
			long taskId=db.insert("Task", null, values);
			task.setId(taskId);
			}
			 
			// The alarm and link handling below matches addOrUpdateTask: status 4 cancels, other
			// statuses schedule, and a zero recurring value cancels the recurring alarm.
			if (task.getReminderDate()!=null)
			 {
				Logger.log("in seccond addTask method, in setAlarm");
				if (task.getStatus()==4){
					 cancelReminderAlarm(task);
				 }
				 else setReminderAlarm(task);
				}
			 if (task.getRecurringTimeMillis()!=0)
			 {
				 Logger.log("recurrentTest task.getRecurrentTimeMilis != 0");
				 if (task.getStatus()==4){
					 cancelRecurringAlarm(task);
				 }
				 else setRecurringAlarm(task);
			 }
			 // A task that no longer recurs loses the recurring alarm set while it did.
			 else cancelRecurringAlarm(task);
			 
			 if (task.getUsersOnTask()!=null)saveUsersOnTask(task);
			 
		} 
	 
	 /**
	  * Schedules the reminder for getReminderDate() through the AlarmScheduler instance, keyed by
	  * the task's row id and carrying its extras. Call it only after the id is assigned, or the
	  * alarm is keyed to the wrong id.
	  */
	 public void setReminderAlarm(Task task) {
		 AlarmScheduler scheduler=AlarmScheduler.getInstance(helper.getContext());
		 scheduler.setAlarm(task.getId(), task.getReminderDate(), task.getExtras());
		}
	 
	 /**
	  * Cancels by task id alone, which matches the key setReminderAlarm used, so the rest of the
	  * task's state does not matter here.
	  */
	 public void cancelReminderAlarm(Task task) {
		 AlarmScheduler scheduler=AlarmScheduler.getInstance(helper.getContext());
		 scheduler.cancelAlarm(task.getId()); 
		}
	 
	 /**
	  * Passes the recurring value, the reminder date and the extras to RecurrentAlarmScheduler
	  * under the task id. The save methods call this only when getRecurringTimeMillis() is
	  * non-zero.
	  */
	 public void setRecurringAlarm(Task task) {
		 RecurrentAlarmScheduler scheduler=RecurrentAlarmScheduler.getInstance(helper.getContext());
		 scheduler.scheduleRecurrentAlarm(task.getId(), task.getRecurringTimeMillis(), task.getReminderDate(), task.getExtras());
	}
	 
	 /**
	  * Uses the same id key as setRecurringAlarm. The save methods also call it for tasks whose
	  * recurring value is 0.
	  */
	 public void cancelRecurringAlarm(Task task) {
		 RecurrentAlarmScheduler scheduler=RecurrentAlarmScheduler.getInstance(helper.getContext());
		 scheduler.cancelRecurrentAlarm(task.getId()); 
		}
	 
	 /**
	  * Finds the stored row for a task. It matches by local id when the id is positive, otherwise
	  * by globalId when that is non-zero, and returns null without querying when neither applies.
	  * For example, an id of 0 or -1 falls through to the globalId check. The returned Task
	  * carries only the Task columns: its place type, place and users are not loaded. It is null
	  * when no row matches.
	  */
	 public Task findExistingTask(Task task) {
			Cursor cursor;
			SQLiteDatabase db=this.getDatabase();
				// Local id takes priority, so a task whose id and globalId point to different rows
				// resolves to the row with its id.
				if (task.getId()>0){
					cursor = db.query("Task", null, "id=?",
				            new String[] { ""+task.getId() }, null, null, null, null);
				}
				else if (task.getGlobalId()!=0){
					cursor = db.query("Task", null, "globalId=?",
			            new String[] { ""+task.getGlobalId() }, null, null, null, null);
					
				}
				else {return null;}
			
			Task existingTask=null;
			if (cursor.moveToFirst()) {
				
	           // The Task columns are read by position from SELECT *. Positions 8 and 9
	           // (PlaceType_id, Place_id) are skipped here and resolved by the readers. Any change
	           // to the table's column order shifts every constructor call like this one.
	           existingTask= new Task(cursor.getInt(0),  //id
	        		   cursor.getString(1),	//text
	        		   cursor.getInt(2),	//status
	        		   cursor.getInt(3),	//type
	        		   cursor.getInt(4),	//radius
	        		   cursor.getLong(5),
	        		   cursor.getString(6),	//created_at
	        		   cursor.getString(7),	//updated_at
	        		   cursor.getInt(10),	//GlobalId
	        		   cursor.getInt(11),	//CreatedBy
	        		   cursor.getInt(12),	//ReservedBy
	        		   cursor.getInt(13)==1,	//to_be_updated
	        		   cursor.getString(14),	//date_reminder
	        		   cursor.getString(15),	//time_reminder
	        		   cursor.getString(16),	//recurrent_reminder
	        		   cursor.getInt(17),   //completed_by
	        		   cursor.getInt(18),   //place_in_list
	        		   cursor.getInt(19),   //google_calendar
	        		   cursor.getString(20)	//calendar_id
	        		   );
	           }
			// The cursor is closed on both the found and not-found paths before returning.
			cursor.close();
			return existingTask;
		}
	
	/**
	 * Loads one task by local id, with its place type, place and linked users attached. It returns
	 * null when no row has that id.
	 */
	public Task getTaskById(long id) {
		SQLiteDatabase db=this.getDatabase();
		Cursor cursor = db.query("Task", null, "id=?",
			            new String[] { ""+id }, null, null, null, null);
			Task existingTask=null;
			if (cursor.moveToFirst()) {
				
	           existingTask= new Task(cursor.getInt(0),  //id
	        		   cursor.getString(1),	//text
	        		   cursor.getInt(2),	//status
	        		   cursor.getInt(3),	//type
	        		   cursor.getInt(4),	//radius
	        		   cursor.getLong(5),
	        		   cursor.getString(6),	//created_at
	        		   cursor.getString(7),	//updated_at
	        		   cursor.getInt(10),	//GlobalId
	        		   cursor.getInt(11),	//CreatedBy
	        		   cursor.getInt(12),	//ReservedBy
	        		   cursor.getInt(13)==1,	//to_be_updated
	        		   cursor.getString(14),	//date_reminder
	        		   cursor.getString(15),	//time_reminder
	        		   cursor.getString(16),	//recurrent_reminder
	        		   cursor.getInt(17),//completed_by
	        		   cursor.getInt(18),//place_in_list
	        		   cursor.getInt(19),//google_calendar
	        		   cursor.getString(20)	//calendar_id
	        		   );
	           Logger.log("In getTasksById the task is "+existingTask);
	           
	           //If the task has PlaceType_id!=0 that is a foreign key and we search the PlaceType table to find a matching id.
				try{
	           // Any exception while reading the place type is printed and swallowed. The task is
	           // still returned, just without a place type. Here the key counts as absent when it
	           // reads as 0.
	           if(cursor.getInt(8)!=0){//8 is the PlaceType_id column
	        	Cursor connectedPlaceTypeCursor=db.query("PlaceType", null, "id=?",
			     new String[] { ""+cursor.getInt(8) }, null, null, null, null);   
	        	connectedPlaceTypeCursor.moveToFirst();
	        	PlaceType placeType=new PlaceType(connectedPlaceTypeCursor.getInt(0), connectedPlaceTypeCursor.getString(1)
	        			, connectedPlaceTypeCursor.getString(2), connectedPlaceTypeCursor.getString(3));
	        	existingTask.setPlaceType(placeType);
	        	connectedPlaceTypeCursor.close();
	           }
				}
				catch(Exception e){
					e.printStackTrace();
				}
	           try{
		           // moveToFirst() guards against a Place_id with no matching row. The Place
		           // constructor reads columns 0 to 11 by position, wrapping columns 2 and 3 in a
		           // PlaceLocation inside a PlaceGeometry.
		           if(cursor.getInt(9)!=0){//9 is the Place_id column
		        	Cursor connectedPlaceCursor=db.query("Place", null, "id=?",
				     new String[] { ""+cursor.getInt(9) }, null, null, null, null);
		        	if (connectedPlaceCursor.moveToFirst()){
		        	Place place=new Place(connectedPlaceCursor.getInt(0), connectedPlaceCursor.getString(1)
		        			, new PlaceGeometry(new PlaceLocation(connectedPlaceCursor.getDouble(2), connectedPlaceCursor.getDouble(3)))
		        			, connectedPlaceCursor.getString(4), connectedPlaceCursor.getString(5), connectedPlaceCursor.getInt(6)
		        			, connectedPlaceCursor.getString(7), connectedPlaceCursor.getInt(8), connectedPlaceCursor.getDouble(9)
		        			, connectedPlaceCursor.getInt(10), connectedPlaceCursor.getInt(11));
		        	existingTask.setPlace(place);
		        	}
		        	connectedPlaceCursor.close();
	           }
	           }
	              catch(Exception e){
					e.printStackTrace();
				}

	           // Collects column 0 of each User_has_Task row for this task as strings for
	           // UserDao.getUsersByIds. The users list is set only when at least one link exists;
	           // otherwise the task's users are left untouched.
	           Cursor connectedUsersCursor=db.query("User_has_Task", null, "Task_id = ?",
	        			new String[] { ""+existingTask.getId() }, null, null, null, null);
	        					ArrayList<String> userIds=new ArrayList<String>();
	        					while (connectedUsersCursor.moveToNext()) {
	        						userIds.add(""+connectedUsersCursor.getInt(0)); //User_id
	        					
	        							}
	        					connectedUsersCursor.close();
	        					if(userIds.size()>0)existingTask.setUsersOnTask(helper.getUserDao().getUsersByIds(userIds));
	        		
	           }
			
			else existingTask=null;
			cursor.close();
		return existingTask;
		}
	
	/**
	 * Works like getTaskById but matches on globalId and does not load linked users. A single try
	 * block covers both lookups, so a failure while reading the place type also skips the place.
	 */
	public Task getTaskByGlobalId(long globalId) {
		SQLiteDatabase db=this.getDatabase();
		Cursor cursor = db.query("Task", null, "globalId=?",
	            new String[] { ""+globalId }, null, null, null, null);
		Task existingTask=null;
		if (cursor.moveToFirst()) {
			
           existingTask= new Task(cursor.getInt(0),  //id
        		   cursor.getString(1),	//text
        		   cursor.getInt(2),	//status
        		   cursor.getInt(3),	//type
        		   cursor.getInt(4),	//radius
        		   cursor.getLong(5),
        		   cursor.getString(6),	//created_at
        		   cursor.getString(7),	//updated_at
        		   cursor.getInt(10),	//GlobalId
        		   cursor.getInt(11),	//CreatedBy
        		   cursor.getInt(12),	//ReservedBy
        		   cursor.getInt(13)==1,	//to_be_updated
        		   cursor.getString(14),	//date_reminder
        		   cursor.getString(15),	//time_reminder
        		   cursor.getString(16),	//recurrent_reminder
        		   cursor.getInt(17),//completed_by
        		   cursor.getInt(18),//place_in_list
        		   cursor.getInt(19),//google_calendar
        		   cursor.getString(20)	//calendar_id
        		   );
           
           //If the task has PlaceType_id!=0 that is a foreign key and we search the PlaceType table to find a matching id.
			try{
           if(cursor.getInt(8)!=0){//8 is the PlaceType_id column
        	Cursor connectedPlaceTypeCursor=db.query("PlaceType", null, "id=?",
		     new String[] { ""+cursor.getInt(8) }, null, null, null, null);
        	connectedPlaceTypeCursor.moveToFirst();
        	PlaceType placeType=new PlaceType(connectedPlaceTypeCursor.getInt(0), connectedPlaceTypeCursor.getString(1)
        			, connectedPlaceTypeCursor.getString(2), connectedPlaceTypeCursor.getString(3));
        	existingTask.setPlaceType(placeType);
        	connectedPlaceTypeCursor.close();
           }
			// This sits inside the same try as the place type lookup, so it runs only if that
			// lookup finished without throwing.
			if(cursor.getInt(9)!=0){//9 is the Place_id column
	        	Cursor connectedPlaceCursor=db.query("Place", null, "id=?",
			     new String[] { ""+cursor.getInt(9) }, null, null, null, null);
	        	if (connectedPlaceCursor.moveToFirst()){
	        	Place place=new Place(connectedPlaceCursor.getInt(0), connectedPlaceCursor.getString(1)
	        			, new PlaceGeometry(new PlaceLocation(connectedPlaceCursor.getDouble(2), connectedPlaceCursor.getDouble(3)))
	        			, connectedPlaceCursor.getString(4), connectedPlaceCursor.getString(5), connectedPlaceCursor.getInt(6)
	        			, connectedPlaceCursor.getString(7), connectedPlaceCursor.getInt(8), connectedPlaceCursor.getDouble(9)
	        			, connectedPlaceCursor.getInt(10), connectedPlaceCursor.getInt(11));
	        	existingTask.setPlace(place);
	        	}
	        	connectedPlaceCursor.close();
           }
		}
			catch(Exception e){
				e.printStackTrace();
			}
           }
		
		else existingTask=null;
		cursor.close();
		return existingTask;
		}
	
	
	/**
	 * Returns every task with to_be_updated = 1, each with its place type, place and users loaded.
	 * The list is sorted with Collections.sort, which uses Task's own compareTo.
	 */
	public ArrayList<Task> getTasksToBeUpdated (){
       
		ArrayList<Task> tasks=new ArrayList<Task>();
		String selectQuery = "SELECT  * FROM Task WHERE to_be_updated = 1";
		
		SQLiteDatabase db=this.getDatabase();
	    Cursor cursorll=db.rawQuery(selectQuery, null);
	    
	    while (cursorll.moveToNext()) {
	    	Task task = new Task(cursorll.getInt(0),  //id
	    			cursorll.getString(1),	//text
	    			cursorll.getInt(2),	//status
	    			cursorll.getInt(3),	//type
	    			cursorll.getInt(4),	//radius
	    			cursorll.getLong(5),
	    			cursorll.getString(6),	//created_at
	    			cursorll.getString(7),	//updated_at
	    			cursorll.getInt(10),	//GlobalId
	    			cursorll.getInt(11),	//CreatedBy
	    			cursorll.getInt(12),	//ReservedBy
	    			cursorll.getInt(13)==1,	//to_be_updated
	    			cursorll.getString(14),	//date_reminder
	    			cursorll.getString(15),	//time_reminder
	    			cursorll.getString(16),	//recurrent_reminder
	    			cursorll.getInt(17),//completed_by
	    			cursorll.getInt(18),//place_in_list
	        		cursorll.getInt(19),//google_calendar
	        		cursorll.getString(20)	//calendar_id
	    			);
	    	
	    	// The list readers skip a foreign key only when the column is NULL, while getTaskById
	    	// and getTaskByGlobalId skip it when it reads as 0.
	    	if (!cursorll.isNull(8)){//8 is the PlaceType_id column
	    		if (!db.isOpen())db=this.getDatabase();
	    		Cursor placeTypecursor=db.query("PlaceType", null, "id = ?",
	    	            new String[] { ""+cursorll.getInt(8) }, null, null, null, null);
	    		placeTypecursor.moveToFirst();
	    		PlaceType placeType=new PlaceType(placeTypecursor.getInt(0), placeTypecursor.getString(1),
	    				placeTypecursor.getString(2), placeTypecursor.getString(3));
	    		task.setPlaceType(placeType);
	    		placeTypecursor.close();
	    	}
	    	if (!cursorll.isNull(9)){//9 is the Place_id column
	    		if (!db.isOpen())db=this.getDatabase();
	    		Cursor placeCursor=db.query("Place", null, "id=?",
	    	            new String[] { ""+cursorll.getInt(9) }, null, null, null, null);
	    		if (placeCursor.moveToFirst()){
	        	Place place=new Place(placeCursor.getInt(0), placeCursor.getString(1)
	        			, new PlaceGeometry(new PlaceLocation(placeCursor.getDouble(2), placeCursor.getDouble(3)))
	        			, placeCursor.getString(4), placeCursor.getString(5), placeCursor.getInt(6)
	        			, placeCursor.getString(7), placeCursor.getInt(8), placeCursor.getDouble(9)
	        			, placeCursor.getInt(10), placeCursor.getInt(11));
	        	task.setPlace(place);
	    		}
	    		placeCursor.close();
	    	}
	    	
	    	if (!db.isOpen())db=this.getDatabase();
        	// Each task costs one extra query for its links, plus one query each for the place
        	// type and the place when those keys are set.
        	Cursor connectedUsersCursor=db.query("User_has_Task", null, "Task_id = ?",
        			new String[] { ""+task.getId() }, null, null, null, null);
        					ArrayList<String> userIds=new ArrayList<String>();
        					while (connectedUsersCursor.moveToNext()) {
        						userIds.add(""+connectedUsersCursor.getInt(0)); //User_id
        					
        							}
        					connectedUsersCursor.close();
        					if(userIds.size()>0)task.setUsersOnTask(helper.getUserDao().getUsersByIds(userIds));
	    	
	    	tasks.add(task);
	    }
	    cursorll.close();
	    // The order comes from Task's compareTo, not from the SQL query, which has no ORDER BY.
	    Collections.sort(tasks);
	    
		return tasks;
	}
	
	/**
	 * Maps choice to a status filter: 1 gives status 1, 2 gives 2, 3 gives 1 or 2, 4 gives 4, 5
	 * gives 4 or 1, and 6 gives 4 or 2. Callers must pass a value from 1 to 6. Each matching task
	 * is loaded in full and sorted by Task's compareTo.
	 */
	public ArrayList<Task> getTasksByStatus (int choice){
		Logger.log("in getTasksByStatus the status is "+choice);
		
		ArrayList<Task> tasks=new ArrayList<Task>();
		String selectQuery = "SELECT  * FROM Task WHERE ";
		
		switch (choice){
		case 1:
			selectQuery+= "status = 1";
	        break;
	     case 2:
	    	 selectQuery+= "status = 2";
		        break;
	     case 3:
	 		selectQuery+= "status IN (1, 2)";
		        break;
	     case 4:
	         selectQuery+= "status = 4";
		        break;
	     case 5:
	         selectQuery+= "status IN (4, 1)";
		        break;
	     case 6:
	         selectQuery+= "status IN (4, 2)";
		        break;
		}
		
		Logger.log("in getTasksByStatus the query is "+selectQuery);
		SQLiteDatabase db=this.getDatabase();
	    Cursor cursorll=db.rawQuery(selectQuery, null);
	    while (cursorll.moveToNext()) {
	    	Task task = new Task(cursorll.getInt(0),  //id
	    			cursorll.getString(1),	//text
	    			cursorll.getInt(2),	//status
	    			cursorll.getInt(3),	//type
	    			cursorll.getInt(4),	//radius
	    			cursorll.getLong(5),
	    			cursorll.getString(6),	//created_at
	    			cursorll.getString(7),	//updated_at
	    			cursorll.getInt(10),	//GlobalId
	    			cursorll.getInt(11),	//CreatedBy
	    			cursorll.getInt(12),	//ReservedBy
	    			cursorll.getInt(13)==1,	//to_be_updated
	    			cursorll.getString(14),	//date_reminder
	    			cursorll.getString(15),	//time_reminder
	    			cursorll.getString(16),	//recurrent_reminder
	    			cursorll.getInt(17),//completed_by
	    			cursorll.getInt(18),//place_in_list
	        		cursorll.getInt(19),//google_calendar
	        		cursorll.getString(20)	//calendar_id
	    			);
	    	
	    	if (!cursorll.isNull(8)){//8 is the PlaceType_id column
	    		if (!db.isOpen())db=this.getDatabase();
	    		Cursor placeTypecursor=db.query("PlaceType", null, "id = ?",
	    	            new String[] { ""+cursorll.getInt(8) }, null, null, null, null);
	    		placeTypecursor.moveToFirst();
	    		PlaceType placeType=new PlaceType(placeTypecursor.getInt(0), placeTypecursor.getString(1),
	    				placeTypecursor.getString(2), placeTypecursor.getString(3));
	    		// Only this reader fills the place type's description. It asks PlaceTypeDao for
	    		// the text in the language named by the app's language string resource.
	    		placeType.setDescription(helper.getPlaceTypeDao().getDescriptions(placeType, helper.getContext().getResources().getString(R.string.language)));
	    		task.setPlaceType(placeType);
	    		placeTypecursor.close();
	    	}
	    	if (!cursorll.isNull(9)){//9 is the Place_id column
	    		if (!db.isOpen())db=this.getDatabase();
	    		Cursor placeCursor=db.query("Place", null, "id=?",
	    	            new String[] { ""+cursorll.getInt(9) }, null, null, null, null);
	    		if (placeCursor.moveToFirst()){
	        	Place place=new Place(placeCursor.getInt(0), placeCursor.getString(1)
	        			, new PlaceGeometry(new PlaceLocation(placeCursor.getDouble(2), placeCursor.getDouble(3)))
	        			, placeCursor.getString(4), placeCursor.getString(5), placeCursor.getInt(6)
	        			, placeCursor.getString(7), placeCursor.getInt(8), placeCursor.getDouble(9)
	        			, placeCursor.getInt(10), placeCursor.getInt(11));
	        	task.setPlace(place);
	    		}
	    		placeCursor.close();
	    	}
	    	
	    	if (!db.isOpen())db=this.getDatabase();
        	Cursor connectedUsersCursor=db.query("User_has_Task", null, "Task_id = ?",
        			new String[] { ""+task.getId() }, null, null, null, null);
        					ArrayList<String> userIds=new ArrayList<String>();
        					while (connectedUsersCursor.moveToNext()) {
        						userIds.add(""+connectedUsersCursor.getInt(0)); //User_id
        					
        							}
        					connectedUsersCursor.close();
        					if(userIds.size()>0)task.setUsersOnTask(helper.getUserDao().getUsersByIds(userIds));
	    	
	    	tasks.add(task);
	    }
	    cursorll.close();
	    Collections.sort(tasks);
	    
		return tasks;
	}
	
	/**
	 * Inserts one User_has_Task row for each user on the task and never deletes existing links.
	 * SQLiteDatabase.insert reports a failed row, such as a constraint conflict, by returning -1
	 * rather than throwing. That result is ignored, and any exception that is thrown is swallowed
	 * so the remaining users are still tried.
	 */
	public void saveUsersOnTask(Task task){
		SQLiteDatabase db=this.getDatabase();
		for (User user : task.getUsersOnTask()){
			
			try{
			ContentValues values = new ContentValues();
			values.put("User_id", user.getId());
			values.put("Task_id", task.getId()); // Inserting Row
			db.insert("User_has_Task", null, values);
			}
			catch (Exception e){}
		}
	}
	
	/**
	 * Scans the calendar-imported tasks in memory and returns the first whose calendar id equals
	 * the argument, or null if none does. Because getAllTasks loads every task in full first, one
	 * call costs a query per task.
	 */
	public Task getTaskByCalendarId(String calendarId) {
		Logger.log("in getTaskByCalendarId");
		Task task = null;
		
		ArrayList<Task> calendarTasks = getCalendarTasks();
		for (Task ta : calendarTasks) {
			if (ta.getCalendarId().equals(calendarId)) {
				task = ta;
				break;
			}
		}
		return task;
	}
	
	/**
	 * Filters in Java rather than SQL, keeping tasks whose isGoogleCalendarEvent() is 1. The
	 * result keeps the order of getAllTasks.
	 */
	public ArrayList<Task> getCalendarTasks (){
		Logger.log("in getAllCalendarTasks");
		
		ArrayList<Task> tasks = getAllTasks();
		ArrayList<Task> calendarTasks=new ArrayList<Task>();
		
		for (Task task : tasks) {
			if (task.isGoogleCalendarEvent() == 1) {
				calendarTasks.add(task);
				Logger.log("Calendar task " + task);
			}
		}
	    
		return calendarTasks;
	}
	
	/**
	 * Returns every row as a fully loaded task, sorted by Task's compareTo. An empty table gives
	 * an empty list, never null.
	 */
	public ArrayList<Task> getAllTasks (){
	       
		ArrayList<Task> tasks=new ArrayList<Task>();
		String selectQuery = "SELECT  * FROM Task";
		
		SQLiteDatabase db=this.getDatabase();
	    Cursor cursorll=db.rawQuery(selectQuery, null);
	    
	    while (cursorll.moveToNext()) {
	    	Task task = new Task(cursorll.getInt(0),  //id
	    			cursorll.getString(1),	//text
	    			cursorll.getInt(2),	//status
	    			cursorll.getInt(3),	//type
	    			cursorll.getInt(4),	//radius
	    			cursorll.getLong(5),
	    			cursorll.getString(6),	//created_at
	    			cursorll.getString(7),	//updated_at
	    			cursorll.getInt(10),	//GlobalId
	    			cursorll.getInt(11),	//CreatedBy
	    			cursorll.getInt(12),	//ReservedBy
	    			cursorll.getInt(13)==1,	//to_be_updated
	    			cursorll.getString(14),	//date_reminder
	    			cursorll.getString(15),	//time_reminder
	    			cursorll.getString(16),	//recurrent_reminder
	    			cursorll.getInt(17),//completed_by
	    			cursorll.getInt(18),//place_in_list
	        		cursorll.getInt(19),//google_calendar
	        		cursorll.getString(20)	//calendar_id
	    			);
	    	
	    	if (!cursorll.isNull(8)){//8 is the PlaceType_id column
	    		if (!db.isOpen())db=this.getDatabase();
	    		Cursor placeTypecursor=db.query("PlaceType", null, "id = ?",
	    	            new String[] { ""+cursorll.getInt(8) }, null, null, null, null);
	    		placeTypecursor.moveToFirst();
	    		PlaceType placeType=new PlaceType(placeTypecursor.getInt(0), placeTypecursor.getString(1),
	    				placeTypecursor.getString(2), placeTypecursor.getString(3));
	    		task.setPlaceType(placeType);
	    		placeTypecursor.close();
	    	}
	    	if (!cursorll.isNull(9)){//9 is the Place_id column
	    		if (!db.isOpen())db=this.getDatabase();
	    		Cursor placeCursor=db.query("Place", null, "id=?",
	    	            new String[] { ""+cursorll.getInt(9) }, null, null, null, null);
	    		if (placeCursor.moveToFirst()){
	        	Place place=new Place(placeCursor.getInt(0), placeCursor.getString(1)
	        			, new PlaceGeometry(new PlaceLocation(placeCursor.getDouble(2), placeCursor.getDouble(3)))
	        			, placeCursor.getString(4), placeCursor.getString(5), placeCursor.getInt(6)
	        			, placeCursor.getString(7), placeCursor.getInt(8), placeCursor.getDouble(9)
	        			, placeCursor.getInt(10), placeCursor.getInt(11));
	        	task.setPlace(place);
	    		}
	    		placeCursor.close();
	    	}
	    	
	    	if (!db.isOpen())db=this.getDatabase();
        	Cursor connectedUsersCursor=db.query("User_has_Task", null, "Task_id = ?",
        			new String[] { ""+task.getId() }, null, null, null, null);
        					ArrayList<String> userIds=new ArrayList<String>();
        					while (connectedUsersCursor.moveToNext()) {
        						userIds.add(""+connectedUsersCursor.getInt(0)); //User_id
        					
        							}
        					connectedUsersCursor.close();
        					if(userIds.size()>0)task.setUsersOnTask(helper.getUserDao().getUsersByIds(userIds));
	    	
	    	tasks.add(task);
	    }
	    cursorll.close();
	    Collections.sort(tasks);
		return tasks;
	}
	
	/**
	 * Formats today's date as yyyy-MM-dd in the default time zone and selects open tasks (status 1
	 * or 2) whose date_reminder is on or before it. The comparison is textual, so it orders
	 * correctly only for reminders stored in that same form. Rows with a NULL date_reminder never
	 * match.
	 */
	public ArrayList<Task> getTasksDueForReminder (){
	       
		ArrayList<Task> tasks=new ArrayList<Task>();

		Date date = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String dateString = sdf.format(date);
        Logger.log("date is "+date);
        Logger.log("dateString is"+dateString);
        
		// The date string comes only from the formatter above, so it contains just digits and
		// hyphens.
		String selectQuery = "SELECT * FROM Task"
		        + " WHERE date_reminder <= '"+dateString+"'"
				+ " AND (status = 1 OR status = 2)";
		Logger.log("selectQuery is "+selectQuery);
		
		SQLiteDatabase db=this.getDatabase();
	    Cursor cursorll=db.rawQuery(selectQuery, null);
	    
	    while (cursorll.moveToNext()) {
	    	Task task = new Task(cursorll.getInt(0),  //id
	    			cursorll.getString(1),	//text
	    			cursorll.getInt(2),	//status
	    			cursorll.getInt(3),	//type
	    			cursorll.getInt(4),	//radius
	    			cursorll.getLong(5),
	    			cursorll.getString(6),	//created_at
	    			cursorll.getString(7),	//updated_at
	    			cursorll.getInt(10),	//GlobalId
	    			cursorll.getInt(11),	//CreatedBy
	    			cursorll.getInt(12),	//ReservedBy
	    			cursorll.getInt(13)==1,	//to_be_updated
	    			cursorll.getString(14),	//date_reminder
	    			cursorll.getString(15),	//time_reminder
	    			cursorll.getString(16),	//recurrent_reminder
	    			cursorll.getInt(17),//completed_by
	    			cursorll.getInt(18),//place_in_list
	        		cursorll.getInt(19),//google_calendar
	        		cursorll.getString(20)	//calendar_id
	    			);
	    	
	    	if (!cursorll.isNull(8)){//8 is the PlaceType_id column
	    		if (!db.isOpen())db=this.getDatabase();
	    		Cursor placeTypecursor=db.query("PlaceType", null, "id = ?",
	    	            new String[] { ""+cursorll.getInt(8) }, null, null, null, null);
	    		placeTypecursor.moveToFirst();
	    		PlaceType placeType=new PlaceType(placeTypecursor.getInt(0), placeTypecursor.getString(1),
	    				placeTypecursor.getString(2), placeTypecursor.getString(3));
	    		task.setPlaceType(placeType);
	    		placeTypecursor.close();
	    	}
	    	if (!cursorll.isNull(9)){//9 is the Place_id column
	    		if (!db.isOpen())db=this.getDatabase();
	    		Cursor placeCursor=db.query("Place", null, "id=?",
	    	            new String[] { ""+cursorll.getInt(9) }, null, null, null, null);
	    		if (placeCursor.moveToFirst()){
	        	Place place=new Place(placeCursor.getInt(0), placeCursor.getString(1)
	        			, new PlaceGeometry(new PlaceLocation(placeCursor.getDouble(2), placeCursor.getDouble(3)))
	        			, placeCursor.getString(4), placeCursor.getString(5), placeCursor.getInt(6)
	        			, placeCursor.getString(7), placeCursor.getInt(8), placeCursor.getDouble(9)
	        			, placeCursor.getInt(10), placeCursor.getInt(11));
	        	task.setPlace(place);
	    		}
	    		placeCursor.close();
	    	}
	    	
	    	if (!db.isOpen())db=this.getDatabase();
        	Cursor connectedUsersCursor=db.query("User_has_Task", null, "Task_id = ?",
        			new String[] { ""+task.getId() }, null, null, null, null);
        					ArrayList<String> userIds=new ArrayList<String>();
        					while (connectedUsersCursor.moveToNext()) {
        						userIds.add(""+connectedUsersCursor.getInt(0)); //User_id
        					
        							}
        					connectedUsersCursor.close();
        					if(userIds.size()>0)task.setUsersOnTask(helper.getUserDao().getUsersByIds(userIds));
	    	
	    	tasks.add(task);
	    }
	    cursorll.close();
	    // Sorted by reminder date
	    Collections.sort(tasks, new Comparator<Task>(){

			@Override
			public int compare(Task lhs, Task rhs) {
				return lhs.getReminderDate().compareTo(rhs.getReminderDate());
			}
	    	
	    });
		
		return tasks;
	}

	/**
	 * Removes the task, its user links and its alarms.
	 */
	public void deleteTask(long taskId) {
		// The link rows are removed before the task row. Both alarm cancellations run even when no
		// row had this id.
		SQLiteDatabase db=this.getDatabase();
		db.delete("User_has_Task", "Task_id=?", new String[] { ""+taskId });
		db.delete("Task", "id=?", new String[] { ""+taskId });
		AlarmScheduler.getInstance(helper.getContext()).cancelAlarm(taskId);
		RecurrentAlarmScheduler.getInstance(helper.getContext()).cancelRecurrentAlarm(taskId);
	}

	/**
	 * Synchronized so that concurrent first calls open the database only once. After the first
	 * call, the cached handle is returned with no further work.
	 */
	private synchronized SQLiteDatabase getDatabase() {
		if (database == null) {
			database = helper.getWritableDatabase();
		}
		return database;
	}
}
