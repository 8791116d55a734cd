/*
 * Lets the signed-in user rename themselves. The typed text is split into a first and last name
 * and posted to the server's changename endpoint with the stored API token. On success, the names
 * the server returns are written into the local current user and a name-changed preference is set.
 * The confirm button's progress tracks the request: 50 while running, 100 on success and -1 on
 * error, and every outcome re-enables the screen. Meanwhile a Timer started in onResume and
 * stopped in onPause drives RippleTask over the nine ripple views gathered in onCreateView,
 * sharing the rippleBackgrounds list with it.
 */
package unnamed;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.alrero.unltd.mk.projectmarko.R;
import com.alrero.unltd.mk.projectmarko.model.User;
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

public class ChangeNameFragment extends BaseFragment {
    private final String tag = getClass().getSimpleName();
    private EditText newNameInput;
    private CircularProgressButton confirmButton;
    /**
     * Filled in onCreateView and read by the RippleTask timer and by the stop loops in onPause and
     * onResume; it stays the same list object for the fragment's lifetime.
     */
    private List<RippleBackground> rippleBackgrounds = new ArrayList<RippleBackground>();
    /**
     * Null until the first onResume, then replaced on every resume because a cancelled Timer
     * cannot schedule new runs.
     */
    private Timer refreshTimer;

    public static ChangeNameFragment newInstance() {
        ChangeNameFragment fragment = new ChangeNameFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_change_name, container, false);

        newNameInput = (EditText) rootView.findViewById(R.id.changeNameNewName);
        confirmButton = (CircularProgressButton) rootView.findViewById(R.id.changeNameConfirmButton);
        // Indeterminate mode makes the button spin while progress is 50 instead of drawing a
        // partial bar.
        confirmButton.setIndeterminateProgressMode(true);

        rootView.findViewById(R.id.landingBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().finish();
            }
        });

        // Cleared first so a recreated view does not leave the previous view's ripples in the
        // list.
        rippleBackgrounds.clear();
        int[] resourceIds = new int[]{R.id.landingRippleBackground1, R.id.landingRippleBackground2, R.id.landingRippleBackground3, R.id.landingRippleBackground4, R.id.landingRippleBackground5, R.id.landingRippleBackground6, R.id.landingRippleBackground7, R.id.landingRippleBackground8, R.id.landingRippleBackground9};
        for (int i = 0; i < resourceIds.length; i++) {
            RippleBackground rippleBackground = (RippleBackground) rootView.findViewById(resourceIds[i]);
            rippleBackgrounds.add(rippleBackground);
        }

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Disabled here and re-enabled in both callbacks, so no outcome of the request
                // leaves the screen locked.
                setChildrenEnabled(null, false);
                // A button left at -1 by an earlier error is moved back to idle (0) before 50, so
                // it leaves the error state before showing progress.
                if (confirmButton.getProgress() == -1) {
                    confirmButton.setProgress(0);
                }
                confirmButton.setProgress(50);
                Map<String, String> postParameters = new HashMap<>();
                String name = newNameInput.getText().toString();
                String lastName = "";
                // The trimmed text is split at the first run of whitespace only, so "Jo Ann Smith"
                // gives name "Jo" and last_name "Ann Smith". A single word yields one piece, which
                // leaves name as the typed text, untrimmed, and last_name empty.
                String[] split = name.trim().split("\\s+", 2);
                if (split.length == 2) {
                    name = split[0];
                    lastName = split[1];
                }
                postParameters.put("name", name);
                postParameters.put("last_name", lastName);
                Logger.debug("the parameters are " + postParameters);
                // The URL is server_url plus the changename path, and the token is read from the
                // local User table.
                HttpPostTask changeNameTask = new HttpPostTask(getActivity(), getString(R.string.server_url) + "/app/public/changename", postParameters, MarkoDatabaseHelper.getInstance(getActivity()).getUserDao().getApiToken(), new HttpCallback() {
                    @Override
                    public void onSuccess(Map<String, Object> details) {
                        // The success payload must hold data.user with name and last_name; those
                        // server values, not the typed text, are saved into the current user.
                        HashMap dataHash = (HashMap) details.get("data");
                        HashMap userHash = (HashMap) dataHash.get("user");
                        User user = MarkoDatabaseHelper.getInstance(getActivity()).getUserDao().getCurrentUser();
                        user.setFirstName("" + userHash.get("name"));
                        user.setLastName("" + userHash.get("last_name"));
                        Logger.debug("the results are " + userHash);
                        // saveUser looks the user up by globalId and updates that row when found,
                        // inserting otherwise.
                        MarkoDatabaseHelper.getInstance(getActivity()).getUserDao().saveUser(user);
                        confirmButton.setProgress(100);
                        setChildrenEnabled(null, true);
                        // Set only on success; an error leaves the flag as it was.
                        AppPreferences.getInstance(getActivity()).setNameChanged(true);
                    }

                    @Override
                    public void onError(int statusCode, String errorMessage, Map<String, Object> details) {
                        Log.e("Izlez", statusCode + " " + errorMessage + " " + details);
                        Configuration.Builder config = new Configuration.Builder();
                        // The alert stays on screen for 2000 ms.
                        config.setDuration(2000);
                        Crouton crouton;
                        if (details != null) {
                            // The server's error value is shown with square brackets removed, so
                            // "[Name is taken]" appears as Name is taken. Without details, the
                            // plain errorMessage is shown.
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
                changeNameTask.execute();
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
        // Removes any croutons still queued or showing so none appear after the fragment is gone.
        Crouton.cancelAllCroutons();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Stops any earlier timer and its ripples before starting a fresh one, so resuming twice
        // never leaves two timers driving the same views.
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer.purge();
            for (RippleBackground rippleBackground : rippleBackgrounds) {
                rippleBackground.stopRippleAnimation();
            }
        }
        refreshTimer = new Timer();
        // The first RippleTask run comes after 200 ms, then one every 1000 ms on the Timer's own
        // thread.
        refreshTimer.scheduleAtFixedRate(new RippleTask(getActivity(), rippleBackgrounds), 200, 1000);
    }

    @Override
    public void onPause() {
        super.onPause();
        // cancel stops further runs and purge drops them from the queue; the ripples are stopped
        // too, so none keep animating while paused.
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer.purge();
            for (RippleBackground rippleBackground : rippleBackgrounds) {
                rippleBackground.stopRippleAnimation();
            }
        }
    }

    @Override
    public String getTitle() {
        return getString(R.string.change_name_fragment_title);
    }
}
