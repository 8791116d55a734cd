/*
 * Settings screen that binds notification frequency and radius sliders, a hidden sound switch and
 * a calendar-import toggle to the shared app preferences. The import path runs from the button
 * click through a calendar query, a multi-choice dialog of calendar names, and the import itself,
 * which turns each current event of a chosen calendar into a saved task. The dialog, its OK
 * handler and the import share the index-keyed calendar maps held in fields. Turning import off
 * completes the calendar tasks already in the database.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;

import com.alrero.unltd.mk.projectmarko.R;
import com.alrero.unltd.mk.projectmarko.activity.MarkOActivity;
import com.alrero.unltd.mk.projectmarko.dao.TaskManager;
import com.alrero.unltd.mk.projectmarko.model.Task;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import me.everything.providers.android.calendar.Calendar;
import me.everything.providers.android.calendar.CalendarProvider;
import me.everything.providers.android.calendar.Event;
import me.everything.providers.core.Data;

public class SettingsFragment extends BaseFragment implements View.OnClickListener{

    private SeekBar frequencySeekBar;
    private SeekBar radiusSeekBar;
    private LinearLayout unlockCodesLayout;
    private Button importButton;
    /**
     * Counts taps on the unlock area since the last onResume; the unlock dialog opens once it
     * passes five.
     */
    private int tapCount;
    private Switch rapSwitch;
    private final String logTag = getClass().getSimpleName();
    /**
     * Calendars ticked in the dialog, keyed by the decimal string of their dialog index, with the
     * calendar name as value.
     */
    private Map<String, Object> selectedCalendars;
    /**
     * Calendars that were ticked when the dialog opened, keyed the same way as selectedCalendars,
     * so the two maps can be compared after OK.
     */
    private Map<String, Object> originalCalendars;
    /**
     * Names present in originalCalendars but missing from selectedCalendars after OK is pressed.
     */
    private List<String> removedCalendars;
    private boolean calendarsChanged = false;


    /**
     * Takes no arguments; the empty Bundle only ensures getArguments() is not null.
     */
    public static SettingsFragment newInstance() {
        SettingsFragment fragment = new SettingsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * Inflates the layout, wires every listener, and sets the import button's look from the stored
     * import flag; slider positions are restored later in onResume, not here.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_settings, container, false);
        frequencySeekBar = (SeekBar) root.findViewById(R.id.notificationFrequencySeekBar);
        radiusSeekBar = (SeekBar) root.findViewById(R.id.notificationRadiusSeekBar);

        importButton = (Button) root.findViewById(R.id.importGoogleEvents);

        if(AppPreferences.getInstance(getActivity()).isImportCalendarEvents()){
            importButton.setBackgroundResource(R.drawable.grey_button_selector);
            importButton.setText(R.string.imported_tasks);
        }

        frequencySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // fromUser is not checked, so the setProgress calls in onResume also reach this
                // listener when they change the value, writing the same value back and sending an
                // analytics event.
                AppPreferences.getInstance(getActivity()).setNotificationFrequency(progress);
                analytics.track("Notification frequency changed", createJson("frequency", String.valueOf(progress)));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        radiusSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                AppPreferences.getInstance(getActivity()).setNotificationRadius(progress);
                analytics.track("Radius changed", createJson("radius", String.valueOf(progress)));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        unlockCodesLayout = (LinearLayout) root.findViewById(R.id.unlockCodesArea);
        unlockCodesLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tapCount++;
                // The sixth tap opens the dialog, and every further tap opens it again until
                // onResume sets the count back to zero.
                if(tapCount > 5) {
                    showUnlockDialog();
                }
            }
        });
        rapSwitch = (Switch) root.findViewById(R.id.rapNotification);
        rapSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The switch stays hidden until the unlock phrase is entered, so this listener
                // only runs after it has been shown.
                AppPreferences.getInstance(getActivity()).setNotificationRapSound(isChecked);
            }
        });
       importButton.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v) {
               // Any exception from the calendar query, dialog or task completion is logged and
               // dropped, leaving the screen open.
               try{
                    onImportButtonClick();
               } catch (Exception ex) {
                   Logger.debug("Calendar integration exception on googleImportButtonClick exception = " + ex.getMessage());
               }

           }
       });
        return root;
    }

    /**
     * Builds the list of calendar names for the dialog, skipping system-style calendars, and opens
     * the dialog only if the provider returned at least one calendar.
     */
    private void showCalendars(){
        // TreeMap keeps keys in ascending order, so the values array built from it matches the
        // dialog's item indexes.
        Map<Integer, String> calendarNamesId = new TreeMap<>();
        CalendarProvider calendarProvider = new CalendarProvider(getActivity());
        List<Calendar> calList = new ArrayList<Calendar>();
        Data<Calendar> calData = null;
        int i = 0;
        try {
            // A NoSuchFieldError is caught separately because it is an Error and would not be
            // caught by the Exception clause.
            calData = calendarProvider.getCalendars();
            calList = calData.getList();
        } catch (NoSuchFieldError ex) {
            Logger.error("Calendar integration in showcalendars after getting list exception = "+ ex.getMessage());
        }catch (Exception e){
            Logger.error("Calendar integration in showcalendars after getting list exception = "+ e.getMessage());
        }
        // If the query failed, calList is still the empty list, so no dialog is shown.
        if(calList.size() != 0 && calData!= null) {
            for (int j = 0; j < calList.size(); j++) {
                Calendar cal = calList.get(j);
                Logger.debug("marija calendar name: " + cal.name);
                if (cal.name != null) {
                    // Names containing Birthdays, Holidays, Contacts or Phone, and owner accounts
                    // containing "import", are left out of the dialog.
                    if (!(cal.name.contains("Birthdays") || cal.name.contains("Holidays") || cal.name.contains("Contacts")
                            || (cal.ownerAccount != null && cal.ownerAccount.contains("import")) || cal.name.contains("Phone"))) {
                        if (cal.name != null) {
                            // i counts only kept calendars, so keys run 0, 1, 2 with no gaps even
                            // when calendars are skipped; for example, if the second of three
                            // calendars is filtered out, the others get keys 0 and 1.
                            calendarNamesId.put(i, cal.name);
                            i++;
                        }
                    }
                }
            }
            try {
                showCalendarDialog(calendarNamesId);
            } catch (NoSuchFieldError ex) {
                Logger.debug("calendar integration catched NoSuchFieldError onShowDialogCalendar exception = " + ex.getMessage());
            }catch (Exception e){
                Logger.debug("calendar integration catched exception onShowDialogCalendar exception = " + e.getMessage());
            }
        }
    }
    /**
     * Opens a multi-choice dialog, ticking each name already stored among the synced calendars; on
     * OK it saves the ticked names, records which were removed and starts the import.
     */
    private void showCalendarDialog(final Map<Integer, String> calendarNames){
        if(selectedCalendars==null){
            selectedCalendars = new HashMap<>();
            for(Map.Entry<Integer, String> item : calendarNames.entrySet()){
                selectedCalendars.put(String.valueOf(item.getKey()),item.getValue());
            }
        }
        // Rebuilt on every opening so the comparison after OK is made against this dialog's
        // starting state.
        originalCalendars = new HashMap<>();
        List<Boolean> checked = new ArrayList<Boolean>();
        Set<String> calendars = AppPreferences.getInstance(getActivity()).getSyncedCalendars();
        for (Map.Entry<Integer, String> item : calendarNames.entrySet()) {
            // Matching is by calendar name, so two calendars with the same name are both ticked if
            // that name is stored.
            if (calendars.contains(String.valueOf(item.getValue()))) {
                checked.add(true);
                originalCalendars.put(String.valueOf(item.getKey()), item.getValue());
            } else {
                checked.add(false);
            }
        }
        // setMultiChoiceItems needs a primitive array whose order matches calArray, which the loop
        // above preserves by walking the same sorted map.
        boolean[] boolarray = new boolean[checked.size()];
        for(int i = 0; i < checked.size(); i++){
            boolarray[i] = checked.get(i);
        }
        removedCalendars = new ArrayList<String>();
        // Reset to a copy of the starting ticks, so toggles in the dialog begin from what the user
        // sees.
        selectedCalendars = new HashMap<>();
        selectedCalendars.putAll(originalCalendars);
        String[] calArray = calendarNames.values().toArray(new String[calendarNames.size()]);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.CustomDialog);
        builder.setTitle("Your calendars")
                .setMultiChoiceItems(calArray, boolarray , new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        // which is the item index, which equals the map key because the keys run
                        // from zero without gaps.
                        if(isChecked){
                            selectedCalendars.put(String.valueOf(which), calendarNames.get(which));
                        }
                        else if(selectedCalendars.containsKey(String.valueOf(which))){
                            selectedCalendars.remove(String.valueOf(which));
                        }
                    }
                }).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // TreeSet stores the names sorted and collapses duplicate names into one entry.
                Set<String> stringSet = new TreeSet<String>();
                for(Map.Entry<String,Object> item : selectedCalendars.entrySet()){
                    stringSet.add(item.getValue().toString());
                }
                AppPreferences.getInstance(getActivity()).setSyncedCalendars(stringSet);

                // Map equality compares both index keys and names, so any change in the set of
                // ticked rows marks the calendars as changed.
                if(!(selectedCalendars.equals(originalCalendars))){
                    calendarsChanged = true;
                }
                // Must run before importCalendarEvents so it compares against the selection the
                // user confirmed.
                removedCalendars = getRemovedCalendars();
                importCalendarEvents(selectedCalendars);
            }
        })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                ;

        builder.show();
    }
    /**
     * Compares by name: with original {0: A, 1: B} and selected {1: B, 2: C}, the result is [A].
     */
    private List<String> getRemovedCalendars(){
        List<String> removed = new ArrayList<String>();
        for(Object item : originalCalendars.values()){
            String name = item.toString();
            if(!selectedCalendars.containsValue(item)){
                removed.add(name);
            }
        }
        return removed;
    }
    /**
     * Toggles calendar import: turning it on opens the calendar dialog, and turning it off
     * completes the imported tasks.
     */
    private void onImportButtonClick() {
        if(!AppPreferences.getInstance(getActivity()).isImportCalendarEvents()){
            // The flag and button are switched before the calendar query runs, so they stay
            // switched even if no dialog appears or it is cancelled.
            AppPreferences.getInstance(getActivity()).setImportCalendarEvents(true);
            importButton.setBackgroundResource(R.drawable.grey_button_selector);
            importButton.setText(R.string.imported_tasks);

            showCalendars();

        } else {
            importButton.setBackgroundResource(R.drawable.blue_button_selector);
            importButton.setText(R.string.import_tasks);
            // Reads every task the DAO returns as a calendar task, in either import state.
            ArrayList<Task> tasks = MarkoDatabaseHelper.getInstance(getActivity()).getTaskDao().getCalendarTasks();
            for(int counter=0; counter<tasks.size(); counter++) {
                Task task = tasks.get(counter);
                // Tasks already at status 4 are skipped, so only the others are handed to
                // TaskManager for completion.
                if(task.getStatus()!=4){
                    Logger.debug("task is googleCalendarEvent " + task);
                    TaskManager.startCompleteTask(getActivity(), task.getId());
                }
            }
            // Cleared only after every task has been passed on, so an exception in the loop leaves
            // the flag set.
            AppPreferences.getInstance(getActivity()).setImportCalendarEvents(false);
        }
    }
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Restores the sliders from preferences on every return to the screen, marks this screen as
     * the active one, and requires the host to be a MarkOActivity for the toolbar title.
     */
    @Override
    public void onResume() {
        super.onResume();
        AppPreferences preferences = AppPreferences.getInstance(getActivity());
        frequencySeekBar.setProgress(preferences.getNotificationFrequency());
        radiusSeekBar.setProgress(preferences.getNotificationRadius());
        // onPause sets this back to 0, so the value is 2 only while the screen is resumed.
        AppPreferences.getInstance(getActivity()).setActiveFragment(2);
        analytics.track("Settings open", null);
        // Resetting here means the six taps must all happen within one visit to the screen.
        tapCount = 0;
        ((MarkOActivity)getActivity()).getToolbar().setTitle(getString(R.string.options));
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onPause() {
        super.onPause();
        AppPreferences.getInstance(getActivity()).setActiveFragment(0);
    }

    /**
     * Asks for a phrase in a plain text field; a matching entry reveals the sound switch and loads
     * its state from preferences.
     */
    private void showUnlockDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Hmmmmm...");
        builder.setMessage("a secret word you have?");
        final EditText secretInput = new EditText(getActivity());
        builder.setView(secretInput);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The input is lowercased first, so the comparison ignores the case of the letters
                // typed.
                if(secretInput.getText().toString().toLowerCase().equals("say whaaat?")) {
                    rapSwitch.setVisibility(View.VISIBLE);
                    rapSwitch.setChecked(AppPreferences.getInstance(getActivity()).isNotificationRapSound());
                }
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    @Override
    public String getTitle() {
        return getString(R.string.options);
    }
    /**
     * Formats the time of day in the device's default time zone with a 24-hour clock, for example
     * 14:05:00.
     */
    private String millisToTime(long milliSeconds) {
        DateFormat formatter = new SimpleDateFormat("HH:mm:ss");
        Date resultDate = new Date(milliSeconds);
        Logger.debug("time in millisToString " + formatter.format(resultDate));
        return formatter.format(resultDate);
    }
    /**
     * Formats only the calendar day in the default time zone, zero-padded as year-month-day.
     */
    private String millisToDate(long milliseconds){
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        Date resultDate = new Date(milliseconds);
        return formatter.format(resultDate);

    }
    private Long getCurrentTime(){
        Date currentDate =  new Date();
        return currentDate.getTime();
    }

    /**
     * Parses the joined date and time, moves it 35 minutes earlier and rebuilds both parts; an
     * input of 10:20:00 becomes 9:45:00 on the same day, and 00:20:00 becomes 23:45:00 on the day
     * before.
     */
    private String computeReminderDateTime(String time, String date){
        Logger.debug("timeMinusThirtyFiveMin");
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        String temp = date + " " +time;
        //minus 35 min 2100000

        try {
            Long timeToMillis = formatter.parse(temp).getTime();
            // 2100000 ms is 35 × 60 × 1000, that is 35 minutes.
            Long reminderMillis = timeToMillis - 2100000;

            java.util.Calendar calendar = java.util.Calendar.getInstance();
            calendar.setTimeInMillis(reminderMillis);
            String month;
            String day;
            String minutes;

            // Calendar.MONTH counts from zero, hence the + 1 before padding.
            if( (calendar.get(java.util.Calendar.MONTH )+1) <10){
                month = "0"+(calendar.get(java.util.Calendar.MONTH)+1);
            } else {
                month = ""+(calendar.get(java.util.Calendar.MONTH )+1);
            }
            if(calendar.get(java.util.Calendar.DAY_OF_MONTH)<10){
                day = "0"+(calendar.get(java.util.Calendar.DAY_OF_MONTH));
            } else {
                day = ""+(calendar.get(java.util.Calendar.DAY_OF_MONTH));
            }
            if( calendar.get(java.util.Calendar.MINUTE)<10){
                minutes = "0" +(calendar.get(java.util.Calendar.MINUTE));
            }else{
                minutes = ""+(calendar.get(java.util.Calendar.MINUTE));
            }

            // The hour is written without padding, but the seconds are always 00, whatever the
            // input seconds were.
            date = calendar.get(java.util.Calendar.YEAR)+"-"+ month +"-"+ day;
            time = calendar.get(java.util.Calendar.HOUR_OF_DAY) + ":" + minutes +":"+"00";

        } catch (ParseException e) {
            // If parsing fails, date and time keep their input values and are returned joined by
            // one space.
            e.printStackTrace();
        }
        Logger.debug("date " + date);
        Logger.debug("time " + time);
        // The result always holds exactly one space, which the caller relies on when it splits the
        // string back into date and time.
        return date + " " + time;
    }

    /**
     * Walks every device calendar whose name is among the selected values and saves a task for
     * each event that is not deleted or finished, unless a task with the same calendar id already
     * exists.
     */
    private void importCalendarEvents(Map<String, Object> selectedCalendars){
        CalendarProvider calendarProvider = new CalendarProvider(getActivity());
        List<Calendar> calList = calendarProvider.getCalendars().getList();

        for(int i = 0; i < calList.size(); i++) {

            Calendar calendar = calList.get(i);
            if (calendar.name != null) {
                if(!(calendar.name.contains("Birthdays")|| calendar.name.contains("Holidays")|| calendar.name.contains("Contacts") || calendar.name.contains("Phone"))){
                    // Unlike showCalendars, this filter does not check the owner account, so a
                    // calendar is imported whenever its name is in the selection.
                    if (!(selectedCalendars.containsValue(calList.get(i).name))){
                        continue;
                    }
                    // One provider query per selected calendar, fetching all of its events.
                    List<Event> events = calendarProvider.getEvents(calList.get(i).id).getList();

                    if(!(events.isEmpty())) {
                        for (int x = 0; x < events.size(); x++) {
                            Event event = events.get(x);
                            // Deleted events and events whose lastDate is already past are
                            // skipped; one that repeats for ever has no lastDate (0).
                            if (event.deleted || (event.lastDate != 0 && event.lastDate < getCurrentTime())) {
                                Logger.debug("get current date " + getCurrentTime());
                                continue;
                            } else {
                                String title = event.title;
                                // The reminder takes its date and time of day from dTStart.
                                String dateTime = computeReminderDateTime(millisToTime(event.dTStart), millisToDate(event.dTStart));

                                // Splitting on the single space gives the date as element 0 and
                                // the time as element 1.
                                String date = dateTime.split(" ")[0];
                                String time = dateTime.split(" ")[1];

                                Logger.debug("date in settings fragment " + date);
                                Logger.debug("time in settings fragment " + time);
                                String eventLocation = event.eventLocation;
                                Long id = event.id;
                                // The key joins account name and event id, so the same event id in
                                // two accounts maps to two separate tasks.
                                Task taskFromDb = MarkoDatabaseHelper.getInstance(getActivity()).getTaskDao().getTaskByCalendarId(event.accountName + "_" + id);
                                // Events with an empty or no title are never saved.
                                if (title != null && title.length() > 0) {
                                    // An event already stored as a task is left unchanged, even if
                                    // its title or time has since changed in the calendar.
                                    if (taskFromDb == null) {
                                        Logger.debug("taskFromDb in SettingsFragment is null");
                                        Task task = new Task(title, 0, 1, 200);
                                        if (time != null)
                                            task.setTimeReminder(time);
                                        else
                                            task.setTimeReminder(null);
                                        if (date != null)
                                            task.setDateReminder(date);
                                        else
                                            task.setDateReminder(null);

                                        task.setRecurrentReminder(null);

                                        task.setRecurringTimeMillis(0L);
                                        task.setPlace(null);
                                        task.setPlaceType(null);
                                        task.setGoogleCalendarEvent(1);
                                        // Stores the same key used in the lookup above, so running
                                        // the import again finds this task and does not duplicate
                                        // it.
                                        task.setCalendarId(event.accountName + "_" + id);

                                        TaskManager.startSaveTask(getActivity(), task);
                                    } else {
                                        Logger.debug("taskFromDb in SettingsFragment " + taskFromDb);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
