/*
 * Drives sign-up from a registration form. register runs the server call on a background AsyncTask
 * while a circular progress button shows progress. On failure it shows an error notice and
 * re-enables the form; on success it creates a device account, stores the token and opens the task
 * screen. The background step packs its outcome into an Intent's extras, and handleResult checks
 * for ERR_MSG to pick the branch. The user returned by the server is kept in a field that later
 * steps read for local saving, push installation fields, the phone region and analytics.
 */
package unnamed;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.alrero.unltd.mk.projectmarko.R;
import com.alrero.unltd.mk.projectmarko.activity.LandingActivity;
import com.alrero.unltd.mk.projectmarko.activity.TaskActivity;
import com.alrero.unltd.mk.projectmarko.model.User;
import com.dd.CircularProgressButton;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParsePush;
import com.parse.SaveCallback;

import de.keyboardsurfer.android.widget.crouton.Configuration;
import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.Date;

import org.json.JSONObject;

public class RegisterController {
    private Activity activity;
    private Fragment fragment;
    private EditText emailField;
    private EditText passwordField;
    private EditText confirmPasswordField;
    private EditText nameField;
    private CircularProgressButton submitButton;
    /**
     * Replaced on every register call. It may be null, and each use checks for that.
     */
    private BooleanListener listener;
    private AccountManager am;
    private String accountType;
    /**
     * Set on the background thread by a successful server call and read later on the main thread;
     * it stays null when registration fails.
     */
    private User user;
    private Analytics tracker;
    private final String logTag = getClass().getSimpleName();

    public RegisterController(Activity activity, Fragment fragment,
                              EditText emailField, EditText passwordField, EditText confirmPasswordField, EditText nameField,
                              CircularProgressButton submitButton, String accountType) {
        this.activity = activity;
        this.fragment = fragment;
        this.emailField = emailField;
        this.passwordField = passwordField;
        this.confirmPasswordField = confirmPasswordField;
        this.nameField = nameField;
        this.submitButton = submitButton;
        this.accountType = accountType;
        this.submitButton.setIndeterminateProgressMode(true);
        am = AccountManager.get(getActivity());
    }

    /**
     * The method's own arguments are captured by the anonymous task. The task's params are an
     * empty array and are not used to carry data. fbId goes to the server and is carried back in
     * the extras as FB_ID.
     */
    public void register(final String name, final String email, final String password, final String fbId, BooleanListener listener) {
        this.listener = listener;

        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                String[] p = (String[]) params;
                return buildAuthIntent(p);
            }

            @Override
            protected void onPostExecute(Object o) {
                final Intent res = (Intent) o;
                handleResult(res);
            }

            @Override
            protected void onPreExecute() {
                setViewsEnabled(null, false);
                // The button uses -1 for its error state, so a form left from a failed attempt is
                // reset to 0 and recoloured before being moved to 50. With indeterminate mode on,
                // 50 shows the spinning in-progress look.
                if (submitButton.getProgress() == -1) {
                    submitButton.setProgress(0);
                    submitButton.setTextColor(getActivity().getResources().getColor(R.color.colorPrimary));
                }
                submitButton.setProgress(50);
                super.onPreExecute();
            }

            protected Intent buildAuthIntent(String... params) {
                // creating bundle that will be passed either to the success callback or failure callback
                Bundle data = new Bundle();

                // Passwords shorter than six characters are rejected without contacting the
                // server. A five-character password, for example, produces only ERR_MSG with the
                // short-password text.
                if (password.length() < 6) {
                    data.putString("ERR_MSG", getActivity().getString(R.string.password_short));
                } else {
                    try {
                        ApiClient api = new ApiClient();
                        user = api.register(getActivity(), name, email, password, fbId, "MarkO Token");

                        data.putString(AccountManager.KEY_ACCOUNT_NAME, email);
                        data.putString(AccountManager.KEY_ACCOUNT_TYPE, accountType);
                        data.putString(AccountManager.KEY_AUTHTOKEN, user.getApiToken());
                        data.putString("USER_PASS", password);
                        data.putString("FB_ID", fbId);
                    } catch (final Exception e) {
                        // Any failure, including one from the server call, becomes ERR_MSG. A null
                        // message falls back to the exception's toString, so the failure branch
                        // always finds a non-null string.
                        data.putString("ERR_MSG", e.getMessage() != null ? e.getMessage() : e.toString());
                    }
                }

                final Intent result = new Intent();
                result.putExtras(data);
                return result;
            }

            protected void handleResult(Intent result) {
                // The presence of ERR_MSG alone selects the failure branch. Success extras carry
                // the account name and type, the token, the password and FB_ID.
                if (result.hasExtra("ERR_MSG")) {
                    Logger.debug("Before showing error crouton in register post execute");
                    final String errMsg = result.getStringExtra("ERR_MSG");

                    submitButton.setProgress(-1);
                    submitButton.setTextColor(getActivity().getResources().getColor(R.color.white));

                    Configuration.Builder croutonConfig = new Configuration.Builder();
                    croutonConfig.setDuration(2000);

                    // Square brackets are stripped from the message, so "[Email taken]" becomes
                    // "Email taken". The notice attaches to the fragment's view and is configured
                    // for 2000 ms.
                    Crouton crouton = Crouton.makeText(getActivity(), errMsg.replaceAll("\\[|\\]", ""), Style.ALERT, (ViewGroup) fragment.getView());
                    crouton.setConfiguration(croutonConfig.build());
                    crouton.show();

                    // The form is re-enabled only on failure; on success the activity is finished
                    // instead.
                    setViewsEnabled(null, true);
                    if (listener != null) {
                        listener.onChanged(false);
                    }
                } else {
                    submitButton.setProgress(100);
                    submitButton.setTextColor(getActivity().getResources().getColor(R.color.white));

                    finishAccountSetup(result);
                }
            }
        }.execute(new String[0]);
    }

    /**
     * addAccountExplicitly returns false when the account cannot be added, for example when it
     * already exists. The token is set in either case, but the user is saved locally and the push
     * installation updated only for a newly added account.
     */
    private void finishAccountSetup(Intent intent) {
        String accountName = intent.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        String password = intent.getStringExtra("USER_PASS");
        final Account account = new Account(accountName, intent.getStringExtra(AccountManager.KEY_ACCOUNT_TYPE));
        String authtoken = intent.getStringExtra(AccountManager.KEY_AUTHTOKEN);

        boolean result = am.addAccountExplicitly(account, password, null);
        am.setAuthToken(account, "MarkO Token", authtoken);

        if (result) {
            registerParseInstallation();
        }

        ((LandingActivity)getActivity()).onRegistered(intent.getExtras());
        // The full result Intent becomes the activity's result. Before that, its extras were
        // handed to the host, which the cast requires to be a LandingActivity.
        getActivity().setResult(Activity.RESULT_OK, intent);
        navigateToTasks();
    }

    /**
     * Saves the registered user to the local database and subscribes to the empty-named push
     * channel. It copies the phone number and Facebook id onto the current installation, removing
     * each key when the value is null so values from an earlier user do not remain. Results of
     * both background saves are ignored.
     */
    private void registerParseInstallation() {
        MarkoDatabaseHelper.getInstance(getActivity()).getUserDao().saveUser(user);
        ParsePush.subscribeInBackground("", new SaveCallback() {
            @Override
            public void done(ParseException e) {
            }
        });

        if (user.getPhoneNumber() != null) {
            ParseInstallation.getCurrentInstallation().put("phoneNumber", user.getPhoneNumber());
        } else {
            ParseInstallation.getCurrentInstallation().remove("phoneNumber");
        }

        if (user.getFbID() != null) {
            ParseInstallation.getCurrentInstallation().put("fbID", user.getFbID());
        } else {
            ParseInstallation.getCurrentInstallation().remove("fbID");
        }

        ParseInstallation.getCurrentInstallation().saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
            }
        });
    }

    /**
     * Sets a default phone region from the user's number, notifies the listener, replaces the task
     * stack with TaskActivity, and then records the registration in analytics and marks the user
     * as logged in. finish is called before the analytics steps, and those steps still use the
     * activity for strings and preferences.
     */
    public void navigateToTasks() {
        try {
            // Setting default phone number region code
            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
            // Parsing with the unknown region "ZZ" succeeds only for numbers in international form
            // with a leading plus; "+44 …" gives country code 44 and region GB. A
            // NumberParseException is logged and leaves the stored region as it was.
            String phoneNumberRegionCode = phoneUtil.getRegionCodeForCountryCode(
                    phoneUtil.parse(user.getPhoneNumber(), "ZZ").getCountryCode()
            );
            AppPreferences.getInstance(getActivity()).setPhoneNumberDefaultRegionCode(phoneNumberRegionCode);
        } catch (NumberParseException e) {
            Log.e(logTag, e.getMessage());
            e.printStackTrace();
        }

        if (listener != null) {
            listener.onChanged(true);
        }

        Intent intent = new Intent(getActivity(), TaskActivity.class);
        Logger.debug("Start task Landing Fragment");
        // NEW_TASK together with CLEAR_TASK clears the existing back stack, so Back from the task
        // screen does not return to the registration form.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        getActivity().startActivity(intent);
        getActivity().finish();

        // Mixpanel setup
        tracker = Analytics.getInstance(getActivity(), getActivity().getString(R.string.mix_panel_token));
        Logger.debug("Before calling alias on user with email " + user.getEmail() + " and mixpanel token is " + getActivity().getString(R.string.mix_panel_token));
        // The server-returned email is used as the identifier for all three identity calls.
        tracker.identify(user.getEmail());
        tracker.alias(user.getEmail(), null);
        tracker.getPeople().identify(user.getEmail());

        JSONObject props = new JSONObject();
        try {
            // The Account Type property is "Facebook" when the returned user has a Facebook id,
            // otherwise the app's own account type.
            if (user.getFbID() != null) {
                props.put("Account Type", "Facebook");
            } else {
                props.put("Account Type", "MarkO");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        tracker.track("Registered New User", props);
        AppPreferences.getInstance(getActivity()).setLoggedIn(true);
        tracker.getPeople().set("Register Date", new Date());

        // Pending error notices are cancelled, since the registration screen is finishing.
        Crouton.cancelAllCroutons();
        tracker.flush();
    }

    /**
     * Walks the view tree recursively, starting from the fragment's root view when view is null.
     * Progress buttons only have their clickability toggled and keep their enabled state; every
     * other child is enabled or disabled, and container children are then descended into. A
     * missing root view surfaces as a NullPointerException, which is caught and printed.
     */
    protected void setViewsEnabled(ViewGroup view, boolean enabled) {
        if (view == null) {
            view = (ViewGroup) getView();
        }
        try {
            int childCount = view.getChildCount();
            ViewGroup viewGroup;
            View child;
            for (int i = 0; i < childCount; i++) {
                child = view.getChildAt(i);
                if (child instanceof CircularProgressButton) {
                    child.setClickable(enabled);
                } else {
                    child.setEnabled(enabled);
                }
                if (child instanceof ViewGroup) {
                    viewGroup = (ViewGroup) child;
                    setViewsEnabled(viewGroup, enabled);
                }
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    public Activity getActivity() {
        return activity;
    }

    public View getView() {
        return fragment.getView();
    }

    public CircularProgressButton getSubmitButton() {
        return submitButton;
    }
}
