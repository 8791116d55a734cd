/*
 * Lists installed apps as share targets and, when a row is tapped, sends either a general
 * invitation or the text of one task to the chosen app. The optional task fixed at construction
 * decides which: when it is null the invitation strings from resources are sent, otherwise
 * reminder text is built from the task's text, place and date/time. Each tap first records an
 * analytics event and updates the current user's profile. It then routes by target: a package
 * containing "facebook" goes through the Facebook message dialog, an entry named SMS goes through
 * an SMS intent, and any other app gets a plain-text send intent aimed at its package.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alrero.unltd.mk.projectmarko.R;
import com.alrero.unltd.mk.projectmarko.model.InstalledApplicationInfo;
import com.alrero.unltd.mk.projectmarko.model.Task;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Rows are InstalledApplicationInfo entries; every share action reads the task field, so both
 * constructors decide the whole adapter's behaviour.
 */
public class AppShareAdapter extends ArrayAdapter<InstalledApplicationInfo> {

    private LayoutInflater inflater;
    /**
     * Used for strings, starting activities and the Facebook dialog, which casts it to Activity,
     * so callers must pass an Activity for that path.
     */
    private Context context;
    /**
     * Null means invitation mode; set only by the first constructor and never changed afterwards.
     */
    private Task task;
    private UiLifecycleHelper facebookHelper;
    private Analytics mixpanel;

    /**
     * Task-sharing form: every target receives text derived from this task, and the analytics
     * "share" flag becomes "false".
     */
    public AppShareAdapter(Context context, ArrayList<InstalledApplicationInfo> users, UiLifecycleHelper facebookHelper, Task task, Analytics mixpanel) {
        super(context,0,users);
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.task = task;
        this.facebookHelper = facebookHelper;
        this.mixpanel = mixpanel;
    }

    /**
     * Invitation form: task stays null, so every send path takes its invitation branch and the
     * analytics "share" flag becomes "true".
     */
    public AppShareAdapter(Context context, ArrayList<InstalledApplicationInfo> users, UiLifecycleHelper facebookHelper, Analytics mixpanel) {
        super(context,0,users);
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.facebookHelper = facebookHelper;
        this.mixpanel = mixpanel;
    }
    /**
     * A fresh inflation creates and tags a new holder, while a recycled row reuses its tagged
     * holder. bind replaces the click listener each time, so a recycled row always acts on the
     * item now shown.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AppViewHolder holder;
        if(convertView == null){
            convertView = inflater.inflate(R.layout.chat_item, parent, false);
            holder = new AppViewHolder(convertView);
            convertView.setTag(holder);
        }else{
            holder = (AppViewHolder) convertView.getTag();
        }
        InstalledApplicationInfo inst = getItem(position);
        holder.bind(inst);
        return convertView;
    }

    /**
     * Chooses the title and description by the task, builds a message dialog carrying a fixed
     * download link and picture, and presents it only if the device can show it; otherwise a short
     * toast is shown and nothing is sent.
     */
    public void shareViaFacebook() {

        String share;
        String dialogTitle;
        if (task == null) {
            dialogTitle = context.getString(R.string.fb_invitation_title);
            share = context.getString(R.string.invitation_text);
        }
        else {
            dialogTitle = getReminderText(task);
            share = "If you wanna be reminded about this, download MarkO. With MarkO you will forget about forgetting!";
        }
        FacebookDialog.MessageDialogBuilder builder = new FacebookDialog.MessageDialogBuilder((Activity)context)
                .setLink("http://www.taskapp.example/download")
                .setName(dialogTitle)
                .setPicture("http://taskapp.example/fb_icon.png")
                .setDescription(share);
        if (builder.canPresent()) {
            FacebookDialog dialog = builder.build();
            // The pending call is registered with the caller-supplied lifecycle helper, which is
            // how the owning screen receives the dialog's result later.
            facebookHelper.trackPendingDialogCall(dialog.present());
        } else {
            Toast.makeText(context, "The Facebook Messenger app is not installed in your device", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Appends to the task text a place part and a date/time part, each introduced by a symbol. A
     * concrete place name wins over a place type. Example: text "Buy milk", place "Shop", date and
     * time set gives "Buy milk <symbol> Shop <symbol> Mar, 05 18:30".
     */
    private String getReminderText(Task task) {
        Logger.debug("In getReminderFromTask, the task is "+task.toString());
        String reminder = task.getText();
        if (task.getPlace() != null)
            reminder = reminder +" \uD83D\uDCCD"+ task.getPlace().getName();
        else if (task.getPlaceType() != null) {
            // Place type descriptions are loaded lazily: when absent they are read from the
            // database for the language held in resources and stored on the type, so later calls
            // skip the query.
            if (task.getPlaceType().getDescriptions() == null) {
                MarkoDatabaseHelper databaseHelper = MarkoDatabaseHelper.getInstance(getContext());
                task.getPlaceType().setDescription(databaseHelper.getPlaceTypeDao().getDescriptions(task.getPlaceType(), getContext().getResources().getString(R.string.language)));
            }
            // Only the first description is used.
            reminder = reminder + " \uD83D\uDCCD"+ task.getPlaceType().getDescriptions().get(0).getDescription();
        }
        Logger.debug("In getReminderFromTask, the task is "+task.toString());

        // The literal text "null" counts as unset just like a real null. The symbol below is added
        // once if either part is set, and each part then adds its own formatted value.
        if (    (task.getDateReminder() != null &&!task.getDateReminder().equals("null")) ||
                (task.getTimeReminder() != null && !task.getTimeReminder().equals("null"))) {
            //Add the unicode clock emoji => \uD83D\uDD54
            reminder = reminder + " \uD83D\uDD54";
            if (task.getDateReminder() != null &&!task.getDateReminder().equals("null")) {
                Logger.debug("Task dateReminder != null %s",task.getDateReminder());
                reminder = reminder + " " + task.getDateReminder("MMM, dd");
            }
            if (task.getTimeReminder() != null && !task.getTimeReminder().equals("null")) {
                Logger.debug("Task timeReminder != null %s",task.getTimeReminder());
                reminder = reminder + " " + task.getTimeReminder("HH:mm");
            }
        }
        return reminder;
    }

    /**
     * Same structure as getReminderText but with words instead of symbols, for the SMS body: "Buy
     * milk, at Shop until Mar, 05 18:30". With neither date nor time set, " until" is not added.
     */
    private String getReminderUntilText(Task task) {
        Logger.debug("In getReminderFromTask, the task is "+task.toString());
        String reminder = task.getText();
        if (task.getPlace() != null)
            reminder = reminder + ", at " + task.getPlace().getName();
        else if (task.getPlaceType() != null) {
            if (task.getPlaceType().getDescriptions() == null) {
                MarkoDatabaseHelper databaseHelper = MarkoDatabaseHelper.getInstance(getContext());
                task.getPlaceType().setDescription(databaseHelper.getPlaceTypeDao().getDescriptions(task.getPlaceType(), getContext().getResources().getString(R.string.language)));
            }
            reminder = reminder + ", at " + task.getPlaceType().getDescriptions().get(0).getDescription();
        }
        Logger.debug("In getReminderFromTask, the task is "+task.toString());

        if (    (task.getDateReminder() != null &&!task.getDateReminder().equals("null")) ||
                (task.getTimeReminder() != null && !task.getTimeReminder().equals("null"))) {
            reminder = reminder + " until";
            if (task.getDateReminder() != null &&!task.getDateReminder().equals("null")) {
                Logger.debug("Task dateReminder != null %s",task.getDateReminder());
                reminder = reminder + " " + task.getDateReminder("MMM, dd");
            }
            if (task.getTimeReminder() != null && !task.getTimeReminder().equals("null")) {
                Logger.debug("Task timeReminder != null %s",task.getTimeReminder());
                reminder = reminder + " " + task.getTimeReminder("HH:mm");
            }
        }
        return reminder;
    }

    /**
     * Builds analytics properties from the given pair plus "share", which is "true" in invitation
     * mode and "false" when a task is shared. If property is itself "share", the second put
     * overwrites the caller's value.
     */
    public JSONObject buildShareProperties(String property, String value) {
        Map<String, String> properties = new HashMap<String, String>();
        properties.put(property, value);
        properties.put("share", (task == null) +"");
        return new JSONObject(properties);
    }


    class AppViewHolder {

        private ImageView iconView;
        private TextView nameView;
        private View rootView;


        public AppViewHolder(View rootView) {
            this.rootView = rootView;
            nameView = (TextView) rootView.findViewById(R.id.chatAppName);
            iconView = (ImageView) rootView.findViewById(R.id.chatAppIcon);
        }

        /**
         * Sets name and icon and installs a new click listener bound to this info, replacing the
         * one left from the row's previous item.
         */
        public void bind (final InstalledApplicationInfo info) {
            nameView.setText(info.getName());
            iconView.setImageDrawable(info.getIcon());
            rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tracking and profile updates happen before any sending, so they are recorded
                    // even when the chosen app then fails to open.
                    mixpanel.track("Shared via app",
                            buildShareProperties("app package", info.getPackageName() + ""));
                    // Identifies the analytics profile by the stored current user's email, so a
                    // current user must exist in the database.
                    mixpanel.getPeople().identify(MarkoDatabaseHelper.getInstance(getContext()).getUserDao().getCurrentUser().getEmail());
                    mixpanel.getPeople().set("Last Sharing-Outside Date", new Date());
                    // The package check runs first, so a Facebook package is never treated as SMS,
                    // whatever its display name.
                    if (info.getPackageName().contains("facebook")) {
                        shareViaFacebook();
                    }
                    else if (info.getName().equals("SMS")) {
                        Intent sendIntent = new Intent(Intent.ACTION_VIEW);
                        sendIntent.putExtra("sms_body",
                                (task == null)? getContext().getString(R.string.invitation_text) : getReminderUntilText(task) +" - via MarkO at www.taskapp.example/download");
                        // A package name equal to the SMS MIME type marks a generic entry: the
                        // intent is matched by that type instead of being sent to a package.
                        // Otherwise an "sms:" URI is aimed at the named package.
                        if (info.getPackageName().equals("vnd.android-dir/mms-sms")) {
                            sendIntent.setType("vnd.android-dir/mms-sms");
                        }
                        else {
                            sendIntent.setData(Uri.parse("sms:"));
                            sendIntent.setPackage(info.getPackageName());
                        }
                        context.startActivity(sendIntent);
                    }
                    else {
                        String message;
                        if (task == null) {
                            message = getContext().getString(R.string.invitation_text);
                        }
                        else {
                            message = getReminderText(task) + " - via MarkO at www.taskapp.example/download";
                        }

                        Intent shareIntent = new Intent();
                        shareIntent.setAction(Intent.ACTION_SEND);
                        // Only these two packages get a subject line; every target gets the
                        // message as EXTRA_TEXT.
                        if (info.getPackageName().equals("com.google.android.gm") || info.getPackageName().equals("com.linkedin.android")) {
                            shareIntent.putExtra(Intent.EXTRA_SUBJECT, "New MarkO Task for you :)");
                        }
                        shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                        shareIntent.setType("text/plain");
                        shareIntent.setPackage(info.getPackageName());
                        context.startActivity(shareIntent);
                    }
                }
            });
        }
    }
}
