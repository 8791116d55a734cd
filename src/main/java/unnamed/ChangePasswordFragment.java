/*
 * Lets the user change their password. The new password must be at least six characters and match
 * the confirmation, checked locally, before the old and new passwords are posted to the server's
 * changepassword endpoint with the stored API token. The confirm button's progress shows the
 * state: 50 while checking or sending, 100 on success and -1 on any failure, and each outcome
 * re-enables the screen. newInstance passes a pivot point that onCreateView applies to the root
 * view. A Timer started on resume and cancelled on pause runs RippleTask over the nine ripple
 * views gathered when the view is built.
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

public class ChangePasswordFragment extends BaseFragment {

    private EditText oldPasswordInput, newPasswordInput, confirmPasswordInput;
    private CircularProgressButton confirmButton;
    private List<RippleBackground> rippleBackgrounds = new ArrayList<RippleBackground>();
    private Timer refreshTimer;

    /**
     * Stores the pivot as ints in the arguments Bundle, which Android keeps when it recreates the
     * fragment.
     */
    public static ChangePasswordFragment newInstance(int pivotX, int pivotY) {
        ChangePasswordFragment fragment = new ChangePasswordFragment();
        Bundle args = new Bundle();
        args.putInt("pivotX", pivotX);
        args.putInt("pivotY", pivotY);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // An earlier timer is cancelled and its ripples stopped before a new one starts, because a
        // cancelled Timer cannot be reused and two live timers would drive the same views.
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer.purge();
            for (RippleBackground rippleBackground : rippleBackgrounds) {
                rippleBackground.stopRippleAnimation();
            }
        }
        refreshTimer = new Timer();
        // The first run comes after 200 ms, then one every 1000 ms.
        refreshTimer.scheduleAtFixedRate(new RippleTask(getActivity(), rippleBackgrounds), 200, 1000);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the timer and ripples while the fragment is not in front; onResume builds a new
        // timer.
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer.purge();
            for (RippleBackground rippleBackground : rippleBackgrounds) {
                rippleBackground.stopRippleAnimation();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_change_password, container, false);

        if (getArguments() != null) {
            // Ints are widened to float for the View pivot setters; a missing key falls back to 0,
            // the view's left or top edge.
            float pivotX = getArguments().getInt("pivotX", 0);
            float pivotY = getArguments().getInt("pivotY", 0);
            // The pivot is the point the view scales and rotates around, so transforms on rootView
            // originate from the given coordinates.
            rootView.setPivotX(pivotX);
            rootView.setPivotY(pivotY);
        }

        oldPasswordInput = (EditText) rootView.findViewById(R.id.changePassOldPassword);
        newPasswordInput = (EditText) rootView.findViewById(R.id.changePassNewPassword);
        confirmPasswordInput = (EditText) rootView.findViewById(R.id.changePassConfirmPassword);
        confirmButton = (CircularProgressButton) rootView.findViewById(R.id.changePassConfirmButton);
        confirmButton.setIndeterminateProgressMode(true);

        rootView.findViewById(R.id.landingBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().finish();
            }
        });

        // Cleared so a recreated view's ripples replace the earlier ones instead of adding to
        // them.
        rippleBackgrounds.clear();
        int[] resourceIds = new int[]{R.id.landingRippleBackground1, R.id.landingRippleBackground2, R.id.landingRippleBackground3, R.id.landingRippleBackground4, R.id.landingRippleBackground5, R.id.landingRippleBackground6, R.id.landingRippleBackground7, R.id.landingRippleBackground8, R.id.landingRippleBackground9};
        for (int i = 0; i < resourceIds.length; i++) {
            RippleBackground rippleBackground = (RippleBackground) rootView.findViewById(resourceIds[i]);
            rippleBackgrounds.add(rippleBackground);
        }

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Disabled before validation; every branch below, whether it fails locally or goes
                // to the server, re-enables it.
                setChildrenEnabled(null, false);
                // Resets from error (-1) to idle (0) first, so the button leaves the error look
                // before spinning at 50.
                if (confirmButton.getProgress() == -1) {
                    confirmButton.setProgress(0);
                }
                confirmButton.setProgress(50);
                // The length check runs first. "abc12" (5 characters) fails here even when the
                // confirmation matches, and no request is sent.
                if (newPasswordInput.getText().toString().length() < 6) {
                    Configuration.Builder config = new Configuration.Builder();
                    // The alert stays 2000 ms and is shown inside the fragment's root view, cast
                    // to ViewGroup.
                    config.setDuration(2000);
                    Crouton crouton = Crouton.makeText(getActivity(), getResources().getString(R.string.password_short), Style.ALERT, (ViewGroup) getView());
                    crouton.setConfiguration(config.build());
                    crouton.show();
                    confirmButton.setProgress(-1);
                    setChildrenEnabled(null, true);
                } else if (!newPasswordInput.getText().toString().equals(confirmPasswordInput.getText().toString())) {
                    Configuration.Builder config = new Configuration.Builder();
                    config.setDuration(2000);
                    Crouton crouton = Crouton.makeText(getActivity(), getResources().getString(R.string.passwords_dont_match), Style.ALERT, (ViewGroup) getView());
                    crouton.setConfiguration(config.build());
                    crouton.show();
                    confirmButton.setProgress(-1);
                    setChildrenEnabled(null, true);
                } else {
                    // Only new_password and old_password are sent. The confirmation is checked
                    // only here, and the old password only by the server.
                    Map<String, String> postParameters = new HashMap<>();
                    postParameters.put("new_password", newPasswordInput.getText().toString());
                    postParameters.put("old_password", oldPasswordInput.getText().toString());
                    HttpPostTask changePasswordTask = new HttpPostTask(getActivity(), getString(R.string.server_url) + "/app/public/changepassword", postParameters, MarkoDatabaseHelper.getInstance(getActivity()).getUserDao().getApiToken(), new HttpCallback() {
                        @Override
                        public void onSuccess(Map<String, Object> details) {
                            // Success changes nothing stored locally; it only marks the button
                            // complete.
                            confirmButton.setProgress(100);
                            setChildrenEnabled(null, true);
                        }

                        @Override
                        public void onError(int statusCode, String errorMessage, Map<String, Object> details) {
                            Log.e("Izlez", statusCode + " " + errorMessage + " " + details);
                            Configuration.Builder config = new Configuration.Builder();
                            config.setDuration(2000);
                            Crouton crouton;
                            if (details != null) {
                                // The server's error value is shown with square brackets stripped,
                                // so "[Wrong password]" shows as Wrong password. Without details,
                                // errorMessage is used.
                                crouton = Crouton.makeText(getActivity(), ("" + details.get("error")).replaceAll("\\[|\\]", ""), Style.ALERT, (ViewGroup) getView());
                            } else {
                                crouton = Crouton.makeText(getActivity(), errorMessage, Style.ALERT, (ViewGroup) getView());
                            }

                            crouton.setConfiguration(config.build());
                            crouton.show();
                            confirmButton.setProgress(-1);
                            setChildrenEnabled(null, true);
                        }
                    });
                    changePasswordTask.execute();
                }
            }
        });
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears croutons still queued so none are shown after the fragment is destroyed.
        Crouton.cancelAllCroutons();
    }

    @Override
    public String getTitle() {
        return getString(R.string.change_password_fragment_title);
    }
}
