/*
 * Receives messages from a paired wearable and acts on two paths. "/create_task" turns a JSON
 * TaskSummary into a Task, fills in its date, time, place type and shared contacts, and stores it
 * through saveTask. "/ai_suggestions_request" scores the sent text with NaiveBayes and
 * ContactParser and replies to the sending node with a JSON AIResult on "/ai_suggestions_result".
 * Other paths are only logged. No state is kept between messages: each request builds its own Gson
 * and, for suggestions, its own GoogleApiClient.
 */
package com.alrero.unltd.mk.projectmarko.service;

import com.alrero.unltd.mk.projectmarko.ai.AIResult;
import com.alrero.unltd.mk.projectmarko.ai.CategoryProbability;
import com.alrero.unltd.mk.projectmarko.ai.ContactDistance;
import com.alrero.unltd.mk.projectmarko.ai.ContactParser;
import com.alrero.unltd.mk.projectmarko.ai.NaiveBayes;
import com.alrero.unltd.mk.projectmarko.ai.WatchUser;
import com.alrero.unltd.mk.projectmarko.model.Task;
import com.alrero.unltd.mk.projectmarko.model.TaskSummary;
import com.alrero.unltd.mk.projectmarko.model.User;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;
import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import unnamed.DateFormats;
import unnamed.Logger;
import unnamed.MarkoDatabaseHelper;

public class WearListenerService extends WearableListenerService {

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPeerConnected(Node peer) {
        super.onPeerConnected(peer);
        Logger.debug("Peer connected");
    }

    @Override
    public void onPeerDisconnected(Node peer) {
        super.onPeerDisconnected(peer);
        Logger.debug("Peer disconnected");
    }

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        super.onMessageReceived(messageEvent);
        Logger.debug("Message received "+messageEvent.getPath()+" and the nodes is "+messageEvent.getSourceNodeId()+" the request id is "+messageEvent.getRequestId());

        // A message without a payload creates no task.
        if(messageEvent.getData() != null) {
            if(messageEvent.getPath().equals("/create_task")) {
                Gson gson = new Gson();
                try {
                    String json = new String(messageEvent.getData(), "utf-8");
                    TaskSummary taskSummary = gson.fromJson(json, TaskSummary.class);
                    // Only the text comes from the watch. The three numbers are the same for every
                    // task created here.
                    Task t = new Task(taskSummary.getText(), 0, 1, 200);
                    Logger.debug(""+t);
                    if(taskSummary.getDate() != null) {
                        try {
                            // The watch sends a month and day without a year: the next such day
                            // from today is meant, this year or the next. It is read with this
                            // year, so that Feb, 29 stays in a leap year. Month names are read in
                            // the default locale, and any parse failure leaves the date reminder
                            // null.
                            SimpleDateFormat sdf = new SimpleDateFormat("MMM, dd yyyy");
                            Calendar today = Calendar.getInstance();
                            Calendar day = Calendar.getInstance();
                            day.setTime(sdf.parse(taskSummary.getDate() + " " + today.get(Calendar.YEAR)));
                            // Both calendars share a year, so day-of-year order is calendar order.
                            // If today is day 100 and the parsed day is day 40, the task moves to
                            // next year. A parsed day equal to today stays in this year.
                            if (day.get(Calendar.DAY_OF_YEAR) < today.get(Calendar.DAY_OF_YEAR)) {
                                day.add(Calendar.YEAR, 1);
                            }
                            // The reminder is stored as year, month and day joined by hyphens, for
                            // example "2025-03-14".
                            sdf = new SimpleDateFormat("yyyy-MM-dd");
                            t.setDateReminder(sdf.format(day.getTime()));
                        } catch (Exception e) {
                            e.printStackTrace();
                            t.setDateReminder(null);
                        }
                    }
                    else {
                        t.setDateReminder(null);
                    }
                    // Seconds are appended, so "18:30" is stored as "18:30:00". An empty string
                    // counts as no time.
                    if(taskSummary.getTime() != null && taskSummary.getTime().length() > 0) {
                        t.setTimeReminder(taskSummary.getTime()+":00");
                    }
                    else {
                        t.setTimeReminder(null);
                    }
                    // If the place type lookup fails, the failure is logged and the task is still
                    // saved without a place type.
                    try {
                        if (taskSummary.getLocation() != null && taskSummary.getLocation().length() > 0) {
                            t.setPlaceType(MarkoDatabaseHelper.getInstance(this).getPlaceTypeDao().getPlaceTypeByValue(taskSummary.getLocation()));
                        }
                    } catch (Exception e){
                        e.printStackTrace();
                    }

                    // Every contact whose trimmed name matches the trimmed share text, ignoring
                    // case, is attached. Two contacts with the same name are both attached. No
                    // match attaches an empty list.
                    try {
                        if(taskSummary.getShare() != null && taskSummary.getShare().length() > 0) {
                            List<User> users = MarkoDatabaseHelper.getInstance(this).getUserDao().getContacts();
                            List<User> usersOnTask = new ArrayList<User>();
                            for(User user : users) {
                                if(user.getName().trim().equalsIgnoreCase(taskSummary.getShare().trim())) {
                                    usersOnTask.add(user);
                                }
                            }
                            t.setUsersOnTask(usersOnTask);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // An exception anywhere above, such as malformed JSON, is caught below, and
                    // then nothing is saved.
                    saveTask(t);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // The client is connected here, on the service's calling thread, because the blocking
        // connect must not run on the main thread.
        if(messageEvent.getPath().equals("/ai_suggestions_request")) {
            GoogleApiClient client = new GoogleApiClient.Builder(this).addApi(Wearable.API).build();
            // This waits up to 30 seconds. If the connection fails, no reply is sent. The client is
            // disconnected when the request is done.
            ConnectionResult result = client.blockingConnect(30, TimeUnit.SECONDS);
            if (!result.isSuccess()) {
                Logger.error("Failed to connect to GoogleApiClient.");
                client.disconnect();
                return;
            }
            // The payload is decoded with the platform default charset.
            String text = new String(messageEvent.getData());
            List<CategoryProbability> probabilities = NaiveBayes.getInstance(this).calculateProbability(text, this);
            ArrayList<User> users = MarkoDatabaseHelper.getInstance(this).getUserDao().getContacts();
            List<ContactDistance> distances = ContactParser.getInstance().getAllContactSuggestions(text, users);
            List<CategoryProbability> probabilityList = new ArrayList<CategoryProbability>();
            // Gson by default refuses to serialize NaN floats, so NaN category scores are dropped
            // before the result is built.
            for(CategoryProbability p : probabilities) {
                if(!Float.isNaN(p.getProbability())) {
                    probabilityList.add(p);
                }
            }
            // Each contact is reduced to its name and distance for the watch. NaN distances are
            // dropped for the same reason as above.
            List<WatchUser> watchUsers = new ArrayList<WatchUser>();
            for(ContactDistance d : distances) {
                if(!Float.isNaN(d.getDistance())) {
                    watchUsers.add(new WatchUser(d.getContact().getName(), d.getDistance()));
                }
            }
            AIResult aiResult = new AIResult(probabilityList, watchUsers);
            Gson gson = new Gson();

            String json = gson.toJson(aiResult);

            Logger.debug("The result is "+json);
            try {
                // The reply goes only to the node that sent the request.
                Wearable.MessageApi.sendMessage(client, messageEvent.getSourceNodeId(), "/ai_suggestions_result", json.getBytes("utf-8"));
            } catch (Exception e) {
                Logger.error("In the catch "+e.getMessage());
                e.printStackTrace();
            }
            client.disconnect();
        }
    }

    /**
     * Stamps the creation time in the shared UTC format and flags the task as needing update. It
     * then passes the task to the task DAO, which adds a new record or partially updates an
     * existing one.
     */
    private void saveTask(Task task) {
        Date now = new Date();
        Logger.debug("The date is " + DateFormats.getInstance().getUtcFormat().format(now));
        task.setCreatedAt(DateFormats.getInstance().getUtcFormat().format(now));
        task.setToBeUpdated(true);
        MarkoDatabaseHelper.getInstance(this).getTaskDao().addOrUpdateTaskPartially(task, true, true);
    }


}
