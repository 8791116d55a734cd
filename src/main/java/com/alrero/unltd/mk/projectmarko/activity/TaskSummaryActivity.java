/*
 * Shows the finished task with its date and time, location and share target, then saves it by
 * messaging a connected node once a six-second delayed confirmation ends or is tapped. The layout
 * arrives through a WatchViewStub, so views are bound only after inflation completes. The
 * GoogleApiClient connects in onStart and disconnects in onStop. The task is serialised to JSON as
 * a TaskSummary and sent to a node that advertises the "create_task" capability. The send result
 * picks a success or failure ConfirmationActivity, and the summary then finishes.
 */
package com.alrero.unltd.mk.projectmarko.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.wearable.activity.ConfirmationActivity;
import android.support.wearable.view.DelayedConfirmationView;
import android.support.wearable.view.WatchViewStub;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.alrero.unltd.mk.projectmarko.R;
import com.alrero.unltd.mk.projectmarko.ai.LocationUtils;
import com.alrero.unltd.mk.projectmarko.model.TaskSummary;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.wearable.CapabilityApi;
import com.google.android.gms.wearable.CapabilityInfo;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableStatusCodes;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;

import unnamed.Logger;

public class TaskSummaryActivity extends Activity {
    private TextView taskText;
    private TextView locationText;
    private TextView shareText;
    private TextView dateText;
    private DelayedConfirmationView doneView;
    /**
     * Guards sendTask so the task goes out at most once, whether the timer runs out, the view is
     * tapped, or both.
     */
    private boolean sent = false;
    private GoogleApiClient apiClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task_summary);
        final WatchViewStub viewStub = (WatchViewStub) findViewById(R.id.task_sum_view_stub);
        // The stub inflates its layout asynchronously, so its views can only be looked up in this
        // callback.
        viewStub.setOnLayoutInflatedListener(new WatchViewStub.OnLayoutInflatedListener() {
            @Override
            public void onLayoutInflated(WatchViewStub stub) {
                bindViews(stub);
            }
        });
        apiClient = new GoogleApiClient.Builder(this).addApi(Wearable.API).build();
    }

    @Override
    protected void onStart() {
        super.onStart();
        apiClient.connect();
    }

    @Override
    protected void onStop() {
        super.onStop();
        apiClient.disconnect();
    }

    private void bindViews(WatchViewStub stub) {
        taskText = (TextView) stub.findViewById(R.id.summaryTaskText);
        taskText.setText(getIntent().getStringExtra("task"));

        locationText = (TextView) stub.findViewById(R.id.summaryTaskLocation);
        dateText = (TextView) stub.findViewById(R.id.summaryTaskDate);
        shareText = (TextView) stub.findViewById(R.id.summaryTaskShare);

        // Bundle.getString with a default also returns "" when the extra was stored as null, which
        // is how the picker passes a date, time or location that was not chosen.
        String date = getIntent().getExtras().getString("TASK_DATE", "");
        String time = getIntent().getExtras().getString("TASK_TIME", "");
        // Joining and then trimming drops the space when one part is empty. Date "" and time
        // "10:00" give "10:00"; both empty give "", which shows the placeholder.
        String dateTime = (date + " " + time).trim();

        if (dateTime.length() > 0) {
            this.dateText.setText(dateTime);
        } else {
            this.dateText.setText(R.string.wear_reminder_overview_time_placeholder);
        }

        String location = getIntent().getExtras().getString("TASK_LOCATION", "");
        if (location.length() > 0) {
            locationText.setText(location);
        } else {
            locationText.setText(R.string.wear_reminder_overview_location_placeholder);
        }

        String share = getIntent().getExtras().getString("TASK_SHARE", "");
        if (share.length() > 0) {
            shareText.setText(share);
        } else {
            shareText.setText(R.string.wear_reminder_overview_share_placeholder);
        }

        doneView = (DelayedConfirmationView) stub.findViewById(R.id.summaryTaskDone);
        doneView.setListener(new DelayedConfirmationView.DelayedConfirmationListener() {
            @Override
            public void onTimerFinished(View view) {
                if (!sent) {
                    sent = true;
                    sendTask();
                }
            }

            @Override
            public void onTimerSelected(View view) {
                if (!sent) {
                    sent = true;
                    sendTask();
                }
            }
        });

        // The timer runs for six seconds; if the user does not tap first, onTimerFinished sends
        // the task.
        doneView.setTotalTimeMs(6000);
        doneView.start();
    }

    private void sendTask() {
        // FILTER_ALL asks for every node with the capability, not only reachable ones. The
        // callback then chooses among them with pickBestNodeId.
        Wearable.CapabilityApi.getCapability(
                apiClient, "create_task",
                CapabilityApi.FILTER_ALL).setResultCallback(new ResultCallback<CapabilityApi.GetCapabilityResult>() {
            @Override
            public void onResult(CapabilityApi.GetCapabilityResult capabilityResult) {
                Logger.log("The capability result is " + capabilityResult);
                String nodeId = pickBestNodeId(capabilityResult.getCapability());
                Logger.log("The best node is " + nodeId);

                // Values are read again from the intent rather than from the views, so a
                // placeholder shown on screen never reaches the message.
                String task = getIntent().getStringExtra("task");
                String date = getIntent().getExtras().getString("TASK_DATE", "");
                String time = getIntent().getExtras().getString("TASK_TIME", "");
                String location = getIntent().getExtras().getString("TASK_LOCATION", "");
                String placeTypeValue = LocationUtils.getInstance().getValue(location);
                String share = getIntent().getExtras().getString("TASK_SHARE", "");

                TaskSummary summary = new TaskSummary(task, placeTypeValue, date, time, share);
                String json = new Gson().toJson(summary, TaskSummary.class);

                // data stays null only if encoding throws. In that case a toast is shown and the
                // user is sent to LandingActivity instead of the message being sent.
                byte[] data = null;
                try {
                    data = json.getBytes("utf-8");
                } catch (UnsupportedEncodingException uee) {
                    uee.printStackTrace();
                }

                if (data != null) {
                    Wearable.MessageApi.sendMessage(apiClient, nodeId, "/create_task", data).setResultCallback(
                            new ResultCallback<MessageApi.SendMessageResult>() {
                                @Override
                                public void onResult(MessageApi.SendMessageResult sendResult) {
                                    Status status = sendResult.getStatus();
                                    Logger.log("Status: " + status.toString());
                                    Intent intent = new Intent(TaskSummaryActivity.this, ConfirmationActivity.class);
                                    if (status.getStatusCode() == WearableStatusCodes.SUCCESS) {
                                        intent.putExtra(ConfirmationActivity.EXTRA_ANIMATION_TYPE, ConfirmationActivity.SUCCESS_ANIMATION);
                                        intent.putExtra(ConfirmationActivity.EXTRA_MESSAGE, getString(R.string.reminder_saved_success));
                                        startActivity(intent);
                                    } else {
                                        intent.putExtra(ConfirmationActivity.EXTRA_ANIMATION_TYPE, ConfirmationActivity.FAILURE_ANIMATION);
                                        intent.putExtra(ConfirmationActivity.EXTRA_MESSAGE, getString(R.string.reminder_saved_failure));
                                        startActivity(intent);
                                    }
                                    // The summary closes after either outcome, leaving the
                                    // confirmation screen on top.
                                    finish();

                                }
                            });
                } else {
                    Toast.makeText(TaskSummaryActivity.this, R.string.problem_creating_reminder, Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent(TaskSummaryActivity.this, LandingActivity.class);
                    startActivity(intent);
                    finish();

                }
            }
        });
    }

    /**
     * Returns the id of the first nearby node. If no node is nearby, it returns the id of the last
     * node iterated, and null when the capability lists no nodes. For example, nodes A (not
     * nearby) then B (nearby) give B; A and C, both not nearby, give C.
     */
    private String pickBestNodeId(CapabilityInfo capabilityInfo) {
        String bestSyncNodeId = null;
        // Find a nearby node or pick one arbitrarily
        for (Node node : capabilityInfo.getNodes()) {
            Logger.log("in pickBestNodeId the node is " + node);
            if (node.isNearby()) {
                return node.getId();
            }
            bestSyncNodeId = node.getId();
        }
        return bestSyncNodeId;
    }

}
