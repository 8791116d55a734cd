/*
 * Runs on the watch: onCreate builds a Wearable client and starts speech recognition at once,
 * while onStart and onStop connect the client and register this activity as a message listener.
 * The recognized text is kept in task and sent to the first node with the "create_task"
 * capability. The phone's answer arrives in onMessageReceived, which unpacks the JSON AIResult
 * into lists of category ids and user names and opens MainActivity with them. A cancelled
 * recognition, or no capable node, simply finishes the activity.
 */
package com.alrero.unltd.mk.projectmarko.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;

import com.alrero.unltd.mk.projectmarko.ai.AIResult;
import com.alrero.unltd.mk.projectmarko.ai.CategoryProbability;
import com.alrero.unltd.mk.projectmarko.ai.WatchUser;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.CapabilityApi;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;
import com.google.gson.Gson;

import java.nio.charset.Charset;
import java.util.ArrayList;

import unnamed.Logger;

/**
 * The watch's start: takes the task by voice, asks the phone for suggestions on
 * "/ai_suggestions_request" and opens the picker with the phone's answer.
 */
public class DictateTaskActivity extends Activity implements MessageApi.MessageListener {
    private static final int SPEECH_REQUEST = 1;
    private GoogleApiClient apiClient;
    /**
     * The recognized text, kept between onActivityResult and onMessageReceived so that it can be
     * forwarded to MainActivity.
     */
    private String task;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The client is only built here; onStart connects it.
        apiClient = new GoogleApiClient.Builder(this).addApi(Wearable.API).build();
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        startActivityForResult(intent, SPEECH_REQUEST);
    }

    @Override
    protected void onStart() {
        super.onStart();
        apiClient.connect();
        Wearable.MessageApi.addListener(apiClient, this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The listener is removed before disconnecting, while the client it was added to still
        // exists.
        Wearable.MessageApi.removeListener(apiClient, this);
        apiClient.disconnect();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled recognition, or a result for another request, ends the whole watch flow.
        if (requestCode != SPEECH_REQUEST || resultCode != RESULT_OK) {
            finish();
            return;
        }
        // The first entry is the recognizer's best match.
        task = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS).get(0);
        // The phone that takes the tasks also answers the suggestion request.
        Wearable.CapabilityApi.getCapability(apiClient, "create_task", CapabilityApi.FILTER_ALL).setResultCallback(
                new ResultCallback<CapabilityApi.GetCapabilityResult>() {
                    @Override
                    public void onResult(CapabilityApi.GetCapabilityResult capabilityResult) {
                        // The return inside the loop means only the first node is asked;
                        // FILTER_ALL lists nodes whether or not they are reachable right now.
                        for (Node node : capabilityResult.getCapability().getNodes()) {
                            Logger.log("Asking " + node + " for suggestions for " + task);
                            Wearable.MessageApi.sendMessage(apiClient, node.getId(), "/ai_suggestions_request",
                                    task.getBytes(Charset.forName("utf-8")));
                            return;
                        }
                        // Reached only when no node has the capability, so nothing would ever
                        // answer.
                        finish();
                    }
                });
    }

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        // Messages on any other path are ignored, and the activity keeps waiting.
        if (!messageEvent.getPath().equals("/ai_suggestions_result")) {
            return;
        }
        // The reply is decoded as UTF-8, the same charset the request was sent in.
        AIResult result = new Gson().fromJson(new String(messageEvent.getData(), Charset.forName("utf-8")), AIResult.class);
        ArrayList<String> locations = new ArrayList<>();
        for (CategoryProbability probability : result.getCategoryProbabilities()) {
            // Only the ids go on, in the order they arrived; the probabilities are dropped.
            locations.add(probability.getId());
        }
        ArrayList<String> users = new ArrayList<>();
        for (WatchUser user : result.getUsers()) {
            users.add(user.getName());
        }
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("task", task);
        intent.putStringArrayListExtra("TASK_LOCATION_SUGGESTIONS", locations);
        intent.putStringArrayListExtra("TASK_SHARE_SUGGESTIONS", users);
        startActivity(intent);
        // Finishing after the start removes this screen from the back stack.
        finish();
    }
}
