/*
 * Landing screen with four modes held in an int: idle, email login, email sign-up and a
 * Facebook-in-progress mode, each switched by setState. Buttons move from idle into a mode, and a
 * second tap submits the fields through LoginController or RegisterController. A Facebook tap logs
 * in through a headless SocialNetworkManager fragment and then through ParseFacebookUtils. A new
 * account is signed up with a synthetic email and a random password stored on the user, and a
 * returning account logs in with the same pair. Lifecycle callbacks are forwarded to the Facebook
 * UiLifecycleHelper, and a timer drives the ripple backgrounds while the screen is resumed.
 */
package unnamed;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alrero.unltd.mk.projectmarko.R;
import com.alrero.unltd.mk.projectmarko.activity.TaskActivity;
import com.dd.CircularProgressButton;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.LoginButton;
import com.github.torvotia.asne.core.persons.SocialPerson;
import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.skyfishjy.library.RippleBackground;

import de.keyboardsurfer.android.widget.crouton.Configuration;
import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;

/**
 * Back presses are handled through BackPressHandler, whose return value depends on the current
 * mode (see onBackPressed).
 */
public class LandingFragment extends BaseFragment implements BackPressHandler {

    private UiLifecycleHelper facebookHelper;
    private EditText nameField;
    private EditText passwordField;
    private EditText emailField;
    private View backButton;
    private LoginButton facebookLoginButton;
    private View facebookTextContainer;
    private View facebookButtonContainer;
    private TextView sloganTop;
    private TextView sloganBottom;
    private CircularProgressButton registerButton;
    private CircularProgressButton loginButton;
    private View skipButton;
    private ProgressWheel progressWheel;
    private Session session;
    private String authType;
    private boolean isAddingAccount = false;
    private LoginController loginController;
    private RegisterController signUpController;
    private String accountType;
    private LinearLayout inputContainer;
    /**
     * Grows the input container from 0 to its measured natural height. It is built once by the
     * pre-draw listener in onCreateView and reused by every showInputContainer call, so a show
     * must not come before the first draw.
     */
    ValueAnimator inputAnimator;
    private View forgotPasswordButton;
    private Activity activity;
    /**
     * At most one timer runs at a time: onResume cancels any old one before it schedules a new
     * one, and onPause cancels it.
     */
    private Timer rippleTimer;
    private List<RippleBackground> rippleBackgrounds = new ArrayList<>();
    /**
     * Index into setState's stateNames: 0 idle, 1 login, 2 sign up, 3 Facebook.
     */
    private int state = 0;
    /**
     * Headless fragment added under "FACEBOOK_TAG"; it is created once per instance of this
     * fragment and receives forwarded activity results.
     */
    private SocialNetworkManager facebookFragment;

    /**
     * The three argument keys are read back in onCreate, which needs non-null arguments, so this
     * is the way to build the fragment.
     */
    public static LandingFragment newInstance(String authType, boolean isAdding, String accountType) {
        LandingFragment newFragment = new LandingFragment();
        Bundle args = new Bundle();
        args.putBoolean("IS_ADDING_ACCOUNT", isAdding);
        args.putString("AUTH_TYPE", authType);
        args.putString("ACCOUNT_TYPE", accountType);
        newFragment.setArguments(args);
        return newFragment;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {

        final View rootView = inflater.inflate(R.layout.fragment_landing, container, false); //When false container will be used only to hold LayoutParams
        facebookLoginButton = (LoginButton) rootView.findViewById(R.id.facebookLoginButton);
        // Only the email permission is requested through this widget; setFragment sends its login
        // result to this fragment rather than to the activity.
        facebookLoginButton.setReadPermissions(Arrays.asList("email"));
        facebookLoginButton.setFragment(this);


        registerButton = (CircularProgressButton) rootView.findViewById(R.id.landingRegisterButton);
        loginButton = (CircularProgressButton) rootView.findViewById(R.id.landingLoginButton);
        inputContainer = (LinearLayout) rootView.findViewById(R.id.landingInputContainer);
        nameField = (EditText) rootView.findViewById(R.id.landingName);
        emailField = (EditText) rootView.findViewById(R.id.landingEmail);
        passwordField = (EditText) rootView.findViewById(R.id.landingPassword);
        skipButton = rootView.findViewById(R.id.landingSkip);
        forgotPasswordButton = rootView.findViewById(R.id.landingForgotPasswordButton);
        facebookTextContainer = rootView.findViewById(R.id.landingFacebookTextContainer);
        facebookButtonContainer = rootView.findViewById(R.id.facebookButtonContainer);
        sloganTop = (TextView) rootView.findViewById(R.id.landingSlogan1);
        sloganBottom = (TextView) rootView.findViewById(R.id.landingSlogan2);
        progressWheel = (ProgressWheel) rootView.findViewById(R.id.landingProgressWheel);
        progressWheel.setBarColor(Color.parseColor("#FFFFFF"));
        progressWheel.spin();

        backButton = rootView.findViewById(R.id.landingBack);

        // Cleared first so a recreated view doesn't leave the old, detached ripple views in the
        // list that RippleTask receives.
        rippleBackgrounds.clear();
        int[] rippleIds = {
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

        for (int rippleIndex = 0; rippleIndex < rippleIds.length; rippleIndex++) {
            RippleBackground rippleBackground = (RippleBackground) rootView.findViewById(rippleIds[rippleIndex]);
            rippleBackgrounds.add(rippleBackground);
        }


        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back always returns to idle, which also collapses the input container.
                setState(0);
            }
        });
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                analytics.track("Play around pressed", null);
                AppPreferences appPreferences = AppPreferences.getInstance(getActivity());
                appPreferences.setSkipped(true);
                // A missing "shouldSkip" extra counts as true, so by default the task screen is
                // started. Only an explicit false finishes this activity instead.
                Intent startingIntent = getActivity().getIntent();
                if (startingIntent.getBooleanExtra("shouldSkip", true))
                {
                    Logger.log("Start task Landing Fragment");
                    Intent intent = new Intent(getActivity(), TaskActivity.class);
                    startActivity(intent);
                } else {
                    getActivity().finish();
                }
            }
        });


        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppPreferences appPreferences = AppPreferences.getInstance(getActivity());
                appPreferences.setSkipped(false);
                // In idle the first tap only opens the login mode. The next tap submits email and
                // password, and the listener only records whether it worked.
                if (state == 0) {
                    setState(1);
                } else {
                    loginController.startLogin(
                            emailField.getText().toString(),
                            passwordField.getText().toString(),
                            new BooleanListener() {
                                @Override
                                public void onChanged(Boolean isSuccessful) {
                                    analytics.track("Login finished", createJson("success", isSuccessful + ""));
                                }
                            }
                    );
                }
            }
        });

        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppPreferences appPreferences = AppPreferences.getInstance(getActivity());
                appPreferences.setSkipped(false);
                // Same two-tap pattern as login. The null argument is where the Facebook flow
                // passes the social id.
                if (state == 0) {
                    setState(2);
                } else {
                    signUpController.register(
                            nameField.getText().toString(),
                            emailField.getText().toString(),
                            passwordField.getText().toString(),
                            null,
                            new BooleanListener() {
                                @Override
                                public void onChanged(Boolean isSuccessful) {
                                    analytics.track("Sign up finished", createJson("success", isSuccessful + ""));
                                }
                            }
                    );
                }

            }
        });
        // Runs before the controllers exist, which works because setState only touches views. The
        // container's height is still 0 here, so the collapse animation runs from 0 to 0 and ends
        // with the container GONE.
        setState(0);

        // Created after the click listeners, which read the fields only when tapped. authType,
        // isAddingAccount and accountType come from onCreate, which runs before this method.
        loginController = new LoginController(
                this,
                getActivity(),
                loginButton,
                null,
                emailField,
                passwordField,
                forgotPasswordButton,
                authType,
                isAddingAccount,
                accountType);
        signUpController = new RegisterController(
                getActivity(),
                this,
                emailField,
                nameField,
                passwordField,
                passwordField,
                registerButton,
                accountType);


        // Runs once, on the first draw: the listener removes itself, hides the container and
        // measures it with unspecified specs to get its natural height. For a natural height of
        // 240 px, inputAnimator goes from 0 to 240. Returning true lets that frame draw.
        inputContainer.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                inputContainer.getViewTreeObserver().removeOnPreDrawListener(this);
                inputContainer.setVisibility(View.GONE);
                final int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                final int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                inputContainer.measure(widthSpec, heightSpec);

                inputAnimator = createHeightAnimator(0, inputContainer.getMeasuredHeight());
                return true;
            }
        });


        rootView.findViewById(R.id.landingFacebookCircle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NetworkUtils networkUtils = NetworkUtils.getInstance();
                // An offline device only gets a two-second alert, and the skipped flag and
                // analytics stay untouched.
                if (networkUtils.isOnline(getActivity())) {
                    Logger.log("Login testing");
                    AppPreferences appPreferences = AppPreferences.getInstance(getActivity());
                    appPreferences.setSkipped(false);
                    analytics.track("Facebook login pressed", null);
                    // An existing connection is logged out first so that requestLogin always
                    // starts a new login.
                    if (facebookFragment.getSocialNetwork(FacebookSocialNetwork.ID).isConnected()) {
                        facebookFragment.getSocialNetwork(FacebookSocialNetwork.ID).logout();
                    }

                    facebookFragment.getSocialNetwork(FacebookSocialNetwork.ID).requestLogin(new OnLoginCompleteListener() {
                        @Override
                        public void onLoginSuccess(int socialNetworkID) {
                            Logger.log("Logged in before requesting friends");
                            // The listener is set before requestGetFriends so that no result is
                            // missed. The friends list is stored in preferences when it arrives,
                            // and the Parse login below doesn't wait for it.
                            facebookFragment.getSocialNetwork(FacebookSocialNetwork.ID).setOnRequestGetFriendsCompleteListener(new OnRequestGetFriendsCompleteListener() {
                                @Override
                                public void OnGetFriendsIdComplete(int socialNetworkID, String[] peopleIds) {
                                    Logger.log("OnGetFriendsIdComplete, the ids are %s", peopleIds);
                                }

                                @Override
                                public void OnGetFriendsComplete(int socialNetworkID, ArrayList<SocialPerson> people) {
                                    Logger.log("OnGetFriendsComplete, the persons are %s", people);
                                    AppPreferences appPreferences = AppPreferences.getInstance(getActivity());
                                    appPreferences.setFacebookFriends(people);
                                }

                                @Override
                                public void onError(int socialNetworkID, String requestID, String errorMessage, Object data) {
                                    Logger.log("onError, the error message is %s", errorMessage);
                                }
                            });
                            facebookFragment.getSocialNetwork(FacebookSocialNetwork.ID).requestGetFriends();
                            loginWithFacebook();
                        }

                        @Override
                        public void onError(int socialNetworkID, String requestID, String errorMessage, Object data) {
                            // Any failure in the social login returns the screen to idle.
                            Logger.log("Failed to login" + requestID + " " + errorMessage + " " + data);
                            refreshState();
                            setState(0);
                        }
                    });
                } else {
                    Configuration.Builder config = new Configuration.Builder();
                    config.setDuration(2000);

                    Crouton infoCrouton = Crouton.makeText(getActivity(), getString(R.string.please_check_internet_connection), Style.ALERT, (ViewGroup) getView());
                    infoCrouton.setConfiguration(config.build());
                    infoCrouton.show();
                }
            }
        });

        // Each time the view is built, the skipped flag from an earlier "play around" is reset.
        AppPreferences appPreferences = AppPreferences.getInstance(getActivity());
        appPreferences.setSkipped(false);
        // Same login flow as the Facebook circle, but with no connectivity check and no friends
        // request.
        rootView.findViewById(R.id.landingTest).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                Logger.log("Login testing");
                if (facebookFragment.getSocialNetwork(FacebookSocialNetwork.ID).isConnected()) {
                    facebookFragment.getSocialNetwork(FacebookSocialNetwork.ID).logout();
                }


                facebookFragment.getSocialNetwork(FacebookSocialNetwork.ID).requestLogin(new OnLoginCompleteListener() {
                    @Override
                    public void onLoginSuccess(int socialNetworkID) {
                        Logger.log("Logged in");
                        loginWithFacebook();
                    }

                    @Override
                    public void onError(int socialNetworkID, String requestID, String errorMessage, Object data) {
                        Logger.log("Failed to login" + requestID + " " + errorMessage + " " + data);
                        refreshState();
                        setState(0);
                    }
                });
            }
        });
        initFacebookFragment();

        analytics.track("Opened Login Screen", null);
        return rootView;
    }

    /**
     * The scope list is built on every call, but it is only used when the manager doesn't exist
     * yet. The manager is added as a view-less fragment so that onActivityResult can find it by
     * tag.
     */
    private void initFacebookFragment() {
        ArrayList<String> fbScope = new ArrayList<>();
        fbScope.addAll(Arrays.asList("public_profile, email, user_friends, user_location, user_birthday"));

        if (facebookFragment == null) {
            facebookFragment = new SocialNetworkManager();

            FacebookSocialNetwork facebookNetwork = new FacebookSocialNetwork(this, fbScope);
            facebookFragment.addSocialNetwork(facebookNetwork);

            FragmentManager fragmentManager = getFragmentManager();
            final FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(facebookFragment, "FACEBOOK_TAG");
            transaction.commit();
        }
    }

    /**
     * newState must be 0 to 3, since anything else throws at the stateNames lookup. Focus is
     * cleared from all fields first. Each branch sets the full visibility of every control for its
     * mode, and the field is updated only after the views change.
     */
    private void setState(int newState) {
        emailField.clearFocus();
        nameField.clearFocus();
        passwordField.clearFocus();
        String[] stateNames = {
                "Idle",
                "Login",
                "Sign up",
                "Facebook"
        };
        analytics.track("Landing state changed", createJson("state", stateNames[newState]));
        // Idle also resets both buttons' progress to 0 and collapses the inputs with an animation.
        // The container becomes GONE only when the collapse ends.
        if (newState == 0) {
            forgotPasswordButton.setVisibility(View.GONE);
            skipButton.setVisibility(View.VISIBLE);
            facebookLoginButton.setVisibility(View.GONE);
            facebookButtonContainer.setVisibility(View.VISIBLE);
            loginButton.setVisibility(View.VISIBLE);
            loginButton.setProgress(0);
            registerButton.setProgress(0);
            registerButton.setTextColor(getActivity().getResources().getColor(R.color.colorPrimary));
            registerButton.setVisibility(View.VISIBLE);
            sloganTop.setText(R.string.login_marko_moto);
            sloganBottom.setText(R.string.login_marko_moto_heading);
            progressWheel.setVisibility(View.GONE);
            backButton.setVisibility(View.INVISIBLE);
            hideInputContainer();
        }
        // The container is made visible before showInputContainer so that its height animation
        // shows; in this mode the name field is hidden.
        if (newState == 1) {
            inputContainer.setVisibility(View.VISIBLE);
            forgotPasswordButton.setVisibility(View.VISIBLE);
            skipButton.setVisibility(View.GONE);
            facebookLoginButton.setVisibility(View.GONE);
            facebookButtonContainer.setVisibility(View.GONE);
            loginButton.setVisibility(View.VISIBLE);
            registerButton.setVisibility(View.GONE);
            nameField.setVisibility(View.GONE);
            sloganTop.setText(R.string.login_moto_login1);
            sloganBottom.setText(R.string.login_moto_login2);
            progressWheel.setVisibility(View.GONE);
            backButton.setVisibility(View.VISIBLE);
            showInputContainer();
        }
        if (newState == 2) {
            inputContainer.setVisibility(View.VISIBLE);
            forgotPasswordButton.setVisibility(View.GONE);
            skipButton.setVisibility(View.GONE);
            facebookLoginButton.setVisibility(View.GONE);
            facebookButtonContainer.setVisibility(View.GONE);
            loginButton.setVisibility(View.GONE);
            registerButton.setVisibility(View.VISIBLE);
            nameField.setVisibility(View.VISIBLE);
            sloganTop.setText(R.string.login_moto_signup1);
            sloganBottom.setText(R.string.login_moto_signup2);
            progressWheel.setVisibility(View.GONE);
            backButton.setVisibility(View.VISIBLE);
            showInputContainer();
        }
        // The Facebook mode hides the inputs at once, with no animation, and uses INVISIBLE for
        // the buttons so that they keep their layout space while the progress wheel spins.
        if (newState == 3) {
            inputContainer.setVisibility(View.GONE);
            forgotPasswordButton.setVisibility(View.GONE);
            skipButton.setVisibility(View.GONE);
            facebookButtonContainer.setVisibility(View.GONE);
            loginButton.setVisibility(View.INVISIBLE);
            registerButton.setVisibility(View.INVISIBLE);
            nameField.setVisibility(View.INVISIBLE);
            sloganTop.setText(R.string.login_moto_fb1);
            sloganBottom.setText(R.string.login_moto_fb2);
            progressWheel.setVisibility(View.VISIBLE);
            backButton.setVisibility(View.INVISIBLE);
        }
        Logger.log("New state " + newState);
        state = newState;
        refreshState();
    }

    private void refreshState() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The defaults apply only to a missing key; getArguments() itself must be non-null, so
        // this relies on newInstance.
        isAddingAccount = getArguments().getBoolean("IS_ADDING_ACCOUNT", false);
        authType = getArguments().getString("AUTH_TYPE");
        accountType = getArguments().getString("ACCOUNT_TYPE");


        // The callback only keeps the latest session in the field. Each lifecycle method below
        // forwards to facebookHelper, as UiLifecycleHelper needs.
        facebookHelper = new UiLifecycleHelper(getActivity(), new Session.StatusCallback() {
            @Override
            public void call(Session session, SessionState sessionState, Exception exception) {
                Logger.log("Session " + sessionState.isOpened() + " e:" + exception);
                LandingFragment.this.session = session;
                if (sessionState.isOpened())
                    ;

                if (sessionState.isClosed())
                    ;
            }
        });
        facebookHelper.onCreate(savedInstanceState);

    }


    @Override
    public void onResume() {
        super.onResume();
        facebookHelper.onResume();
        refreshState();
        // Stops any previous timer and its animations before starting a new one, so that a second
        // onResume doesn't leave two timers running. RippleTask first runs after 200 ms and then
        // every 1000 ms.
        if (rippleTimer != null) {
            rippleTimer.cancel();
            rippleTimer.purge();
            for (RippleBackground rippleBackground : rippleBackgrounds) {
                rippleBackground.stopRippleAnimation();
            }
        }
        rippleTimer = new Timer();
        rippleTimer.scheduleAtFixedRate(new RippleTask(getActivity(), rippleBackgrounds), 200, 1000);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activity = getActivity();

        // After 1.5 s, shows the launching intent's "loginMessage" extra, if it has one, as a
        // two-second info message. If the fragment has detached by then, getActivity() can be
        // null, and the inner catch absorbs the exception.
        try {
            Handler h = new Handler();
            h.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        Intent intent = getActivity().getIntent();
                        String loginMessage = intent.getStringExtra("loginMessage");
                        if (loginMessage != null) {
                            Logger.log("Before showing the info crouton");
                            Configuration.Builder config = new Configuration.Builder();
                            config.setDuration(2000);

                            Crouton infoCrouton = Crouton.makeText(getActivity(), loginMessage, Style.INFO, (ViewGroup) getView());
                            infoCrouton.setConfiguration(config.build());
                            infoCrouton.show();
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, 1500);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards every result to the tagged social network fragment so that its login request
        // can finish. If that fragment was never added, the result goes nowhere.
        final FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentByTag("FACEBOOK_TAG");
        if (fragment != null) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }


    /**
     * Switches to the Facebook mode first so that the wheel shows during the Parse call. It uses
     * the activity field set in onActivityCreated, so it must not run before that callback.
     */
    private void loginWithFacebook() {
        setState(3);
        ParseFacebookUtils.initialize();
        ParseFacebookUtils.logIn(activity, new LogInCallback() {
            @Override
            public void done(final ParseUser parseUser, ParseException parseException) {
                // A null user means failure: the Facebook login is undone, both buttons go back to
                // idle progress and the screen returns to idle. The alert is shown only while the
                // fragment is attached, because getResources and getView need that.
                if (parseUser == null) {
                    Logger.log("Error " + parseException);
                    AccountUtils.logOutFacebook(activity);
                    signUpController.getSubmitButton().setProgress(0);
                    loginController.getLoginButton().setProgress(0);
                    if (isAdded()) {
                        Logger.log("Before showing the alert crouton");
                        Configuration.Builder config = new Configuration.Builder();
                        config.setDuration(2000);

                        Crouton infoCrouton = Crouton.makeText(activity, getResources().getString(R.string.login_failed), Style.ALERT, (ViewGroup) getView());
                        infoCrouton.setConfiguration(config.build());
                        infoCrouton.show();
                    }
                    setState(0);
                    refreshState();
                } else {

                    // A Parse user created just now takes the sign-up path; an existing one takes
                    // the login path with the stored password.
                    if (parseUser.isNew()) {
                        Logger.log("FB Sign up");

                        // Progress -1 is first put back to 0, so the button is always moved to 50
                        // from 0.
                        if (signUpController.getSubmitButton().getProgress() == -1) {
                            signUpController.getSubmitButton().setProgress(0);

                        }
                        signUpController.getSubmitButton().setProgress(50);

                        // Random password for the account backing the Facebook login
                        byte[] bytes = new byte[25];
                        SecureRandom rnd = new SecureRandom();
                        rnd.nextBytes(bytes);
                        final String pass = Base64.encodeToString(bytes, Base64.NO_PADDING);

                        parseUser.put("FBPass", pass);
                        parseUser.saveInBackground(new SaveCallback() {
                            @Override
                            public void done(ParseException e) {
                                facebookFragment.getSocialNetwork(FacebookSocialNetwork.ID).requestCurrentPerson(new OnRequestSocialPersonCompleteListener() {
                                    @Override
                                    public void onRequestSocialPersonSuccess(int socialNetworkID, SocialPerson socialPerson) {
                                        AppPreferences appPreferences = AppPreferences.getInstance(getActivity());
                                        appPreferences.setFacebookEmail(socialPerson.email);
                                        signUpController.register(socialPerson.name, socialPerson.id + "@users.example", pass, socialPerson.id, new BooleanListener() {
                                            @Override
                                            public void onChanged(Boolean isSuccessful) {
                                                // Both outcomes refresh, and only a failure goes
                                                // back to idle; a success leaves the Facebook mode
                                                // showing.
                                                if (isSuccessful) {
                                                    refreshState();
                                                } else {
                                                    refreshState();
                                                    setState(0);
                                                }
                                            }
                                        });
                                    }

                                    @Override
                                    public void onError(int socialNetworkID, String requestID, String errorMessage, Object data) {
                                        Logger.log("Failed to login" + requestID + " " + errorMessage + " " + data);
                                        refreshState();
                                        setState(0);
                                    }
                                });
                            }
                        });
                    } else {
                        // The same reset as on the sign-up path, this time on the login button.
                        if (loginController.getLoginButton().getProgress() == -1) {
                            loginController.getLoginButton().setProgress(0);
                        }
                        loginController.getLoginButton().setProgress(50);
                        facebookFragment.getSocialNetwork(FacebookSocialNetwork.ID).requestCurrentPerson(new OnRequestSocialPersonCompleteListener() {
                            @Override
                            public void onRequestSocialPersonSuccess(int socialNetworkID, SocialPerson socialPerson) {
                                // Uses the password saved at sign-up and rebuilds the same
                                // synthetic email from the social id, so the pair matches what
                                // register was given.
                                String pass = parseUser.getString("FBPass");
                                Logger.log("FB Login");
                                loginController.startLogin(socialPerson.id + "@users.example", pass, new BooleanListener() {
                                    @Override
                                    public void onChanged(Boolean isSuccessful) {
                                        if (isSuccessful) {
                                            refreshState();
                                        } else {
                                            refreshState();
                                            setState(0);
                                        }
                                    }
                                });
                            }

                            @Override
                            public void onError(int socialNetworkID, String requestID, String errorMessage, Object data) {
                                Logger.log("Failed to login" + requestID + " " + errorMessage + " " + data);
                                refreshState();
                                setState(0);
                            }
                        });

                    }
                }
            }
        });

    }


    @Override
    public void onPause() {
        super.onPause();
        facebookHelper.onPause();
        // Stops the timer and every ripple while paused, and onResume starts a fresh timer.
        if (rippleTimer != null) {
            rippleTimer.cancel();
            rippleTimer.purge();
            for (RippleBackground rippleBackground : rippleBackgrounds) {
                rippleBackground.stopRippleAnimation();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        facebookHelper.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        facebookHelper.onSaveInstanceState(outState);
    }

    @Override
    public boolean onBackPressed() {
        // Returns true in the login, sign-up and Facebook modes and false only in idle. Login and
        // sign-up also go back to idle first, while the Facebook mode is left as it is.
        boolean passOn = true;
        Logger.log("Button caught " + state);
        if (state == 3) {

        } else if (state == 0) {
            passOn = false;
        } else {
            setState(0);
        }
        return passOn;
    }


    /**
     * Reuses the single grow animator, so each show runs from height 0 to the natural height
     * measured at the first draw.
     */
    private void showInputContainer() {
        inputContainer.setVisibility(View.VISIBLE);
        inputAnimator.start();
    }

    private void hideInputContainer() {
        // Starts from the container's current height, so a collapse that begins partway through a
        // grow still ends at 0. The container becomes GONE only in onAnimationEnd.
        ValueAnimator inputAnimatorReverse = createHeightAnimator(inputContainer.getHeight(), 0);
        inputAnimatorReverse.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                inputContainer.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        inputAnimatorReverse.start();
    }

    /**
     * Each frame writes the animated height into the container's layout params and sets them
     * again, which makes it lay out at that height. ofInt(0, 240) steps the height from 0 to 240
     * px over the animator's default duration.
     */
    private ValueAnimator createHeightAnimator(int start, int end) {
        ValueAnimator animator = ValueAnimator.ofInt(start, end);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int value = (Integer) valueAnimator.getAnimatedValue();
                ViewGroup.LayoutParams layoutParams = inputContainer.getLayoutParams();
                layoutParams.height = value;
                inputContainer.setLayoutParams(layoutParams);
            }
        });
        return animator;
    }

    @Override
    public String getTitle() {
        return getString(R.string.change_name_fragment_title);
    }


    @Override
    public void onStop() {
        super.onStop();
        // Any login that is still running is cancelled when the screen stops.
        loginController.cancelLogin();
    }
}
