/*
 * Lets a user ask the server for a password reset by the email shown in the form, while a grid of
 * ripple views pulses behind it. newInstance packs the prefilled username and a pivot point into
 * the arguments. onCreate reads the username, onCreateView applies the pivot, and
 * onActivityCreated binds the views and gathers the ripple views. The reset button posts the email
 * and drives the button through its progress states until a callback answers. onResume and onPause
 * start and stop a Timer that feeds those ripple views to a RippleTask, so the views must be
 * gathered before the first resume.
 */
package unnamed;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.alrero.unltd.mk.projectmarko.R;
import com.dd.CircularProgressButton;
import com.skyfishjy.library.RippleBackground;

import de.keyboardsurfer.android.widget.crouton.Configuration;
import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;

public class ForgotPasswordFragment extends BaseFragment {

    private EditText emailEditText;
    /**
     * Taken from the "username" argument and used only to prefill the email field.
     */
    private String username;

    /**
     * Recreated on every resume because a cancelled Timer cannot schedule new tasks.
     */
    private Timer timer;
    /**
     * Filled in onActivityCreated and shared with each RippleTask, so it must hold the views
     * before onResume schedules one.
     */
    private List<RippleBackground> rippleBackgroundList = new ArrayList<>();

    private CircularProgressButton resetButton;

    /**
     * Pivot values travel as ints in the arguments, and onCreateView reads them back with 0 as the
     * default.
     */
    public static ForgotPasswordFragment newInstance(String username, int pivotX, int pivotY) {
        ForgotPasswordFragment forgotPasswordFragment = new ForgotPasswordFragment();
        Bundle bundle = new Bundle();
        bundle.putString("username", username);
        bundle.putInt("pivotX", pivotX);
        bundle.putInt("pivotY", pivotY);
        forgotPasswordFragment.setArguments(bundle);
        return forgotPasswordFragment;
    }

    @Override
    public String getTitle() {
        return getString(R.string.forgot_password_fragment_title);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            username = getArguments().getString("username");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_forgot_password, container, false);

        if (getArguments() != null) {
            // The stored ints widen to float because View pivots are floats, for example a pivot
            // of 120 becomes 120.0f.
            float pivotX = getArguments().getInt("pivotX", 0);
            float pivotY = getArguments().getInt("pivotY", 0);

            // Sets the origin that scale and rotation of this root view are measured from.
            v.setPivotX(pivotX);
            v.setPivotY(pivotY);
        }

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        emailEditText = (EditText) getView().findViewById(R.id.registerEmail);
        resetButton = (CircularProgressButton) getView().findViewById(R.id.registerButton);
        // In indeterminate mode, setProgress(50) below shows a spinning state rather than a
        // half-filled bar.
        resetButton.setIndeterminateProgressMode(true);

        emailEditText.setText(username);

        getView().findViewById(R.id.landingBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().finish();
            }
        });

        // Clearing first keeps the list at nine entries if the activity is created again for the
        // same fragment instance.
        rippleBackgroundList.clear();

        int[] rippleBackgroundIds = new int[]{R.id.landingRippleBackground1, R.id.landingRippleBackground2,
                R.id.landingRippleBackground3, R.id.landingRippleBackground4, R.id.landingRippleBackground5,
                R.id.landingRippleBackground6, R.id.landingRippleBackground7, R.id.landingRippleBackground8,
                R.id.landingRippleBackground9};

        for (int rippleBackgroundId : rippleBackgroundIds) {
            RippleBackground rippleBackground = (RippleBackground) getView().findViewById(rippleBackgroundId);
            rippleBackgroundList.add(rippleBackground);
        }

        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Turns controls off for the duration of the request, and both callbacks turn them
                // back on.
                setChildrenEnabled(null, false);
                // Leave the error state before switching to the indeterminate progress
                if(resetButton.getProgress() == -1 ) {
                    resetButton.setProgress(0);
                }
                resetButton.setProgress(50);

                // The body holds a single "email" field, sent as typed, with no check here that it
                // is non-empty.
                Map<String, String> params = new HashMap<>();

                params.put("email", emailEditText.getText().toString());

                // The endpoint is the server_url string resource with the reset path appended, and
                // the callback may run after the fragment has left its activity.
                HttpPostTask httpPostTask = new HttpPostTask(getActivity(), getString(R.string.server_url) + "/marko/public/resetpassword", params, new HttpCallback() {
                    @Override
                    public void onSuccess(Map<String, Object> response) {
                        // A missing activity means the fragment is detached, so the message and
                        // button state are skipped.
                        if(getActivity() != null) {
                            Configuration.Builder builder = new Configuration.Builder();
                            // Success stays on screen for 5000 ms, longer than the 2000 ms used
                            // for errors.
                            builder.setDuration(5000);
                            Crouton crouton = Crouton.makeText(getActivity(), "Your password has been reset please check your email for further instructions", Style.ALERT);
                            crouton.setConfiguration(builder.build());
                            crouton.show();
                            setChildrenEnabled(null, true);
                            resetButton.setProgress(100);
                        }
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage, Map<String, Object> response) {
                        Log.e("Izlez", errorCode + " " + errorMessage + " " + response);
                        if (getActivity() == null) return;

                        Configuration.Builder builder = new Configuration.Builder();
                        builder.setDuration(2000);

                        Crouton crouton;
                        // The server's "error" value is turned into text and stripped of square
                        // brackets, so a list printed as "[Email not found]" shows as "Email not
                        // found".
                        if (response != null) {
                            crouton = Crouton.makeText(getActivity(), ("" + response.get("error")).replaceAll("\\[|\\]", ""), Style.ALERT, (ViewGroup) getView());
                        } else {
                            // With no response body, the transport's own message is shown.
                            crouton = Crouton.makeText(getActivity(), errorMessage, Style.ALERT, (ViewGroup) getView());
                        }

                        crouton.setConfiguration(builder.build());

                        crouton.show();
                        // The value -1 marks the error state that the click handler resets to 0
                        // before the next attempt.
                        resetButton.setProgress(-1);
                        setChildrenEnabled(null, true);
                    }
                });

                httpPostTask.execute();

            }

        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Drops any queued or visible messages so none outlive the fragment.
        Crouton.cancelAllCroutons();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Stops a timer left from an earlier resume so two schedules never drive the same ripple
        // views.
        if (timer != null) {
            timer.cancel();
            timer.purge();
            for (RippleBackground rippleBackground : rippleBackgroundList) {
                rippleBackground.stopRippleAnimation();
            }
        }
        timer = new Timer();
        // The first tick comes after 200 ms and then one every 1000 ms.
        timer.scheduleAtFixedRate(new RippleTask(getActivity(), rippleBackgroundList), 200L, 1000L);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Cancelling here ends the ripple ticks while the screen is hidden, and onResume starts a
        // fresh timer.
        if (timer != null) {
            timer.cancel();
            timer.purge();
            for (RippleBackground rippleBackground : rippleBackgroundList) {
                rippleBackground.stopRippleAnimation();
            }
        }
    }

}
