/*
 * Walks the user through a four-step picker on the watch that chooses a location, a date, a time
 * and someone to share a task with. Each step is a new MainActivity started by the step before it,
 * and the step number and every choice made so far travel in intent extras. The date and time
 * steps are skipped in place when TimeParser finds nothing in the task text. The last step passes
 * all the values to TaskSummaryActivity.
 */
package com.alrero.unltd.mk.projectmarko.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.wearable.view.WearableListView;
import android.widget.TextView;

import com.alrero.unltd.mk.projectmarko.R;
import com.alrero.unltd.mk.projectmarko.ai.TimeParser;

import java.util.ArrayList;
import java.util.List;

import unnamed.LocationSuggestionItem;
import unnamed.SuggestionItem;
import unnamed.SuggestionListAdapter;
import unnamed.ShareSuggestionItem;

public class MainActivity extends Activity {
    private WearableListView suggestionList;
    private ArrayList<String> locationSuggestions;
    private ArrayList<String> shareSuggestions;
    /**
     * Index of the current step: 0 location, 1 date, 2 time, 3 share. It also indexes the header
     * array in loadSuggestions.
     */
    int state = 0;
    private String task = "";
    /**
     * date, time and location hold the choices carried forward. Each is null when the "No ..."
     * entry was picked or the intent passed no value.
     */
    private String date;
    private String time;
    private String location;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        loadSuggestions();
    }

    @Override
    protected void onResume() {
        super.onResume();

        loadSuggestions();
    }

    /**
     * Runs from both onCreate and onResume, so on first launch it runs twice and each run rebuilds
     * the list from the launching intent. Because state is read again from the intent here, a skip
     * made in an earlier pass is redone rather than added to.
     */
    private void loadSuggestions() {
        state = getIntent().getIntExtra("STATE_EXTRA", 0);
        suggestionList = (WearableListView) findViewById(R.id.suggestionList);
        List<SuggestionItem> suggestions = new ArrayList<>();

        task = getIntent().getStringExtra("task");
        date = getIntent().getStringExtra("TASK_DATE");
        time = getIntent().getStringExtra("TASK_TIME");
        location = getIntent().getStringExtra("TASK_LOCATION");
        locationSuggestions = getIntent().getStringArrayListExtra("TASK_LOCATION_SUGGESTIONS");
        shareSuggestions = getIntent().getStringArrayListExtra("TASK_SHARE_SUGGESTIONS");

        if (state == 0) {
            suggestions.add(new LocationSuggestionItem("No location", null));
            for (final String suggestion : locationSuggestions) {
                suggestions.add(new LocationSuggestionItem(suggestion, MainActivity.this));
            }
        }

        // These are separate ifs, not else-ifs, so a step with no suggestions falls through. For
        // example, state 1 with no dates becomes 2 and the time list is built in the same pass;
        // with no times either, it reaches 3.
        if (state == 1) {
            List<String> dates = TimeParser.getInstance().getDate(task);
            if (dates.size() == 0) {
                state = state + 1;
            } else {
                suggestions.add(new SuggestionItem("No date"));
                for (String date : dates) {
                    suggestions.add(new SuggestionItem(date));
                }
            }
        }

        if (state == 2) {
            List<String> times = TimeParser.getInstance().getTime(task);
            if (times.size() == 0) {
                state = state + 1;
            } else {
                suggestions.add(new SuggestionItem("No time"));
                for (String time : times) {
                    suggestions.add(new SuggestionItem(time));
                }
            }
        }

        if (state == 3) {
            // With nobody to share with, the summary opens at once with an empty share, and this
            // step finishes so that onResume does not open it a second time.
            if (shareSuggestions.size() == 0) {
                openSummary("");
                finish();
            } else {
                suggestions.add(new ShareSuggestionItem("Don't share it", 0));
                for (String share : shareSuggestions) {
                    suggestions.add(new ShareSuggestionItem(share, 1));
                }
            }

        }

        // Indexed by state after any skipping, so the title matches the list actually shown.
        String[] headers = new String[]{"Pick location", "Pick date", "Pick time", "Share with"};
        TextView header = (TextView) findViewById(R.id.suggestionTitle);
        header.setText(headers[state]);

        // Provide the list with a data adapter and click listener
        suggestionList.setAdapter(new SuggestionListAdapter(suggestions, this));
        suggestionList.setClickListener(new WearableListView.ClickListener() {
            @Override
            public void onClick(WearableListView.ViewHolder viewHolder) {
                if (state < 3) {
                    SuggestionListAdapter.SuggestionViewHolder holder = (SuggestionListAdapter.SuggestionViewHolder) viewHolder;
                    SuggestionItem clicked = holder.getItem();

                    if (state == 1) {
                        // Position 0 is always the "No date" entry added first, so picking it
                        // clears the value instead of storing its text.
                        if (holder.getAdapterPosition() == 0) {
                            date = null;
                        } else {
                            date = clicked.getText();
                        }
                    }

                    if (state == 2) {
                        if (holder.getAdapterPosition() == 0) {
                            time = null;
                        } else {
                            time = clicked.getText();
                        }
                    }

                    if (state == 0) {
                        if (holder.getAdapterPosition() == 0) {
                            location = null;
                        } else {
                            location = clicked.getText();
                        }
                    }

                    // The new instance gets state + 1 and every value collected so far. Each step
                    // reads only its own intent, so any extra left out here is lost for the rest
                    // of the flow.
                    Intent nextStep = new Intent(MainActivity.this, MainActivity.class);  //you pass the class to be loaded here

                    nextStep.putExtra("STATE_EXTRA", state + 1);

                    nextStep.putExtra("task", task);
                    nextStep.putExtra("TASK_DATE", date);
                    nextStep.putExtra("TASK_TIME", time);
                    nextStep.putExtra("TASK_LOCATION", location);
                    nextStep.putStringArrayListExtra("TASK_LOCATION_SUGGESTIONS", locationSuggestions);
                    nextStep.putStringArrayListExtra("TASK_SHARE_SUGGESTIONS", shareSuggestions);

                    startActivity(nextStep);
                } else {
                    SuggestionListAdapter.SuggestionViewHolder holder = (SuggestionListAdapter.SuggestionViewHolder) viewHolder;
                    SuggestionItem clicked = holder.getItem();
                    // Position 0 is "Don't share it", which is passed on as an empty share.
                    if (holder.getAdapterPosition() == 0) {
                        openSummary("");
                    } else {
                        openSummary(clicked.getText());
                    }
                }
            }

            @Override
            public void onTopEmptyRegionClick() {
            }
        });

        try {
            // Position 1 is the first real suggestion, since every list built above begins with
            // its "No ..." entry.
            suggestionList.scrollToPosition(1);
        } catch (Exception e) {
            //do nothing
        }
    }

    /**
     * Hands the current task, date, time and location, plus the given share, to the summary
     * screen.
     */
    private void openSummary(String share) {

        Intent intent = new Intent(this, TaskSummaryActivity.class);

        intent.putExtra("task", task);
        intent.putExtra("TASK_DATE", date);
        intent.putExtra("TASK_TIME", time);
        intent.putExtra("TASK_LOCATION", location);
        intent.putExtra("TASK_SHARE", share);

        // NEW_TASK together with CLEAR_TASK clears the existing task first, so the stacked picker
        // instances are removed and Back does not lead into the picker again.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        startActivity(intent);
    }

}
