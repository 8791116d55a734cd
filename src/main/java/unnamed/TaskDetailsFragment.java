/*
 * Shows one task: its text, location, time, date and shared users, plus a map and controls to
 * reserve, share and complete it. newInstance puts the task JSON in the arguments, and onCreate
 * restores it and starts a task load when no sticky TaskList exists. onCreateView looks up the
 * views and wires the controls, onActivityCreated fills the text fields, and each sticky TaskList
 * delivered between onStart and onStop fills them again from the matching task. The reserved and
 * completed flags change only on screen until onStop sends them through TaskManager. boundsCount
 * is reset in onCreateView and added to by onMapReady, addMarker and addPlacesOnMap to choose the
 * camera move.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alrero.unltd.mk.projectmarko.R;
import com.alrero.unltd.mk.projectmarko.activity.CreateTaskActivity;
import com.alrero.unltd.mk.projectmarko.activity.ShareActivity;
import com.alrero.unltd.mk.projectmarko.dao.TaskManager;
import com.alrero.unltd.mk.projectmarko.fragment.TaskMapFragment;
import com.alrero.unltd.mk.projectmarko.model.Place;
import com.alrero.unltd.mk.projectmarko.model.Task;
import com.alrero.unltd.mk.projectmarko.model.User;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Modifier;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import de.greenrobot.event.EventBus;

/**
 * The fragment is its own map callback; getMapAsync in onCreateView hands it to the
 * SupportMapFragment, which then calls onMapReady.
 */
public class TaskDetailsFragment extends BaseFragment implements OnMapReadyCallback{
	private TextView descriptionText;
	private TextView locationText;
	private TextView timeText;
	private TextView dateText;
	private View timeDateDivider;
	/**
	 * The user's last known position, set in onMapReady; it stays null when no location could be
	 * read, and addPlacesOnMap reads it to find the nearest place.
	 */
	private LatLng currentLatLng;
	private Button viewMoreButton;
	private RecyclerView userList;
	private TextView notSharedLabel;
	private LinearLayout reserveContainer;
	private LinearLayout shareContainer;
	private LinearLayout completeContainer;
	private ImageView reserveButton;
	private ImageView completeButton;
	private ImageView detailsImage;
	private TextView reservedByLabel;
	private TextView reserveLabel;
	private RecyclerView.Adapter userAdapter;
	private HorizontalLayoutManager userLayoutManager;
	private TextView importedFromCalLabel;
	private User currentUser;
	private Task task;
	/**
	 * How many points went into the camera bounds builder; 2 or more fits the bounds, 1 centres on
	 * that point, 0 leaves the camera where it is.
	 */
	private int boundsCount;
	/**
	 * Matched in onActivityResult; only results coming back with this code are handled.
	 */
	public final int shareRequestCode = 1;
	/**
	 * Set or cleared by toggleComplete; onStop checks it before the reserve flag, so a completed
	 * task never also sends a reserve change.
	 */
	public boolean completed = false;
	/**
	 * True when the task shows as reserved, whether the current user tapped reserve or
	 * updateReservedState found status 2.
	 */
	public boolean reserved = false;

	/**
	 * The task goes into the arguments as JSON and is also kept in the field. onCreateView needs
	 * the field before onActivityCreated rebuilds it from the JSON; when the system recreates the
	 * fragment, onCreate rebuilds it first.
	 */
	public static TaskDetailsFragment newInstance(Task task) {			
		TaskDetailsFragment taskDetailsFragment = new TaskDetailsFragment();
		// Only static and volatile fields are skipped, which replaces Gson's default exclusion, so
		// transient fields are written too; onCreate, onActivityCreated and openShare build the
		// same configuration so the JSON reads back the same way.
		Gson gson = new GsonBuilder().excludeFieldsWithModifiers(
				Modifier.STATIC, Modifier.VOLATILE).create();

		Bundle args = new Bundle();
		args.putString("EXTRA_TASK_DATA", gson.toJson(task));
		taskDetailsFragment.setArguments(args);
		taskDetailsFragment.task = task;
		return taskDetailsFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this flag the host does not call onCreateOptionsMenu, so the edit item would
		// never appear.
		setHasOptionsMenu(true);
		if (task == null){
			task = new GsonBuilder().excludeFieldsWithModifiers(Modifier.STATIC, Modifier.VOLATILE).create()
					.fromJson(getArguments().getString("EXTRA_TASK_DATA"), Task.class);
		}

		// A TaskList already posted as sticky reaches onEventMainThread as soon as onStart
		// registers; when none exists, a load of all tasks is started so that one arrives later.
		TaskList taskList = EventBus.getDefault().getStickyEvent(TaskList.class);
		if (taskList == null){
			TaskManager.startGetAllTasks(getActivity());
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_edit_task, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onStart() {
		super.onStart();
		// registerSticky delivers the latest TaskList at once; onStop unregisters, so updates only
		// arrive while the fragment is started.
		EventBus.getDefault().registerSticky(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent i;
		switch(item.getItemId()) {
		case R.id.menu_edit_task:			
			i = new Intent(getActivity(), CreateTaskActivity.class);
			i.putExtra("EXTRA_TASK_ID", task.getId());
			// The editor is opened by the task's local id; request code 2 differs from
			// shareRequestCode, so onActivityResult does not react to what the editor returns.
			startActivityForResult(i, 2);
			break;
		default:
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public String getTitle() {
		// No title is given for this screen.
		return null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Inflate the layout for this fragment
		View v = inflater.inflate(R.layout.task_details_fragment, container, false);

		// Get number of added bounds so we know if we need to
		// zoom out or not
		boundsCount = 0;

		descriptionText = (TextView)v.findViewById(R.id.taskDescTv);
		locationText = (TextView)v.findViewById(R.id.taskLocationTv);
		timeText = (TextView)v.findViewById(R.id.taskTimeReminder);
		dateText = (TextView)v.findViewById(R.id.taskDateReminder);
		timeDateDivider = v.findViewById(R.id.timeDateDivider);
		notSharedLabel = (TextView)v.findViewById(R.id.taskNotShared);
		viewMoreButton = (Button)v.findViewById(R.id.btnViewMore);
		userList = (RecyclerView)v.findViewById(R.id.taskUserList);
		// The avatar list uses a horizontal layout manager and is marked fixed size, so
		// RecyclerView skips re-measuring itself when its adapter changes.
		userList.setHasFixedSize(true);
		userList.setClickable(false);
		userLayoutManager = new HorizontalLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
		userList.setLayoutManager(userLayoutManager);
		reserveLabel = (TextView)v.findViewById(R.id.reserveTaskLabel);

		// The current user is read from the local database; the reserve checks below and
		// updateReservedState compare task users and reservedBy against it.
		currentUser = MarkoDatabaseHelper.getInstance(getActivity()).getUserDao().getCurrentUser();

		// With neither a fixed place nor a place type there is nothing to map, so the map and the
		// view-more button are hidden and one of the stock images is shown instead; otherwise the
		// map loads asynchronously and onMapReady runs later.
		if(task.getPlace() == null && task.getPlaceType() == null){
			v.findViewById(R.id.taskDetailsMap).setVisibility(View.GONE);
			viewMoreButton.setVisibility(View.GONE);

			detailsImage = (ImageView)v.findViewById(R.id.taskDetailsImage);
			detailsImage.setVisibility(View.VISIBLE);
			setRandomBackground(detailsImage);
		}
		else {
			((SupportMapFragment) getChildFragmentManager()
					.findFragmentById(R.id.taskDetailsMap)).getMapAsync(this);
		}

		// CHECK WHETHER TO ENABLE/DISABLE RESERVATION BUTTON
		reserveContainer = (LinearLayout)v.findViewById(R.id.reserveBtnContainer);
		reserveButton = (ImageView)v.findViewById(R.id.taskReserveBtn);

		// An empty user list means the task is not shared; the reserve control is greyed out, and
		// neither branch below attaches a click listener for this case.
		if (task.getUsersOnTask().size() < 1){
			reserveButton.setImageResource(R.drawable.task_screen_single_reserve_icon_disabled);
			reserveLabel.setAlpha(0.5f);
		}

		shareContainer = (LinearLayout)v.findViewById(R.id.shareBtnContainer);

		//PREPING COMPLETE FUNCTIONALITY
		completeContainer = (LinearLayout) v.findViewById(R.id.complBtnContainer);
		completeButton = (ImageView)v.findViewById(R.id.taskComplBtn);
		reservedByLabel = (TextView)v.findViewById(R.id.textReservedBy);
		importedFromCalLabel = (TextView) v.findViewById(R.id.importedFromCal);

		Logger.debug("RESERVE task task.status == " + task.getStatus() + " == 2");
		//CHECKING IF TASK IS ALREADY AVTIVE
		if (task.getStatus() == 2){
			updateReservedState();
		}

		Logger.debug("share testing usersOnTask = " + task.getUsersOnTask());
		Logger.debug("RESERVE task task.getStatus = " + task.getStatus() + "=2");
		// The calendar flag is an int; only the value 1 shows the imported-from-calendar label.
		if(task.isGoogleCalendarEvent() == 1){
			importedFromCalLabel.setVisibility(View.VISIBLE);
		}
		//CHECK IF CURRENT USER IS ONLY ONE PRESENT
		if (task.getUsersOnTask().size() == 1 && task.getUsersOnTask().contains(currentUser)){
			reserveButton.setImageResource(R.drawable.task_screen_single_reserve_icon_disabled);
			reserveLabel.setAlpha(0.5f);
		}
		else if(task.getUsersOnTask().size() > 1 || (task.getUsersOnTask().size() == 1 && task.getUsersOnTask().contains(currentUser) == false )){

			//PREPING RESERVE FUNCTIONALITY
			reserveContainer.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The tap only flips the flag and the icons; nothing is sent until onStop
					// compares the flag with the task's status.
					if(reserved){
						Logger.debug("RESERVE not reserving task");
						//UNRESERVING TASK UI
						reserved = false;
						reserveButton.setImageResource(R.drawable.task_screen_single_reserve_icon);
						reserveLabel.setAlpha(1f);
						reservedByLabel.setVisibility(View.INVISIBLE);
					}
					else {
						Logger.debug("RESERVE reserving task");
						//RESERVING TASK UI
						reserveButton.setImageResource(R.drawable.task_screen_single_reserve_icon_glowing);
						reservedByLabel.setText(R.string.you_reserved_the_task);
						reservedByLabel.setVisibility(View.VISIBLE);
						reserveLabel.setAlpha(1f);
						reserved = true;
					}

				}
			});

			//CHECKING IF TASK IS ALREADY AVTIVE
			if (task.getStatus() == 2){
				updateReservedState();
			}
		}
		//PREPING SHARE FUNCTIONALITY
		shareContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openShare();

			}
		});

		//PREPING COMPLETE FUNCTIONALITY
		completeContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {  
				toggleComplete();			
			}
		});
		return v;
	}

	/**
	 * Sets reserved and shows the reservation label; when reservedBy is not the current user's
	 * global id, the loop finds that user among the task's users, shows their name and disables
	 * every reserve control, and when no user matches, the label keeps the text it already had.
	 */
	private void updateReservedState(){
		reserved = true;
		if(currentUser.getGlobalId() != task.getReservedBy()){
			Logger.debug("RESERVE in taskIsReserved crated != reserverdby");
			ArrayList<User> usersOnTask = new ArrayList<User>();
			usersOnTask.addAll(task.getUsersOnTask());
			for (User user : task.getUsersOnTask()){
				Logger.debug("RESERVE in taskIsReserved user.getId " + user.getGlobalId() + " --> task.getReserverDy = " + task.getReservedBy());
				if(user.getGlobalId() == task.getReservedBy()){
					reservedByLabel.setText(getString(R.string.reserved_by) + " " + user.getName());
					reserveButton.setClickable(false);
					reserveButton.setImageResource(R.drawable.task_screen_single_reserve_icon_glowing);
					reserveLabel.setClickable(false);
					reserveContainer.setClickable(false);
					reserveContainer.setOnClickListener(null);
					reserveButton.setAlpha(0.5f);
					reserveLabel.setAlpha(0.5f);
					break;
				}
			}
		}
		else{
			reservedByLabel.setText(R.string.reserved_by_me);
			reserveButton.setImageResource(R.drawable.task_screen_single_reserve_icon_glowing);
		}
		reservedByLabel.setVisibility(View.VISIBLE);
	}

	@Override
	public void onStop() {
		super.onStop();
		//POST COMPLETED UPDATE ON TASK

		if (completed){
			// The status is set to 4 on the local copy before the completion request is started.
			task.setStatus(4);
			TaskManager.startCompleteTask(getActivity(), task.getId());
		}
		// updateReservedState also sets this flag for a task loaded with status 2, so only a change
		// the user made on this screen is sent: a reserve by the current user or an unreserve.
		else if (reserved != (task.getStatus() == 2)){
			task.setStatus(reserved ? 2 : 1);
			task.setReservedBy(reserved ? currentUser.getGlobalId() : 0);
			TaskManager.startReserveTask(getActivity(), task.getId(), reserved);
		}
		EventBus.getDefault().unregister(this);
	}

	/**
	 * The first tap marks the task completed on screen; a second tap restores the reserved label
	 * for a task with status 2, or hides the label otherwise.
	 */
	public void toggleComplete(){
		if (completed == false){
			reservedByLabel.setText(R.string.task_is_completed);
			reservedByLabel.setVisibility(View.VISIBLE);
			completed = true;
			completeButton.setImageResource(R.drawable.task_screen_single_complete_icon_glowing);	
		}
		else{
			completed = false;
			completeButton.setImageResource(R.drawable.task_screen_single_complete_icon);	
			if (task.getStatus() == 2){
				updateReservedState();		
			}
			else{
				reservedByLabel.setVisibility(View.INVISIBLE);
			}
		}	
	}

	private void openShare(){
		Logger.debug("Test");
		Intent shareIntent = new Intent(getActivity(), ShareActivity.class);
		Gson gson = new GsonBuilder().excludeFieldsWithModifiers(
				Modifier.STATIC, Modifier.VOLATILE).create();

		// The whole task goes to the share screen as JSON, written with the same Gson
		// configuration as the arguments.
		shareIntent.putExtra("com.alrero.unltd.mk.projectmarkoEXTRA_SHARE_TASK_JSON", gson.toJson(task));
		// An analytics event is recorded each time the share screen is opened.
		analytics.track("Add Task - Share Opened", null);
		
		startActivityForResult(shareIntent,
				shareRequestCode);	
	}
	/**
	 * The share screen returns the chosen friends; the task is stored with them and synced, as
	 * SharePersonFragment does when it is shown inside TaskActivity.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == shareRequestCode && resultCode == Activity.RESULT_OK) {
			// The result is a JSON list of users that replaces the task's user list; the task is
			// flagged for update, written to the local database, and a sync is started so the
			// change reaches the server.
			ArrayList<User> usersOnTask = new Gson().fromJson(
					data.getStringExtra("com.alrero.unltd.mk.projectmarkoEXTRA_SHARE_TASK_RESULT"),
					new TypeToken<ArrayList<User>>() {}.getType());
			task.setUsersOnTask(usersOnTask);
			task.setToBeUpdated(true);
			MarkoDatabaseHelper.getInstance(getActivity()).getTaskDao().addOrUpdateTask(task);
			TaskManager.startSyncTasks(getActivity());
		}
	}

	/**
	 * Shows one of the four stock backgrounds, chosen uniformly at random; a fresh Random is made
	 * for each call.
	 */
	public void setRandomBackground(ImageView detailsImage){		
		int[] backgroundIds = { R.drawable.task_screen_single_bg1, R.drawable.task_screen_single_bg2, R.drawable.task_screen_single_bg3, R.drawable.task_screen_single_bg4 }; 
		Random rand = new Random();
		int selectedBackground = backgroundIds[rand.nextInt(backgroundIds.length)];
		detailsImage.setImageResource(selectedBackground);
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {		
		Logger.debug("in onMapReady");
		googleMap.setMyLocationEnabled(true);
		googleMap.getUiSettings().setMapToolbarEnabled(false);
		// Initialize a new LatLngBounds which we can
		// use to center the map according to the
		// location of the current task as well as the
		// location of the user
		LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();		
		currentLatLng = null; 
		try {
			// Any exception while copying the last location is caught, which leaves currentLatLng
			// null and boundsCount unchanged, so the map then frames only the task's place.
			Location userLoc = new Location(LocationUpdater.getInstance().getLastLocation());
			currentLatLng = new LatLng(userLoc.getLatitude(), userLoc.getLongitude());
			boundsBuilder.include(currentLatLng);
			boundsCount += 1;
		}
		catch(Exception e){
			e.printStackTrace();
		}

		// Adding map markers
		if(task.getPlaceType() == null){
			Place myPlace = task.getPlace();
			addMarker(googleMap, myPlace.getName(), myPlace.getLocation(), boundsBuilder);	
		}
		else{
			// Without the user's location no place is known to be near.
			ArrayList<Place> places = currentLatLng == null ? null : MarkoDatabaseHelper.getInstance(getActivity()).getPlaceDao().getPlacesNear(task.getPlaceType().getId(), currentLatLng, 1000.0);
			addPlacesOnMap(googleMap, places, boundsBuilder);  	
		}

		// Drawing map with markers and centered into focused point
		if(boundsCount >= 2){
			googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), 150)); 
		}
		// A single point, the user's or the place's, is centred; with none the camera stays.
		else if(boundsCount == 1){
			googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(boundsBuilder.build().getCenter(), 14.0f)); 
		}

		Logger.debug("in onMapReady, after move camera");

		// Setting onclick event on button
		Button viewMoreBtn = (Button)getActivity().findViewById(R.id.btnViewMore);
		viewMoreBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Create and go to the second fragment
				// which resides on a second map screen
				TaskMapFragment taskMapFragment = TaskMapFragment.newInstance(task.getGlobalId(), task.getText());
				FragmentManager fManager = getFragmentManager();
				FragmentTransaction fTransaction = fManager.beginTransaction();
				fTransaction.add(R.id.mapFragmentContainer, taskMapFragment);
				fTransaction.addToBackStack(null);
				fTransaction.commit();
			}
		});
	} 

	// Go over the places data and add all markers to the map
	public void addPlacesOnMap(GoogleMap googleMap, ArrayList<Place> places, LatLngBounds.Builder boundsBuilder){
		Logger.debug("addPlacesOnMap");

		if(googleMap != null){

			// All markers already on the map are removed before the places are added.
			googleMap.clear();

			if(places != null && places.size() > 0){
				Place closestPlace = places.get(0);
				double distance = 0;
				double smallestDistance = 1000000000; // some big value
				for(int i=0; i<places.size(); i++){
					Place currentPlace = places.get(i);  
					// Markers added here get no bounds builder, so they are drawn without counting
					// toward the camera framing.
					addMarker(googleMap, currentPlace.getName(), currentPlace.getLocation(), null);
					// Find closest place 
					if(i==0){
						closestPlace = currentPlace;
					}
					else{
						distance = GeoUtils.distanceMeters(currentLatLng, currentPlace.getLocation());
						if(currentLatLng != null && distance < smallestDistance){
							smallestDistance = distance;
							closestPlace = currentPlace;
						}
					}
				}

				// Only the chosen closest place joins the bounds, so the user's position and the
				// places together make at most 2 points and the camera fits those two.
				if(boundsBuilder != null){
					boundsBuilder.include(closestPlace.getLocation());
					boundsCount += 1;
				}
			}		
		}
	}

	/**
	 * Adds a marker and shows its info window; Google Maps keeps one info window open at a time,
	 * so with several markers the last one added keeps its window. A non-null builder also
	 * includes the point and adds one to boundsCount.
	 */
	public void addMarker(GoogleMap googleMap, String title, LatLng location, LatLngBounds.Builder boundsBuilder){
		Marker currentPlaceMarker = googleMap.addMarker(new MarkerOptions()
		.icon(BitmapDescriptorFactory.fromResource(R.drawable.map_marker_icon))
		.position(location)
		.title(title));
		currentPlaceMarker.showInfoWindow();
		if(boundsBuilder != null){
			boundsBuilder.include(location);
			boundsCount += 1;
		}
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Logger.debug("The arguments are " + getArguments() + " it contains task data " + getArguments().containsKey("EXTRA_TASK_DATA"));
		// Runs after onCreateView, so the text views exist; the task field is rebuilt from the
		// argument JSON before the details are filled.
		if(getArguments() != null && getArguments().containsKey("EXTRA_TASK_DATA")){
			Gson gson = new GsonBuilder().excludeFieldsWithModifiers(
					Modifier.STATIC, Modifier.VOLATILE).create();
			task = gson.fromJson(getArguments().getString(
					"EXTRA_TASK_DATA"), Task.class);
			Logger.debug("The task is " + task);
			fillOutTaskDetails(task);
		}
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * EventBus delivers this on the main thread; the task with the same local id is found in the
	 * list and its details are shown, while the task field stays as it was, so reserve, complete
	 * and share keep using it.
	 */
	public void onEventMainThread(TaskList taskList) {
		Logger.debug("edit in event catching TasksChangedEvent event = " + taskList.getTasks());
		int index = -1;
		List<Task> tasks = taskList.getTasks();
		for(int i = 0; i < tasks.size(); i++){
			if(tasks.get(i).getId() == task.getId()){
				index = i;
				break;
			}
		}

		// When the task is not in the list the index stays -1 and the screen is left unchanged.
		if(index != -1){
			fillOutTaskDetails(tasks.get(index));
		}
	}

	/**
	 * The parameter hides the task field, so everything below reads the task that was passed in.
	 */
	public void fillOutTaskDetails(Task task){
		Logger.debug("In the fillOutTaskDetails the task is " + task);
		descriptionText.setText(task.getText());

		if(task.getPlaceType() != null){		
			// Place type descriptions are loaded from the database on first use, in the language
			// named by the language string resource; the first description is the one shown.
			if(task.getPlaceType().getDescriptions() == null){
				task.getPlaceType().setDescription(MarkoDatabaseHelper.getInstance(
						getActivity()).getPlaceTypeDao()
						.getDescriptions(task.getPlaceType(), getString(R.string.language)));
			}
			locationText.setText(task.getPlaceType().getDescriptions().get(0).getDescription());
		}	
		else if(task.getPlace() != null){
			locationText.setText(task.getPlace().getName());
		}
		else {
			locationText.setText(getResources().getString(
					R.string.no_location_chosen));
		}

		if(task.getTime() != null){ 
			// The pattern gives the hour without a leading zero and two-digit minutes, such as
			// 9:05 or 17:30.
			SimpleDateFormat timeDateFormat = new SimpleDateFormat("H:mm");
			timeText.setText(timeDateFormat.format(task.getTime()));
		}
		else{ 
			timeText.setText(getResources().getString(R.string.no_time_chosen));
		}

		if(task.getDate() != null){
			// The pattern gives the short weekday, the short month name and a two-digit day.
			SimpleDateFormat taskDateFormat = new SimpleDateFormat("EEE MMM, dd");
			dateText.setText(taskDateFormat.format(task.getDate()));
		}
		else {
			dateText.setText(getResources().getString(R.string.no_date_chosen));
		}

		//loading share avatars
		List<User> usersOnTask = task.getUsersOnTask();
		User currentUser = MarkoDatabaseHelper.getInstance(getActivity()).getUserDao().getCurrentUser();
		// The current user is added to the task's own user list, so a size above 1 means at least
		// one other person shares the task: a list [friend] becomes [friend, current] and shows
		// avatars, while an empty list becomes [current] and shows the not-shared label.
		if (usersOnTask != null && usersOnTask.contains(currentUser) == false)
			usersOnTask.add(currentUser);

		if(usersOnTask != null && usersOnTask.size() > 1){	
			Logger.debug("The users on this tasks are? " + task.getUsersOnTask());
			userAdapter = new AvatarAdapter(usersOnTask, currentUser);
			userList.setAdapter(userAdapter);          
			userList.setVisibility(View.VISIBLE);
			notSharedLabel.setVisibility(View.GONE);
		}
		else{
			userList.setVisibility(View.GONE);
			notSharedLabel.setVisibility(View.VISIBLE);
		}    
	}
}
