/*
 * Runs a two-step phone verification screen. The user picks a country and types an international
 * number, which is posted to the getsmscode endpoint; the code from the SMS is then posted to
 * verifysmscode. A background task fills the country spinner and the countriesByCode map, and both
 * the number watcher and the spinner listener read that map to keep the chosen country and the
 * typed prefix in step. currentState switches the screen between the number container and the PIN
 * container, and a 30-second countdown retries once with a fallback flag before giving up. Views
 * are bound in onActivityCreated, which onResume, setState and the click handlers depend on;
 * onResume and onPause register and remove the SMS receiver and the ripple timer as a pair.
 */
package unnamed;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.content.LocalBroadcastManager;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.alrero.unltd.mk.projectmarko.R;
import com.alrero.unltd.mk.projectmarko.activity.TaskActivity;
import com.alrero.unltd.mk.projectmarko.model.Country;
import com.alrero.unltd.mk.projectmarko.model.User;
import com.dd.CircularProgressButton;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParsePush;
import com.parse.SaveCallback;
import com.skyfishjy.library.RippleBackground;

import de.keyboardsurfer.android.widget.crouton.Configuration;
import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TreeSet;

/**
 * Implements BackPressHandler so that back in the PIN step returns to the number step instead of
 * leaving the screen.
 */
public class VerifyPhoneFragment extends BaseFragment implements BackPressHandler {
    private final String logTag = getClass().getSimpleName();

    /**
     * These are the two step values that setState understands. Any other value changes no
     * visibility but is still stored in currentState.
     */
    private static final int IDLE_STATE = 0;
    private static final int PIN_STATE = 1;

    /**
     * Starts at IDLE_STATE and is reapplied in onResume, so the current step survives a pause.
     * setState compares against it to decide whether to animate.
     */
    private int currentState = IDLE_STATE;


    private CircularProgressButton verifyPhoneButton;
    private CircularProgressButton verifyPinButton;
    private View skipButton;
    private LinearLayout idleContainer;
    private LinearLayout pinContainer;
    private EditText pinEditText;

    private AccountManager accountManager;

    /**
     * Static set of three-character prefixes, filled once when the class loads. It is consulted
     * only when a typed number has calling code 1, to pick the entry with priority 1 over the one
     * with priority 0.
     */
    protected static final TreeSet<String> canadianAreaCodes = new TreeSet<String>();
    /**
     * Maps a calling code to every country line that has that code, in file order, and is filled
     * by CountryLoadTask. Several countries can share one code, so each value is a list and the
     * entries' priority decides which one is picked.
     */
    protected SparseArray<ArrayList<Country>> countriesByCode = new SparseArray<ArrayList<Country>>();
    protected Spinner countrySpinner;
    protected CountryAdapter countryAdapter;

    /**
     * Stays false until the first 30-second wait ends without an SMS. Once it is true, the next
     * getsmscode request carries the fallback and country_code parameters, and a further timeout
     * ends in the error state instead of retrying.
     */
    private boolean fallbackRequested;

    protected PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

    private EditText phoneNumberEdit;
    /**
     * Holds the last raw text passed to the number watcher. The spinner listener uses it to avoid
     * overwriting a number that already starts with the selected country's code string.
     */
    protected String lastPhoneInput;

    private Animation slideInAnimation;
    private Animation fadeOutAnimation;
    private ValueAnimator idleExpandAnimator;
    private ValueAnimator pinExpandAnimator;
    /**
     * Set by validatePhoneNumber on every successful parse, even when the number then fails
     * validation. It is read when the request parameters are built and again when the verified
     * number is stored after the PIN succeeds.
     */
    private Phonenumber.PhoneNumber parsedPhoneNumber;
    /**
     * Created only after the SMS request succeeds. The receiver cancels and clears it when a
     * message arrives, so the timeout path does not run afterwards.
     */
    private CountDownTimer smsCountDownTimer;
    private List<RippleBackground> rippleBackgrounds = new ArrayList<RippleBackground >();
    /**
     * A repeating timer that onResume creates and onPause cancels. A cancelled java.util.Timer
     * cannot take new tasks, which is why each resume builds a new one.
     */
    private Timer refreshTimer;
    static {
        canadianAreaCodes.add("204");
        canadianAreaCodes.add("236");
        canadianAreaCodes.add("249");
        canadianAreaCodes.add("250");
        canadianAreaCodes.add("289");
        canadianAreaCodes.add("306");
        canadianAreaCodes.add("343");
        canadianAreaCodes.add("365");
        canadianAreaCodes.add("387");
        canadianAreaCodes.add("403");
        canadianAreaCodes.add("416");
        canadianAreaCodes.add("418");
        canadianAreaCodes.add("431");
        canadianAreaCodes.add("437");
        canadianAreaCodes.add("438");
        canadianAreaCodes.add("450");
        canadianAreaCodes.add("506");
        canadianAreaCodes.add("514");
        canadianAreaCodes.add("519");
        canadianAreaCodes.add("548");
        canadianAreaCodes.add("579");
        canadianAreaCodes.add("581");
        canadianAreaCodes.add("587");
        canadianAreaCodes.add("604");
        canadianAreaCodes.add("613");
        canadianAreaCodes.add("639");
        canadianAreaCodes.add("647");
        canadianAreaCodes.add("672");
        canadianAreaCodes.add("705");
        canadianAreaCodes.add("709");
        canadianAreaCodes.add("742");
        canadianAreaCodes.add("778");
        canadianAreaCodes.add("780");
        canadianAreaCodes.add("782");
        canadianAreaCodes.add("807");
        canadianAreaCodes.add("819");
        canadianAreaCodes.add("825");
        canadianAreaCodes.add("867");
        canadianAreaCodes.add("873");
        canadianAreaCodes.add("902");
        canadianAreaCodes.add("905");
    }

    /**
     * Starts the asynchronous load. The spinner stays empty until onPostExecute adds the entries,
     * and the number field must already be bound because the task reads its text.
     */
    protected void loadCountries(Context context) {
        new CountryLoadTask(context).execute();
    }

    /**
     * The selection listener is attached before the adapter. Any selection made later, by the
     * loader or by the watcher, therefore also rewrites the number field through that listener.
     */
    protected void setupCountrySpinner(View v) {
        // country spinner itself
        countrySpinner = (Spinner) v.findViewById(R.id.countrySpinner);
        countrySpinner.setOnItemSelectedListener(countrySelectionListener);
        countryAdapter = new CountryAdapter(getActivity());
        countrySpinner.setAdapter(countryAdapter);



    }

    /**
     * Posts the typed code as phone_token. On success it stores the number parsed in the earlier
     * step in E.164 form, so it relies on parsedPhoneNumber still holding that number.
     */
    private void verifySmsCode(String token) {

        Map<String, String> params = new HashMap<String, String>();
        params.put("phone_token", token);

        // Returns the number button to 0 while the PIN request is in flight.
        verifyPhoneButton.setProgress(0);

        // -1 is the value the error handlers set. It is moved back to 0 before 50 is applied, so a
        // retry after a failed attempt passes through 0 first.
        if (verifyPinButton.getProgress() == -1) {
            verifyPinButton.setProgress(0);
        }
        verifyPinButton.setProgress(50);

        HttpCallback callback = new HttpCallback() {
            @Override
            public void onSuccess(Map<String, Object> result) {
                //Success!

                verifyPinButton.setProgress(100);

                analytics.track("SMS verified", null);

                Configuration.Builder configurationBuilder = new Configuration.Builder();
                configurationBuilder.setDuration(2000);
                Crouton crst = Crouton.makeText(getActivity(), getActivity().getString(R.string.phone_number_verified), Style.CONFIRM, (ViewGroup) getView());
                crst.setConfiguration(configurationBuilder.build());
                crst.show();

                MarkoDatabaseHelper mdbHelper = MarkoDatabaseHelper.getInstance(getActivity());
                User user = mdbHelper.getUserDao().getCurrentUser();

                PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

                // E.164 is a plus sign followed by the calling code and national digits. For
                // example, code 44 with national number 2071234567 is stored as +442071234567.
                user.setPhoneNumber(phoneUtil.format(parsedPhoneNumber, PhoneNumberUtil.PhoneNumberFormat.E164));
                ParsePush.subscribeInBackground("", new SaveCallback() {
                    @Override
                    public void done(ParseException e) {

                    }
                });
                // The same E.164 string goes to the Parse installation and to the local user
                // record, so both hold one value.
                ParseInstallation.getCurrentInstallation().put("phoneNumber", user.getPhoneNumber());
                ParseInstallation.getCurrentInstallation().saveInBackground();
                MarkoDatabaseHelper.getInstance(getActivity()).getUserDao().saveUser(user);

                // firstRun comes from newInstance. When it is true, TaskActivity is started; when
                // it is false or absent, the back stack is popped instead.
                boolean isFirstRun= getArguments().getBoolean("firstRun",false);
                if(isFirstRun) {
                    Logger.debug("Start task Landing Fragment");
                    Intent taskIntent = new Intent(getActivity(), TaskActivity.class);
                    startActivity(taskIntent);
                    getActivity().finish();
                }
                else{
                    getFragmentManager().popBackStack();
                }
                // Saves the region libphonenumber gives for the verified calling code as the
                // default region for later phone number handling.
                AppPreferences appPreferences = AppPreferences.getInstance(getActivity());
                appPreferences.setPhoneNumberDefaultRegionCode(PhoneNumberUtil.getInstance().getRegionCodeForCountryCode(parsedPhoneNumber.getCountryCode()));
                analytics.track("Verified Phone Number", null);

                //Creating Sync Adapter

                accountManager = AccountManager.get(getActivity());
                // Only the first account of the app's type gets the immediate sync request,
                // automatic sync and the periodic schedule.
                Account[] accounts = accountManager.getAccountsByType(getString(R.string.account_type));
                // Without an account of the app's type there is no contacts sync to set up.
                if (accounts.length > 0) {
                    Account account = accounts[0];

                    Bundle extras = new Bundle();
                    // The manual and expedited flags make this single request run right away
                    // instead of waiting for the sync scheduler.
                    extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
                    extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);

                    ContentResolver.requestSync(account, getString(R.string.authority), extras);
                    ContentResolver.setSyncAutomatically(account, getString(R.string.authority), true);
                    ContentResolver.addPeriodicSync(
                            account,
                            getString(R.string.authority),
                            Bundle.EMPTY,
                            43200); // every 12 hours
                }


                // Reached after either branch above, so the hosting activity is finished in both
                // cases.
                getActivity().finish();

            }

            @Override
            public void onError(int errorCode, String errorMessage, Map<String, Object> result) {
                // Puts the PIN button into its error state. The inputs are re-enabled below so the
                // code can be corrected and sent again.
                verifyPinButton.setProgress(-1);
                Configuration.Builder configurationBuilder = new Configuration.Builder();
                configurationBuilder.setDuration(2000);
                Crouton crst;
                if (result != null) {
                    // The error value is turned into text and its square brackets are stripped. A
                    // value that prints as [Invalid code] shows as Invalid code, and a result with
                    // no error key shows the text null.
                    crst = Crouton.makeText(getActivity(), ("" + result.get("error")).replaceAll("\\[|\\]", ""), Style.ALERT, (ViewGroup) getView());
                    analytics.track("SMS verification failed", createJson("error", errorMessage));
                } else {
                    crst = Crouton.makeText(getActivity(), errorMessage, Style.ALERT, (ViewGroup) getView());
                }

                crst.setConfiguration(configurationBuilder.build());
                crst.show();
                setChildrenEnabled(null, true);

            }
        };

        UserRepository dbUserDao = MarkoDatabaseHelper.getInstance(getActivity()).getUserDao();
        // Both endpoints send the stored API token with the request. The callback runs once the
        // task completes.
        HttpPostTask task = new HttpPostTask(getActivity(), getString(R.string.server_url) + "/app/public/verifysmscode", params, dbUserDao.getApiToken(), callback);
        task.execute();
    }

    /**
     * The firstRun argument decides where a successful verification leads: TaskActivity when true,
     * a back stack pop when false.
     */
    public static VerifyPhoneFragment newInstance(boolean isFirstRun) {
        VerifyPhoneFragment verifyPhoneFragment = new VerifyPhoneFragment();
        //Link the value
        Bundle args = new Bundle();
        args.putBoolean("firstRun", isFirstRun);
        verifyPhoneFragment.setArguments(args);
        return verifyPhoneFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only the spinner is bound here. Every other view is looked up in onActivityCreated, once
        // getView returns this layout.
        View v = inflater.inflate(R.layout.fragment_phone_number, container, false);
        setupCountrySpinner(v);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        analytics.track("Open verify phone number", null);
        // Listens for the local broadcast that carries the SMS text. onPause removes the receiver,
        // so a code that arrives while the screen is paused is not applied.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(smsReceiver, new IntentFilter("com.alrero.unltd.mk.projectmarko.ACTION_SMS_VERIFICATION"));
        // Reapplies the stored step. Because the value equals currentState, setState changes
        // visibility but runs no animation.
        setState(currentState);

        //Ripple effect
        if( refreshTimer != null) {
            // Clears any leftover timer and stops the ripples before starting again, so two timers
            // never drive the same views.
            refreshTimer.cancel();
            refreshTimer.purge();

            for(RippleBackground r:rippleBackgrounds){
                r.stopRippleAnimation();
            }
        }
        refreshTimer = new Timer();
        // RippleTask receives the ripple views and runs on the timer's own thread, first after 200
        // ms and then every 1000 ms.
        refreshTimer.scheduleAtFixedRate(new RippleTask(getActivity(),rippleBackgrounds), 200, 1000);
    }

    /**
     * Shows one container and hides the other, and re-enables inputs on every call. Slide and fade
     * animations run only when the step actually changes.
     */
    private void setState(int stateId) {
        setChildrenEnabled(null, true);
        if (stateId == IDLE_STATE) {
            pinContainer.setVisibility(View.GONE);
            idleContainer.setVisibility(View.VISIBLE);
            if (stateId != currentState) {
                idleContainer.startAnimation(slideInAnimation);
                // When the fade-out ends, its listener sets to GONE the container of whichever
                // step is not current.
                pinContainer.startAnimation(fadeOutAnimation);

            }
        }
        if (stateId == PIN_STATE) {
            pinContainer.setVisibility(View.VISIBLE);
            idleContainer.setVisibility(View.GONE);
            if (stateId != currentState) {
                pinContainer.startAnimation(slideInAnimation);
                idleContainer.setAnimation(fadeOutAnimation);
            }

        }

        // Stored last so the comparisons above still see the previous step.
        currentState = stateId;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        skipButton = getView().findViewById(R.id.skipPhoneVerificationButton);
        verifyPhoneButton = (CircularProgressButton) getView().findViewById(R.id.verifyPhoneButton);
        phoneNumberEdit = (EditText) getView().findViewById(R.id.registerPhoneNumber);
        // The watcher reports changes of the number text to phoneInputCallback, which moves the
        // spinner to a matching country.
        phoneNumberEdit.addTextChangedListener(new PhoneNumberWatcher(phoneInputCallback));
        // The country list is read after the number field is there: the load reads it.
        loadCountries(getActivity());



        // Rejects a whole inserted chunk when it lands after the first position and contains a
        // non-digit. With "+" already typed, typing "4" at position 1 is kept, but pasting "4a"
        // there returns "" and nothing is inserted. At position 0 any character passes, which is
        // how the leading "+" gets in. Returning null keeps the input unchanged.
        InputFilter inputFilter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

                for (int i = start; i < end; i++) {
                    char mchar = source.charAt(i);
                    if (dstart > 0) {//Vtoriot karakter ima zachuvano + i veke mozes samo bjrojki
                        if (!Character.isDigit(mchar)) {
                            return "";
                        }
                    }

                }
                return null;
            }
        };

        phoneNumberEdit.setFilters(new InputFilter[]{inputFilter});


        // Loaded here, before onResume calls setState, which starts both animations.
        slideInAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in);
        fadeOutAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_verify);

        // Cleared first so the list never keeps ripple views from an earlier layout.
        rippleBackgrounds.clear();
        int[] rippleBackgroundIds=new int[]{
                R.id.landingRippleBackground1,
                R.id.landingRippleBackground2,
                R.id.landingRippleBackground3,
                R.id.landingRippleBackground4,
                R.id.landingRippleBackground5,
                R.id.landingRippleBackground6,
                R.id.landingRippleBackground7,
                R.id.landingRippleBackground8,
                R.id.landingRippleBackground9
        };

        // Collects the nine ripple views in id order. RippleTask uses them, and onPause and
        // onResume stop them.
        for(int i=0; i<rippleBackgroundIds.length;i++){
            RippleBackground rippleBackground=(RippleBackground)getView().findViewById(rippleBackgroundIds[i]);
            rippleBackgrounds.add(rippleBackground);
        }



        // When a fade-out ends, the container of the step that is no longer current is set GONE.
        // setState has already stored the new step by then, because it assigns currentState right
        // after starting the animations.
        fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (currentState == IDLE_STATE) {
                    pinContainer.setVisibility(View.GONE);
                } else {
                    idleContainer.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        idleContainer = (LinearLayout) getView().findViewById(R.id.verifyIdleContainer);
        // Runs once before the first draw and removes itself. It measures the container with
        // unspecified specs to get its full natural height, then builds an animator from 0 to that
        // height.
        idleContainer.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                idleContainer.getViewTreeObserver().removeOnPreDrawListener(this);
                idleContainer.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                idleExpandAnimator = createIdleAnimator(0, idleContainer.getMeasuredHeight());
                return true;
            }
        });

        pinContainer = (LinearLayout) getView().findViewById(R.id.verifyPinContainer);
        // Does the same one-time measuring for the PIN container and stores the resulting
        // 0-to-height animator.
        pinContainer.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                pinContainer.getViewTreeObserver().removeOnPreDrawListener(this);
                pinContainer.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                pinExpandAnimator = createPinAnimator(0, pinContainer.getMeasuredHeight());
                return true;
            }
        });

        pinEditText = (EditText) getView().findViewById(R.id.verifyPinEditText);
        verifyPinButton = (CircularProgressButton) getView().findViewById(R.id.verifyPinButton);
        // In indeterminate mode, a progress value between 1 and 99 (50 here) shows a spinning
        // indicator. The handlers use 100 for success and -1 for an error.
        verifyPinButton.setIndeterminateProgressMode(true);

        verifyPinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The PIN text is sent exactly as typed, with no trimming or length check.
                String sms = pinEditText.getText().toString();
                verifySmsCode(sms);
            }
        });

        verifyPhoneButton.setIndeterminateProgressMode(true);
        verifyPhoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // validatePhoneNumber both checks the input and sets parsedPhoneNumber, which the
                // parameters below read.
                if (validatePhoneNumber()) {
                    // Inputs stay disabled until a step change, an error or the final timeout
                    // re-enables them.
                    setChildrenEnabled(null, false);
                    if (verifyPhoneButton.getProgress() == -1) {
                        verifyPhoneButton.setProgress(0);
                    }
                    verifyPhoneButton.setProgress(50);
                    PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

                    Map<String, String> params = new HashMap<String, String>();
                    params.put("phone_number", phoneUtil.format(parsedPhoneNumber, PhoneNumberUtil.PhoneNumberFormat.E164));

                    // True only on the resend started by the first timeout. It adds the region for
                    // the parsed calling code alongside the fallback flag.
                    if(fallbackRequested) {
                        params.put("fallback","true");
                        params.put("country_code", PhoneNumberUtil.getInstance().getRegionCodeForCountryCode(parsedPhoneNumber.getCountryCode()));
                    }

                    HttpCallback callback = new HttpCallback() {
                        @Override
                        public void onSuccess(Map<String, Object> result) {
                            //Success!

                            analytics.track("SMS sent", null);
                            Configuration.Builder configurationBuilder = new Configuration.Builder();
                            configurationBuilder.setDuration(2000);
                            Crouton crst = Crouton.makeText(getActivity(), getActivity().getString(R.string.waiting_for_sms), Style.CONFIRM, (ViewGroup) getView());
                            crst.setConfiguration(configurationBuilder.build());
                            crst.show();

                            // Moves to the PIN step. Because currentState changes, the slide and
                            // fade animations run.
                            setState(PIN_STATE);

                            // Total and interval are both 30000 ms and onTick does nothing, so
                            // only onFinish matters. It fires once, 30 seconds after start, unless
                            // the receiver cancels the timer first.
                            smsCountDownTimer = new CountDownTimer(30000, 30000) {
                                @Override
                                public void onTick(long millisUntilFinished) {
                                    //For now we don't ant to do anything here
                                }

                                @Override
                                public void onFinish() {
                                    //We waited for 30 sec and didn't get the sms
                                    analytics.track("Verification SMS timed out", createJson("fallback", fallbackRequested + ""));

                                    // On the first timeout the flag is false, so the branch below
                                    // sets it and clicks the number button again, resending with
                                    // fallback=true. On the second timeout the flag is true: an
                                    // alert is shown and the button ends in the error state.
                                    if (fallbackRequested) {
                                        if (getActivity() != null) {
                                            Configuration.Builder configurationBuilder = new Configuration.Builder();
                                            configurationBuilder.setDuration(2000);
                                            Crouton crst = Crouton.makeText(getActivity(), getActivity().getString(R.string.verification_sms_didnt_arrive), Style.ALERT, (ViewGroup) getView());
                                            crst.setConfiguration(configurationBuilder.build());
                                            crst.show();
                                        }
                                        //Show message and but the button red
                                        verifyPhoneButton.setProgress(-1);
                                        setChildrenEnabled(null, true);
                                    } else {
                                        // The retry runs only while the fragment is attached. If
                                        // it is detached, the flag stays false and no new request
                                        // is sent.
                                        if (getActivity() != null) {
                                            Configuration.Builder configurationBuilder = new Configuration.Builder();
                                            configurationBuilder.setDuration(2000);
                                            Crouton crst = Crouton.makeText(getActivity(), getActivity().getString(R.string.verification_sms_didnt_arrive_trying_again), Style.CONFIRM, (ViewGroup) getView());
                                            crst.setConfiguration(configurationBuilder.build());
                                            crst.show();
                                            fallbackRequested = true;
                                            // performClick reruns validation and the request with
                                            // the text currently in the field. On success, a new
                                            // countdown starts.
                                            verifyPhoneButton.performClick();
                                        }

                                    }
                                }
                            };
                            smsCountDownTimer.start();
                        }

                        @Override
                        public void onError(int errorCode, String errorMessage, Map<String, Object> result) {
                            Log.e(logTag, "in getSMSVerificationTask onFail, the result is " + result);
                            Log.e("Izlez", errorCode + " " + errorMessage + " " + result);
                            Configuration.Builder configurationBuilder = new Configuration.Builder();
                            configurationBuilder.setDuration(2000);
                            Crouton crst;
                            if (result != null) {
                                crst = Crouton.makeText(getActivity(), ("" + result.get("error")).replaceAll("\\[|\\]",""), Style.ALERT, (ViewGroup) getView());
                                analytics.track("SMS verification error", createJson("error", errorMessage));
                            } else {
                                crst = Crouton.makeText(getActivity(), errorMessage, Style.ALERT, (ViewGroup) getView());
                            }
                            crst.setConfiguration(configurationBuilder.build());
                            crst.show();
                            // Shows the error state on the number button. setState is not called,
                            // so the screen stays on the number step.
                            verifyPhoneButton.setProgress(-1);
                            setChildrenEnabled(null, true);
                        }

                    };
                    // Reads the API token from the local user repository so it can be passed with
                    // the getsmscode request.
                    UserRepository dbUserDao = MarkoDatabaseHelper.getInstance(getActivity()).getUserDao();
                    HttpPostTask task = new HttpPostTask(getActivity(), getString(R.string.server_url) + "/app/public/getsmscode", params, dbUserDao.getApiToken(), callback);
                    task.execute();
                }
            }
        });

        // The back control and the skip button both finish the activity without verifying. Only
        // the skip is tracked in analytics.
        getView().findViewById(R.id.landingBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });

        skipButton.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View v) {
                analytics.track("Skip verify phone number", null);

                getActivity().finish();

            }
        });
    }



    /**
     * Receives the SMS text broadcast. It is registered only between onResume and onPause.
     */
    private BroadcastReceiver smsReceiver = new BroadcastReceiver() {


        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts delivered after the fragment detaches are dropped, since the crouton and
            // the views need an activity.
            if (getActivity() == null) return;
            Bundle data = intent.getExtras();
            // The message extra is put into the PIN field as is. The user still has to press the
            // PIN button to submit it.
            String message = data.getString("message");

            Configuration.Builder configurationBuilder = new Configuration.Builder();
            configurationBuilder.setDuration(2000);
            Crouton crst = Crouton.makeText(getActivity(), getActivity().getString(R.string.sms_message_received), Style.CONFIRM, (ViewGroup) getView());
            crst.setConfiguration(configurationBuilder.build());
            crst.show();

            //cancel timer
            if (smsCountDownTimer != null) {
                // Cancelling here stops the timeout from retrying or reporting a failure after the
                // code has arrived.
                smsCountDownTimer.cancel();
                smsCountDownTimer = null;
            }
            pinEditText.setText(message);
        }
    };

    /**
     * Parses the field with region ZZ, which means no default region. Only text in international
     * form with a leading plus parses; anything else throws and falls through to the alert.
     */
    private boolean validatePhoneNumber() {

        phoneNumberEdit.setError(null);
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

        try {
            parsedPhoneNumber = phoneUtil.parse(phoneNumberEdit.getText().toString(), "ZZ");
            // A number can parse and still fail isValidNumber, for example with too few digits for
            // its calling code. Both failures show the same alert and return false.
            if (phoneUtil.isValidNumber(parsedPhoneNumber)) {
                return true;
            }
        } catch (NumberParseException e) {
            e.printStackTrace();
        }
        analytics.track("Invalid phone number format", null);
        Configuration.Builder configurationBuilder = new Configuration.Builder();
        configurationBuilder.setDuration(2000);
        Crouton crst = Crouton.makeText(getActivity(), getActivity().getString(R.string.not_valid_phone_format), Style.ALERT, (ViewGroup) getView());
        crst.setConfiguration(configurationBuilder.build());
        crst.show();
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes pending croutons so none is shown for a destroyed fragment. Queued analytics
        // events are then sent if analytics exists.
        Crouton.cancelAllCroutons();
        if (analytics != null) {
            analytics.flush();
        }
    }

    @Override
    public String getTitle() {
        return getString(R.string.verify_number_fragment_title);
    }

    /**
     * Returns an animator that sets the idle container's layout height to each animated integer,
     * starting slowly and speeding up. For example, ofInt(0, 240) grows the height from 0 to 240
     * pixels.
     */
    private ValueAnimator createIdleAnimator(final int start, final int end) {
        ValueAnimator animator = ValueAnimator.ofInt(start, end);
        animator.setInterpolator(new AccelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int value = (Integer) valueAnimator.getAnimatedValue();
                ViewGroup.LayoutParams layoutParams = idleContainer.getLayoutParams();
                layoutParams.height = value;
                idleContainer.setLayoutParams(layoutParams);
            }
        });
        return animator;
    }

    /**
     * Works like createIdleAnimator but resizes the PIN container's layout height.
     */
    private ValueAnimator createPinAnimator(final int start, final int end) {
        ValueAnimator animator = ValueAnimator.ofInt(start, end);
        animator.setInterpolator(new AccelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int value = (Integer) valueAnimator.getAnimatedValue();
                ViewGroup.LayoutParams layoutParams = pinContainer.getLayoutParams();
                layoutParams.height = value;
                pinContainer.setLayoutParams(layoutParams);
            }
        });
        return animator;
    }

    @Override
    public void onPause() {
        super.onPause();
        // onResume registers it again.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(smsReceiver);
        // Cancels the timer and stops the ripples while paused. onResume builds a new timer and
        // restarts them.
        if( refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer.purge();

            for(RippleBackground r:rippleBackgrounds){
                r.stopRippleAnimation();
            }
        }
    }

    /**
     * Returning false lets the host handle back normally. Returning true means the press was
     * consumed and only the step changed.
     */
    @Override
    public boolean onBackPressed() {
        if (currentState == IDLE_STATE) {
            analytics.track("Verify phone back pressed", null);
            return false;
        } else {
            analytics.track("Verify phone back to idle state", null);
            // Clears any progress or error shown on the number button before the number step
            // reappears.
            verifyPhoneButton.setProgress(0);
            setState(IDLE_STATE);
            return true;
        }

    }



     /**
      * Loads the country list off the main thread and applies it on the main thread. It also works
      * out defaultSelection in the background for onPostExecute to use.
      */
     public class CountryLoadTask extends AsyncTask<Void, Void, ArrayList<Country>> {

         private Context appContext;
         /**
          * -1 means no default. It stays -1 when the number field already has text or when no
          * priority 0 entry matches the detected region.
          */
         private int defaultSelection = -1;

         @Override
         protected ArrayList<Country> doInBackground(Void... params) {
             return loadCountriesFromAssets(params);
         }

         @Override
         protected void onPostExecute(ArrayList<Country> countries) {
            onCountriesLoaded(countries);
         }

         public CountryLoadTask(Context context){
             this.appContext = context;
         }

         /**
          * Each line of countries.dat becomes one Country carrying its line index; for example,
          * the third line gets index 2. Entries are grouped by calling code as they are read.
          */
         protected ArrayList<Country> loadCountriesFromAssets(Void... params) {
             // 233 only sizes the list up front; more lines still fit.
             ArrayList<Country> result = new ArrayList<Country>(233);
             BufferedReader in = null;
             try {
                 in = new BufferedReader(new InputStreamReader(appContext.getApplicationContext().getAssets().open("countries.dat"), "UTF-8"));
                 String line;
                 int countryIndex = 0;

                 while ((line = in.readLine()) != null) {
                     Country c = new Country(appContext, line, countryIndex++);
                     result.add(c);
                     ArrayList<Country> list = countriesByCode.get(c.getCountryCode());
                     if (list == null) {
                         list = new ArrayList<Country>();
                         countriesByCode.put(c.getCountryCode(), list);
                     }
                     list.add(c);
                 }

             } catch (IOException e) {
                 // keep whatever was read so far
             } finally {
                 if (in != null) {
                     try {
                         in.close();
                     } catch (IOException e) {
                         // ignored
                     }
                 }
             }
             // A default country is chosen only while the field is empty, so a number the user has
             // already typed is not overridden.
             if (TextUtils.isEmpty(phoneNumberEdit.getText())) {
                 String detectedCountryIso = CountryDetector.getCountryCode(appContext);
                 // getCountryCodeForRegion returns 0 for a region libphonenumber does not know. A
                 // code with no entries in the map yields no default.
                 int countryCodeForRegion = phoneUtil.getCountryCodeForRegion(detectedCountryIso);
                 ArrayList<Country> countryEntries = countriesByCode.get(countryCodeForRegion);
                 if (countryEntries != null) {
                     for (Country countryEntry : countryEntries) {
                         if (countryEntry.getPriority() == 0) {
                             defaultSelection = countryEntry.getNum();
                             break;
                         }
                     }
                 }
             }
             return result;
         }

         /**
          * Runs on the main thread and adds the entries in file order. getNum values are then used
          * directly as spinner positions.
          */
         protected void onCountriesLoaded(ArrayList<Country> result) {
             countryAdapter.addAll(result);
             // A default at index 0 is not set explicitly, because the spinner already starts at
             // position 0 once it has items.
             if (defaultSelection > 0) {
                 countrySpinner.setSelection(defaultSelection);
             }
         }
     }



    /**
     * Maps typed text to a spinner entry; parsing with a null region needs a leading plus. For
     * example, +14165550123 gives code 1 and national number 4165550123, whose first three digits
     * "416" are in canadianAreaCodes, so the priority 1 entry under code 1 is chosen. A prefix not
     * in the set, or any other calling code, takes the first priority 0 entry.
     */
    protected PhoneNumberCallback phoneInputCallback = new PhoneNumberCallback() {
        @Override
        public void onNumberChanged(String number) {
            try {
                // Stored before parsing, so the spinner listener also compares against text that
                // fails to parse.
                lastPhoneInput = number;
                Phonenumber.PhoneNumber phoneNumber = phoneUtil.parse(number, null);
                ArrayList<Country> list = countriesByCode.get(phoneNumber.getCountryCode());
                Country c = null;
                if (list != null) {
                    if (phoneNumber.getCountryCode() == 1) {
                        String nationalNumber = String.valueOf(phoneNumber.getNationalNumber());
                        // With fewer than three national digits the set lookup is skipped, and the
                        // code falls back to the priority 0 entry.
                        if (nationalNumber.length() >= 3) {
                            String areaCode = nationalNumber.substring(0, 3);
                            boolean isCanadianNumber = canadianAreaCodes.contains(areaCode);
                            if (isCanadianNumber) {
                                for (Country candidate : list) {
                                    if (candidate.getPriority() == 1) {
                                        c = candidate;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    if (c == null) {
                        for (Country entry : list) {
                            if (entry.getPriority() == 0) {
                                c = entry;
                                break;
                            }
                        }
                    }
                }
                if (c != null) {
                    final int selection = c.getNum();
                    // post defers the selection to a later pass on the main thread, after the
                    // current text-change callback has returned.
                    countrySpinner.post(new Runnable() {
                        @Override
                        public void run() {
                            countrySpinner.setSelection(selection);
                        }
                    });
                }
            } catch (NumberParseException e) {
                // incomplete or invalid input, leave the selection unchanged
            }
        }
    };

    /**
     * On each selection, rewrites the field to "+" plus the country's calling code, unless the
     * last input already starts with that country's code string. Picking the country that matches
     * an already typed number therefore keeps its digits.
     */
    protected AdapterView.OnItemSelectedListener countrySelectionListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            Country selectedCountry = (Country) countrySpinner.getItemAtPosition(position);
            if (lastPhoneInput == null || !lastPhoneInput.startsWith(selectedCountry.getCountryCodeStr())) {
                Logger.debug("phone number test");
                // For codes above 1000, the text is replaced without clearing first or moving the
                // cursor, and lastPhoneInput keeps its value.
                if (selectedCountry.getCountryCode() > 1000) {
                    phoneNumberEdit.setText("+" + String.valueOf(selectedCountry.getCountryCode()));
                } else {
                    phoneNumberEdit.getText().clear();
                    phoneNumberEdit.setText("+" + String.valueOf(selectedCountry.getCountryCode()));
                    // Puts the cursor after the prefix; with "+44" it lands at position 3, so
                    // digits typed next follow the code.
                    phoneNumberEdit.setSelection(phoneNumberEdit.length());
                    // Set to null after the text is replaced, so the next selection is not
                    // compared against this prefix.
                    lastPhoneInput = null;
                }
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };


}
