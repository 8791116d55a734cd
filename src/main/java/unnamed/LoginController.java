/*
 * Drives the login screen from button press to the task screen. startLogin runs ApiClient.login on
 * a background AsyncTask while the form is disabled and a progress crouton is shown. A successful
 * result goes through finishAccountSetup, which stores the account in AccountManager, registers
 * push data and calls startSync. startSync subscribes the controller to the EventBus, and
 * onEventMainThread then waits for a TaskSyncedEvent, either opening TaskActivity or showing the
 * sync error. The user field is set on the worker thread and read by every later step.
 */
package unnamed;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.alrero.unltd.mk.projectmarko.R;
import com.alrero.unltd.mk.projectmarko.activity.ForgotPasswordActivity;
import com.alrero.unltd.mk.projectmarko.activity.LandingActivity;
import com.alrero.unltd.mk.projectmarko.activity.TaskActivity;
import com.alrero.unltd.mk.projectmarko.dao.TaskManager;
import com.alrero.unltd.mk.projectmarko.model.User;
import com.dd.CircularProgressButton;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParsePush;
import com.parse.SaveCallback;

import de.greenrobot.event.EventBus;
import de.keyboardsurfer.android.widget.crouton.Configuration;
import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

public class LoginController {

    private Activity activity;
    private Fragment fragment;
    private User user;
    private CircularProgressButton loginButton;
    /**
     * accountManager stores the login result; syncAccountManager is fetched again only when the
     * sync finishes, to look up the account to schedule syncing for.
     */
    private AccountManager accountManager,syncAccountManager;
    private EditText emailField;
    private EditText passwordField;
    private View overlayView;
    private CountDownTimer timeoutTimer;
    private Crouton crouton;
    /**
     * Told false when login fails and true once sync starts; it may be null.
     */
    private BooleanListener listener;
    private final String logTag = getClass().getSimpleName();
    /**
     * True when a new device account must be created; false means an existing account only gets
     * its password updated.
     */
    private boolean addingAccount = false;
    private View forgotPasswordView;
    private String authTokenType;
    private Analytics mixpanel;
    private String accountType;

    public LoginController(Fragment fragment, final Activity activity, CircularProgressButton loginButton, View overlayView, EditText emailField,
                           EditText passwordField, View forgotPasswordView, String authTokenType, boolean addingAccount, String accountType) {
         this.fragment = fragment;
         this.activity = activity;
         this.loginButton = loginButton;
         this.overlayView = overlayView;
         this.emailField = emailField;
         this.passwordField = passwordField;
         this.forgotPasswordView = forgotPasswordView;
         this.authTokenType = authTokenType;
         this.addingAccount = addingAccount;
         this.accountType = accountType;
        initViews();
        // Leaves the controller off the default EventBus; only startSync registers it, so sync
        // events are handled only after a successful login.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Needs the activity already assigned, since the AccountManager is taken from it.
     */
    private void initViews(){
        accountManager = AccountManager.get(getActivity());
        this.loginButton.setIndeterminateProgressMode(true);
        forgotPasswordView.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                getActivity().startActivity(new Intent(getActivity(), ForgotPasswordActivity.class));
            }
        });
    }

    /**
     * The email and password are captured by the task directly, so execute() is called with no
     * params.
     */
    public void startLogin(final String email, final String password, BooleanListener listener){
        this.listener = listener;
        new AsyncTask<String, Void, Intent>() {

            @Override
            protected Intent doInBackground(String... params) {
                return loginInBackground(params);
            }

            @Override
            protected void onPostExecute(Intent result){
                onLoginResult(result);
            }

            @Override
            protected void onPreExecute() {
                Logger.info("Before showing the info crouton");
                Configuration.Builder config = new Configuration.Builder();
                config.setDuration(Configuration.DURATION_INFINITE);
                crouton = Crouton.makeText(getActivity(), getActivity().getString(R.string.logging_in), Style.CONFIRM, (ViewGroup) fragment.getView());
                crouton.setConfiguration(config.build());
                crouton.show();
                setViewsEnabled(null, false);
                // A button left in the error state at -1 is reset to 0 first, then put at 50 for
                // the indeterminate spinner.
                if(loginButton.getProgress() == -1){
                    loginButton.setProgress(0);
                }
                loginButton.setProgress(50);
                super.onPreExecute();
            }

            // Runs on the worker thread; every failure, including offline, ends up as an ERR_MSG
            // extra instead of escaping the task.
            protected Intent loginInBackground(String... params) {
                Bundle data = new Bundle();
                try {
                    ApiClient client = new ApiClient();
                    user = client.login(getActivity(), email, password, authTokenType);
                    data.putString(AccountManager.KEY_ACCOUNT_NAME, email);
                    data.putString(AccountManager.KEY_ACCOUNT_TYPE, accountType);
                    data.putString(AccountManager.KEY_AUTHTOKEN, user.getApiToken());
                    data.putString("USER_PASS", password);
                } catch ( Exception e) {
                    // Falls back to toString() so the extra is never null, even for exceptions
                    // with no message.
                    data.putString("ERR_MSG", e.getMessage() != null ? e.getMessage() : e.toString());
                }
                final Intent res = new Intent();
                res.putExtras(data);
                return res;
            }

            // Runs on the UI thread; the ERR_MSG extra alone decides between the error path and
            // account setup.
            protected void onLoginResult(Intent intent){
                if(crouton != null) {
                    crouton.cancel();
                }
                if (intent.hasExtra("ERR_MSG")) {
                    if(LoginController.this.listener != null){
                        LoginController.this.listener.onChanged(false);
                    }
                    loginButton.setProgress(-1);
                    if(getActivity() != null) {
                        Crouton.cancelAllCroutons();
                        Logger.info("Before showing the error crouton in login");
                        String error = intent.getStringExtra("ERR_MSG");
                        Configuration.Builder config = new Configuration.Builder();
                        config.setDuration(2000);
                        // Square brackets are stripped for display, so "Error signing-in [401] -
                        // Bad login" appears as "Error signing-in 401 - Bad login".
                        Crouton crouton = Crouton.makeText(getActivity(), error.replaceAll("\\[|\\]", ""), Style.ALERT, (ViewGroup) fragment.getView());
                        crouton.setConfiguration(config.build());
                        crouton.show();
                    }
                    setViewsEnabled(null, true);
                } else {
                    finishAccountSetup(intent);
                }
            }
        }.execute();
    }

    /**
     * Clears every showing crouton and stops the timeout timer when one is set.
     */
    public void cancelLogin(){
        Crouton.cancelAllCroutons();
        if(timeoutTimer != null){
            timeoutTimer.cancel();
        }
    }

    /**
     * Builds the Account from the extras that loginInBackground filled in, using the account name
     * (the email) and the account type.
     */
    private void finishAccountSetup(Intent intent) {
        String accountName = intent.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        String accountPassword = intent.getStringExtra("USER_PASS");
        final Account account =
                new Account(accountName, intent.getStringExtra(AccountManager.KEY_ACCOUNT_TYPE));
        boolean accountCreated = false;
        if (addingAccount) {
            String authtoken = intent.getStringExtra(AccountManager.KEY_AUTHTOKEN);
            // Creating the account on the device and setting the auth token we got
              accountCreated = accountManager.addAccountExplicitly(account, accountPassword, null);
            accountManager.setAuthToken(account, authTokenType, authtoken);
        } else {
            accountManager.setPassword(account, accountPassword);
        }
        // Push and installation data are written for an updated account or a newly created one,
        // but skipped when creation failed.
        if(!addingAccount || (addingAccount && accountCreated)){
            registerPushAndInstallation();
        }
        ((LandingActivity)getActivity()).onLoginComplete(intent.getExtras());
        getActivity().setResult(Activity.RESULT_OK, intent);
        // Sync starts in every case, even when creating the account failed.
        startSync();

    }

    /**
     * Saves the user locally, joins the broadcast push channel and writes this user's phone number
     * and Facebook id onto the push installation.
     */
    private void registerPushAndInstallation(){
        MarkoDatabaseHelper.getInstance(getActivity()).getUserDao().saveUser(user);
        ParsePush.subscribeInBackground("", new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e == null) {
                    Log.d(logTag, "successfully subscribed to parse the broadcast channel.");
                } else {
                    Log.e(logTag, "failed to subscribe for push", e);
                }
            }
        });
        // Values that are absent are removed rather than left as they were, so an installation
        // reused by another user keeps none of the earlier user's data.
        if(user.getPhoneNumber() != null) {
            ParseInstallation.getCurrentInstallation().put("phoneNumber", user.getPhoneNumber());
        } else {
            ParseInstallation.getCurrentInstallation().remove("phoneNumber");
        }
        Logger.info("in LoginController fbId is %s", user.getFbID());
        if(user.getFbID() != null) {
            ParseInstallation.getCurrentInstallation().put("fbID", user.getFbID());
            Logger.info("in LoginController saving fbID");
        } else {
            ParseInstallation.getCurrentInstallation().remove("fbID");
        }
        // The save result is ignored, since the callback is empty.
        ParseInstallation.getCurrentInstallation().saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {

            }
        });
    }


    /**
     * Needs user to be set by a successful login, because the analytics identity uses the user's
     * email.
     */
    public void startSync(){
        Configuration.Builder config = new Configuration.Builder();
        config.setDuration(Configuration.DURATION_INFINITE);
        crouton = Crouton.makeText(getActivity(), getActivity().getString(R.string.syncing_data), Style.CONFIRM, (ViewGroup) fragment.getView());
        crouton.setConfiguration(config.build());
        crouton.show();
        if (listener != null) {
            listener.onChanged(true);
        }
        // Registering here is what lets onEventMainThread receive the TaskSyncedEvent produced by
        // the task sync started next.
        EventBus.getDefault().register(this);
        TaskManager.startSyncTasks(getActivity());
        // The logged-in flag is set as soon as sync starts, before it is known whether the sync
        // succeeds.
        AppPreferences.getInstance(getActivity()).setLoggedIn(true);
        mixpanel = Analytics.getInstance(getActivity(), getActivity().getString(R.string.mix_panel_token));
        mixpanel.identify(user.getEmail());
        mixpanel.flush();
    }


    /**
     * Walks the view tree recursively, starting from the fragment's root when no group is given; a
     * null root is caught as a NullPointerException.
     */
    protected void setViewsEnabled(ViewGroup viewGroup, boolean enabled) {
        if(viewGroup == null){
            viewGroup = (ViewGroup) getFragmentView();
        }
        try {
            int childCount = viewGroup.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View view = viewGroup.getChildAt(i);
                if (view instanceof CircularProgressButton) {
                    // Progress buttons only have their clickability switched, so their enabled
                    // state and look are left alone.
                    view.setClickable(enabled);
                } else {
                    view.setEnabled(enabled);
                }
                if (view instanceof ViewGroup) {
                    setViewsEnabled((ViewGroup) view, enabled);
                }
            }
        }catch (NullPointerException e){
            e.printStackTrace();
        }
    }

    public Activity getActivity(){
        return activity;
    }

    public View getFragmentView(){
        return fragment.getView();
    }

    private String getString(int id){
        return activity.getString(id);
    }

    public CircularProgressButton getLoginButton(){
        return loginButton;
    }

    /**
     * The EventBus delivers this on the main thread, which allows the view and activity calls that
     * follow.
     */
    public void onEventMainThread(TaskSyncedEvent event){
        Logger.info("event catching TaskSyncedEvent");
        if (event.isSynced()){
            // Progress 100 marks a sync already handled, so a repeated synced event does nothing.
            if(loginButton.getProgress() != 100){
                loginButton.setProgress(100);
                if(crouton != null) {
                    crouton.cancel();
                }
                try  {
                    if(user != null && user.getPhoneNumber() != null) {
                        // With the "ZZ" region the stored number is parsed only if it carries its
                        // own international prefix; its country code then becomes the default
                        // region for later numbers.
                        AppPreferences.getInstance(getActivity()).setPhoneNumberDefaultRegionCode(PhoneNumberUtil.getInstance()
                                .getRegionCodeForCountryCode(PhoneNumberUtil.getInstance()
                                .parse(user.getPhoneNumber(), "ZZ").getCountryCode()));
                    }
                    syncAccountManager = AccountManager.get(getActivity());
                    // Takes the first account of the app's type; when there is none, the index
                    // throws and the catch skips all sync scheduling but still opens the task
                    // screen.
                    Account account = syncAccountManager.getAccountsByType(getString(R.string.account_type))[0];
                    Bundle params = new Bundle();
                    params.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
                    params.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
                    ContentResolver.requestSync(account, getString(R.string.authority), params);
                    ContentResolver.setSyncAutomatically(account, getString(R.string.authority),true);
                    // The period is in seconds: 12*60*60 = 43200, so a sync every twelve hours.
                    ContentResolver.addPeriodicSync(account, getString(R.string.authority), Bundle.EMPTY, 12*60*60);

                } catch (Exception e) {
                    Log.e(logTag, e.getMessage());
                    e.printStackTrace();
                }
                Intent intent = new Intent(getActivity(), TaskActivity.class);
                Logger.info("Start task Landing Fragment");
                // These flags clear the back stack so that TaskActivity becomes the only activity
                // in a new task.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_CLEAR_TASK);
                getActivity().startActivity(intent);
                getActivity().finish();
                // Unregisters after a successful sync so that later events do not reach this
                // controller again.
                EventBus.getDefault().unregister(this);
            }

        }else{
            // Off the bus until a later login registers it again.
            EventBus.getDefault().unregister(this);
            // The alert is shown only while the controller still holds an activity.
            if(getActivity() != null) {
                Logger.info("Before showing the alert crouton");
                Configuration.Builder config = new Configuration.Builder();
                config.setDuration(1000);
                Crouton crouton = Crouton.makeText(getActivity(), event.getMessage(), Style.ALERT, (ViewGroup) fragment.getView());
                crouton.setConfiguration(config.build());
                crouton.show();
            }
        }

    }
}
