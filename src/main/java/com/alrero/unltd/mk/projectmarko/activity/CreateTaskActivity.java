/*
 * Builds a new Task or edits a stored one on a single screen. onCreate loads the task into the
 * shared task field, wires the views, and gives each view a listener that writes straight into
 * that task. The location box offers stored kinds of place next to Places predictions, and
 * choosing one sets either a place type or a place, never both. The date and time pickers store
 * text forms, and the speech recognizer fills the text box through onActivityResult. saveTask
 * copies the text and the recurrence into the task, passes it to TaskManager and finishes.
 */
package com.alrero.unltd.mk.projectmarko.activity;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TimePicker;

import com.alrero.unltd.mk.projectmarko.R;
import com.alrero.unltd.mk.projectmarko.dao.TaskManager;
import com.alrero.unltd.mk.projectmarko.model.AutoCompleteItem;
import com.alrero.unltd.mk.projectmarko.model.Place;
import com.alrero.unltd.mk.projectmarko.model.PlaceType;
import com.alrero.unltd.mk.projectmarko.model.Task;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.places.PlaceBuffer;
import com.google.android.gms.location.places.Places;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import unnamed.AppPreferences;
import unnamed.AutoCompleteAdapter;
import unnamed.MarkoDatabaseHelper;
import unnamed.LocationClient;
import unnamed.RecurrentItemAdapter;

/**
 * Creates a task, or edits the one given by EXTRA_TASK_ID: its text (typed or spoken), a place or
 * kind of place, a date and time reminder and how often it repeats.
 */
public class CreateTaskActivity extends MarkOActivity {

    /**
     * Request code for the speech recognizer; onActivityResult matches it to tell that result
     * apart from any other.
     */
    private static final int SPEECH_REQUEST_CODE = 0;

    /** Repeat intervals of the recurrent_items entries, in the same order. */
    private static final long[] RECURRING_MILLIS = {0L, 24L * 60 * 60 * 1000, 7L * 24 * 60 * 60 * 1000};

    private EditText textView;
    private AutoCompleteTextView locationView;
    private Button dateButton;
    private Button timeButton;
    private Spinner recurrenceView;
    private AutoCompleteAdapter locationAdapter;
    /**
     * Kept so that a chosen category, which carries only its description text, can be mapped back
     * to its PlaceType.
     */
    private ArrayList<PlaceType> placeTypes;
    /**
     * The one task being edited; every listener changes it in place and saveTask persists it.
     */
    private Task task;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MarkoDatabaseHelper helper = MarkoDatabaseHelper.getInstance(this);
        // A missing extra gives 0, which takes the new-task branch below.
        long taskId = getIntent().getLongExtra("EXTRA_TASK_ID", 0L);
        task = taskId > 0 ? helper.getTaskDao().getTaskById(taskId) : new Task("", 0, 1, 200);

        textView = (EditText) findViewById(R.id.createTaskText);
        locationView = (AutoCompleteTextView) findViewById(R.id.createTaskLocation);
        dateButton = (Button) findViewById(R.id.createTaskDateButton);
        timeButton = (Button) findViewById(R.id.createTaskTimeButton);
        recurrenceView = (Spinner) findViewById(R.id.createTaskRecurrence);

        // Kinds of place come from the store; places from the Places autocomplete.
        placeTypes = helper.getPlaceTypeDao().getAllPlaceTypes(getString(R.string.language));
        ArrayList<AutoCompleteItem> categories = new ArrayList<>();
        for (PlaceType placeType : placeTypes) {
            // The first description is both the text shown and the key matched on click; the null
            // place id marks the item as having no Places id.
            AutoCompleteItem item = new AutoCompleteItem(placeType.getDescriptions().get(0).getDescription(), null);
            // Setting an icon is what makes isCategory() return true for this item when it is
            // clicked.
            item.setIconResource(placeType.getTaskIconResource());
            categories.add(item);
        }
        locationAdapter = new AutoCompleteAdapter(this, R.layout.list_item_autocomplete, null, null, categories);
        locationView.setAdapter(locationAdapter);
        locationView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AutoCompleteItem item = locationAdapter.getAutoCompleteItem(position);
                // Clearing both first keeps place and kind of place exclusive; if no category
                // matches below, the task ends with neither.
                task.setPlaceType(null);
                task.setPlace(null);
                if (item.isCategory()) {
                    for (PlaceType placeType : placeTypes) {
                        // Matching is by the first description's text; the loop does not break, so
                        // if two types share that text, the last one wins.
                        if (placeType.getDescriptions().get(0).getDescription().equals(item.getDescription())) {
                            task.setPlaceType(placeType);
                        }
                    }
                } else {
                    // A place already in the local store is used directly, with no network call.
                    task.setPlace(MarkoDatabaseHelper.getInstance(CreateTaskActivity.this).getPlaceDao()
                            .getPlaceByPlaceId(item.getPlaceId()));
                    if (task.getPlace() == null) {
                        // A place not stored yet comes from the Places API by its id, through the location client
                        // that suggested it
                        try {
                            // The request runs asynchronously, so the task gains its place only
                            // when the callback runs, not before this click handler returns.
                            Places.GeoDataApi.getPlaceById(LocationClient.getInstance().getApiClient(), item.getPlaceId())
                                    .setResultCallback(new ResultCallback<PlaceBuffer>() {
                                        @Override
                                        public void onResult(PlaceBuffer places) {
                                            // On a failed status or an empty buffer the task is
                                            // left with no place.
                                            if (places.getStatus().isSuccess() && places.getCount() > 0) {
                                                Place place = Place.fromPlacesApiPlace(places.get(0));
                                                // Saving the place locally means the next pick of
                                                // the same id is found by getPlaceByPlaceId.
                                                MarkoDatabaseHelper.getInstance(CreateTaskActivity.this).getPlaceDao().save(place);
                                                task.setPlace(place);
                                            }
                                            // The buffer is released on both paths, after its
                                            // first place has been copied out by
                                            // fromPlacesApiPlace.
                                            places.release();
                                        }
                                    });
                        } catch (Exception e) {
                            // Any exception from reaching the client or sending the request ends
                            // the activity with an unchecked exception.
                            throw new IllegalStateException(e);
                        }
                    }
                }
            }
        });

        recurrenceView.setAdapter(new RecurrentItemAdapter(this, Arrays.asList(getResources().getStringArray(R.array.recurrent_items))));
        // Selects the spinner row whose interval equals the task's; if none matches, the spinner
        // keeps its default row.
        for (int i = 0; i < RECURRING_MILLIS.length; i++) {
            if (RECURRING_MILLIS[i] == task.getRecurringTimeMillis()) {
                recurrenceView.setSelection(i);
            }
        }

        dateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker always opens at today's date, even when the task already has a date.
                Calendar now = Calendar.getInstance();
                new DatePickerDialog(CreateTaskActivity.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        // DatePicker months start at 0, hence month + 1; the year is padded to
                        // four digits and month and day to two, so month 0, day 9 gives "-01-09"
                        // at the end.
                        task.setDateReminder(String.format("%04d-%02d-%02d", year, month + 1, dayOfMonth));
                        dateButton.setText(task.getDateReminder());
                    }
                }, now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH)).show();
            }
        });
        timeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar now = Calendar.getInstance();
                new TimePickerDialog(CreateTaskActivity.this, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        // Seconds are always 00; for example hour 9 and minute 5 give "09:05:00".
                        task.setTimeReminder(String.format("%02d:%02d:00", hourOfDay, minute));
                        timeButton.setText(task.getTimeReminder());
                    }
                }, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), true).show();
            }
        });
        findViewById(R.id.createTaskSpeakButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                displaySpeechRecognizer();
            }
        });
        findViewById(R.id.createTaskSaveButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveTask();
            }
        });

        // Only an existing task has values to show; a new task only gets the create title.
        if (taskId > 0) {
            textView.setText(task.getText());
            if (task.getPlaceType() != null) {
                // A kind of place takes priority over a place when both are set, and its shown
                // text matches the category item's description.
                locationView.setText(task.getPlaceType().getDescriptions().get(0).getDescription());
            } else if (task.getPlace() != null) {
                locationView.setText(task.getPlace().getName());
            }
            if (task.getDateReminder() != null) {
                dateButton.setText(task.getDateReminder());
            }
            if (task.getTimeReminder() != null) {
                timeButton.setText(task.getTimeReminder());
            }
        } else {
            setTitle(R.string.create_task_title);
        }

        // The null check stops the recognizer from starting again when the activity is recreated,
        // for example after rotation.
        if (savedInstanceState == null && getIntent().getBooleanExtra("displaySpeechRecognizer", false)) {
            displaySpeechRecognizer();
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_create_task;
    }

    /**
     * Asks the platform speech recognizer for the task's text; the result comes back in
     * onActivityResult.
     */
    private void displaySpeechRecognizer() {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        startActivityForResult(intent, SPEECH_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled recognition and results for other request codes leave the text unchanged.
        if (requestCode == SPEECH_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            ArrayList<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            // The first result is the recognizer's best match, and it replaces any text already
            // typed.
            textView.setText(results.get(0));
        }
    }

    private void saveTask() {
        task.setText(textView.getText().toString());
        // Position 0 is stored as a null label; any other position stores the row's shown text.
        task.setRecurrentReminder(recurrenceView.getSelectedItemPosition() > 0 ? (String) recurrenceView.getSelectedItem() : null);
        // For example, position 2 stores 604,800,000 ms.
        task.setRecurringTimeMillis(RECURRING_MILLIS[recurrenceView.getSelectedItemPosition()]);
        TaskManager.startSaveTask(this, task);
        // The result extra is set only during the first-task flow; otherwise the caller gets no
        // result data.
        if (AppPreferences.getInstance(this).isCreateFirstTask()) {
            setResult(Activity.RESULT_OK, new Intent().putExtra("CREATE_FIRST_TASK_RESULT", task.getText()));
        }
        finish();
    }
}
