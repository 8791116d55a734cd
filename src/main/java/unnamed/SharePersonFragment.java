/*
 * Lets the user pick contacts to share a task with, then hands that choice back to the screen
 * hosting it. The task arrives in the arguments as JSON or as an id. Contacts come from the local
 * database and appear in a sticky-header list whose order and header count follow the filter
 * checkboxes. A sliding panel holds messaging apps, and the floating button either toggles that
 * panel or, once people are selected, saves the share. A sync status observer drives the progress
 * indicators and reloads the list when a contact sync ends, and a Facebook login can feed friends
 * into that sync.
 */
package unnamed;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SyncStatusObserver;
import android.graphics.Point;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alrero.unltd.mk.projectmarko.R;
import com.alrero.unltd.mk.projectmarko.activity.MarkOActivity;
import com.alrero.unltd.mk.projectmarko.activity.PhoneNumberActivity;
import com.alrero.unltd.mk.projectmarko.activity.ShareActivity;
import com.alrero.unltd.mk.projectmarko.activity.TaskActivity;
import com.alrero.unltd.mk.projectmarko.dao.TaskManager;
import com.alrero.unltd.mk.projectmarko.model.Task;
import com.alrero.unltd.mk.projectmarko.model.User;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;
import com.github.torvotia.asne.core.persons.SocialPerson;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.reflect.TypeToken;
import com.melnykov.fab.FloatingActionButton;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import de.keyboardsurfer.android.widget.crouton.Configuration;
import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import mbanje.kurt.fabbutton.FabButton;

import org.json.JSONException;
import org.json.JSONObject;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Also acts as the login listener for the Facebook social network, so onLoginSuccess and onError
 * receive the result of requestFBConnection.
 */
public class SharePersonFragment extends BaseFragment implements OnLoginCompleteListener {

    /**
     * Tags of the checked filter boxes, rebuilt from scratch on every checkbox change and passed
     * to sortUsersByGroups.
     */
    private List<Integer> selectedTags;
    /**
     * Checkbox order here is the order filter titles are appended in: Facebook, Phone Book,
     * Family, Friends, Work, Recent.
     */
    private List<CheckBox> filterCheckBoxes;
    private CheckBox fbFilter;
    private CheckBox familyFilter;
    private CheckBox friendsFilter;
    private CheckBox workFilter;
    private CheckBox recentFilter;
    private View filterBar;
    private TextView titleView;

    /**
     * Replaced whenever the list is reloaded or re-filtered; the panel callbacks and the floating
     * button read its selection, so it must exist before either can fire.
     */
    private UserShareAdapter sharePersonAdapter;
    private SlidingUpPanelLayout slidingLayout;
    private FloatingActionButton fab;
    private FabButton loadingBtn;
    private ProgressBar progressBar;

    /**
     * Last panel state that ran the title and button animations; it keeps each animation to one
     * run per open or close.
     */
    private SlidingUpPanelLayout.PanelState previousPanelState;
    private View emptyView;
    private CheckBox phonebookFilter;
    private AccountManager accountManager;
    private SocialNetworkManager socialNetworkManager;
    private Gson gson;
    private UiLifecycleHelper facebookHelper;
    /**
     * Contacts loaded by loadFriends and reordered by sortUsersByGroups, which swaps in a new list
     * rather than changing this one.
     */
    private List<User> users;
    private Task task;
    private View rootView;
    /**
     * Handle of the registered sync observer; null means no observer is registered, which lets
     * onStart, onStop and onDestroy add or remove it at most once.
     */
    private Object statusHandle;
    private StickyListHeadersListView shareUserList;
    private FrameLayout shareListContainer;
    private GridView chatAppsGrid;
    private View loadingView;
    /**
     * Active-fragment preference value seen on entry, written back in onDestroy.
     */
    private int previousActiveFragment;
    /**
     * Set the first time showSyncProgress takes its crouton branch; hideSyncProgress uses it to
     * choose which indicator to hide.
     */
    private Crouton syncCrouton;

    /**
     * Rebuilds the selected tags and the list header title from every checkbox, not only the one
     * that changed, so the result matches the full set of checked boxes.
     */
    private CompoundButton.OnCheckedChangeListener filterCheckedListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            // A fresh list on each change drops the tags of boxes that are now unchecked.
            selectedTags = new ArrayList<Integer>();
            String title = "";
            for (CheckBox cb : filterCheckBoxes) {
                if (cb.isChecked()) {
                    Integer tag = (Integer) cb.getTag();
                    selectedTags.add(tag);
                    // Example: with Family and Work checked, the loop meets Family before Work in
                    // filterCheckBoxes, giving tags [2, 4] and the title "Family/Work/", trailing
                    // slash included.
                    switch (tag) {
                        case 2:
                            title += "Family/";
                            break;

                        case 3:
                            title += "Friends/";
                            break;

                        case 4:
                            title += "Work/";
                            break;

                        case 1:
                            title += "Recent/";
                            break;

                        case 7:
                            title += "Phone Book/";
                            break;
                        case 6:
                            title += "Facebook/";
                            break;
                    }
                }
            }
            // With nothing checked the header reverts to the same title loadFriends uses.
            if (selectedTags.size() == 0) {
                title = "All friends";
            }
            updateSharePersonAdapter(title);
        }
    };

    /**
     * Stores the task JSON under the key onCreate reads first.
     */
    public static SharePersonFragment newInstance(String jsonTask) {

        SharePersonFragment frag = new SharePersonFragment();

        Bundle args = new Bundle();
        args.putString("com.alrero.unltd.mk.projectmarkoEXTRA_SHARE_TASK_JSON", jsonTask);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Declares that this fragment adds menu items, so onCreateOptionsMenu is called for it.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
        // The helper receives each lifecycle call forwarded below (create, resume, pause, stop,
        // result, save), so the Facebook share dialogs launched from the app grid can report back.
        facebookHelper = new UiLifecycleHelper(getActivity(), null);
        facebookHelper.onCreate(savedInstanceState);

        // Builds the shared Gson instance and resolves the task; any failure here closes the share
        // screen instead of leaving it without a task.
        try {

            // Zero Integer and Long values are written as JSON null.
            gson = new GsonBuilder()
                    .registerTypeAdapter(Integer.class, new JsonSerializer<Integer>() {
                        @Override
                        public JsonElement serialize(Integer src, Type typeOfSrc,
                                                     JsonSerializationContext context) {
                            return serializeInteger(src, typeOfSrc, context);
                        }

                        public JsonElement serializeInteger(Integer src, Type typeOfSrc,
                                                            JsonSerializationContext context) {
                            return src == 0 ? new JsonNull() : new JsonPrimitive(src);
                        }
                    }).registerTypeAdapter(Long.class, new JsonSerializer<Long>() {

                        @Override
                        public JsonElement serialize(Long src, Type typeOfSrc,
                                                     JsonSerializationContext context) {
                            return serializeLong(src, typeOfSrc, context);
                        }

                        public JsonElement serializeLong(Long src, Type typeOfSrc,
                                                         JsonSerializationContext context) {
                            return src == 0 ? new JsonNull() : new JsonPrimitive(src);
                        }
                    }).serializeNulls().create();
            // JSON takes priority; the id is read only when no JSON string is present.
            // Bundle.getLong returns 0 when the id key is absent.
            if (getArguments() != null) {
                if (getArguments().getString("com.alrero.unltd.mk.projectmarkoEXTRA_SHARE_TASK_JSON") != null) {
                    String jsonTask = getArguments().getString("com.alrero.unltd.mk.projectmarkoEXTRA_SHARE_TASK_JSON");
                    task = gson.fromJson(jsonTask, Task.class);
                } else {
                    final long taskId = getArguments().getLong("com.alrero.unltd.mk.projectmarkoEXTRA_SHARE_TASK_ID");
                    task = MarkoDatabaseHelper.getInstance(getActivity())
                            .getTaskDao()
                            .getTaskById(taskId);
                }
            }

        } catch (Exception ex) {
            // The exception message, plus the raw task JSON when it was supplied, goes to
            // analytics before the user is told.
            HashMap<String, String> errors = new HashMap<>();
            errors.put("Stack Trace", ex.getMessage());
            if (getArguments().containsKey("com.alrero.unltd.mk.projectmarkoEXTRA_SHARE_TASK_JSON")) {
                errors.put("Additional Info", getArguments().getString("com.alrero.unltd.mk.projectmarkoEXTRA_SHARE_TASK_JSON"));
            }
            analytics.track("Error", toJson(errors));
            Toast.makeText(getActivity(), "An error occured, please try again", Toast.LENGTH_SHORT)
                    .show();
            // A ShareActivity host is simply finished. Any other host is cast to TaskActivity and
            // asked to close the share fragment.
            if (getActivity() instanceof ShareActivity) {
                getActivity().finish();
            } else {
                ((TaskActivity) getActivity()).closeShareFragment();
            }
        }

    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        // Kept in a field because onActivityCreated and several callbacks look up views through
        // it.
        rootView = inflater.inflate(R.layout.fragment_share, container, false);
        Logger.debug("In onCreateView");
        return rootView;
    }

    /**
     * Binds the views, wires the filters, the panel and the floating button, and loads contacts.
     * Order matters: loadFriends must run before the users.size() check at the end and before the
     * panel or the button can use the adapter.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        Logger.debug("In onActivityCreated");
        this.loadingView = rootView.findViewById(R.id.loadingViewFriends);
        this.loadingBtn = (FabButton) rootView.findViewById(R.id.indeterminate);
        // The indeterminate spinner on the loading view starts at once; that view is only shown
        // when showSyncProgress finds no stored contacts.
        this.loadingBtn.showProgress(true);
        this.progressBar = (ProgressBar) rootView.findViewById(R.id.shareProgressBar);
        this.shareListContainer = (FrameLayout) getView().findViewById(R.id.shareListContainer);
        this.shareUserList = (StickyListHeadersListView) rootView.findViewById(R.id.shareUserList);
        emptyView = getView().findViewById(R.id.emptyViewFriends);
        // The empty view must be set up before the list gets it, so its buttons already reflect
        // the current user's phone and Facebook state.
        setupEmptyView(emptyView);

        shareUserList.setEmptyView(emptyView);
        this.filterBar = getView().findViewById(R.id.filterBar);
        selectedTags = new ArrayList<Integer>();

        filterCheckBoxes = new ArrayList<CheckBox>();
        fbFilter = (CheckBox) getView().findViewById(R.id.fbFilter);
        // The tag values set here are the keys that the filter listener switches on and collects
        // into selectedTags.
        fbFilter.setTag(6);
        fbFilter.setOnCheckedChangeListener(filterCheckedListener);
        filterCheckBoxes.add(fbFilter);
        phonebookFilter = (CheckBox) getView().findViewById(R.id.phonebookFilter);
        phonebookFilter.setTag(7);
        phonebookFilter.setOnCheckedChangeListener(filterCheckedListener);
        filterCheckBoxes.add(phonebookFilter);
        familyFilter = (CheckBox) getView().findViewById(R.id.familyFilter);
        familyFilter.setTag(2);
        familyFilter.setOnCheckedChangeListener(filterCheckedListener);
        filterCheckBoxes.add(familyFilter);
        friendsFilter = (CheckBox) getView().findViewById(R.id.friendsFilter);
        friendsFilter.setTag(3);
        friendsFilter.setOnCheckedChangeListener(filterCheckedListener);
        filterCheckBoxes.add(friendsFilter);
        workFilter = (CheckBox) getView().findViewById(R.id.workFilter);
        workFilter.setTag(4);
        workFilter.setOnCheckedChangeListener(filterCheckedListener);
        filterCheckBoxes.add(workFilter);
        recentFilter = (CheckBox) getView().findViewById(R.id.recentFilter);
        recentFilter.setTag(1);
        recentFilter.setOnCheckedChangeListener(filterCheckedListener);
        filterCheckBoxes.add(recentFilter);

        chatAppsGrid = (GridView) getView().findViewById(R.id.chatAppsGrid);
        // The messaging app grid receives the task, the Facebook helper and analytics, so sharing
        // through another app works without choosing contacts.
        chatAppsGrid.setAdapter(
                new AppShareAdapter(getActivity(), MessagingAppLister.getInstance(getActivity())
                        .getMessagingAppsWithSms(), facebookHelper, task, analytics));

        titleView = (TextView) getView().findViewById(R.id.slidingPanelTitle);
        slidingLayout = (SlidingUpPanelLayout) getView().findViewById(R.id.sliding_layout);
        slidingLayout.setPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {

            @Override
            public void onPanelSlide(View panel, float slideOffset) {
            }

            @Override
            public void onPanelCollapsed(View panel) {
                //Panel slid to the closed position
                analytics.track("Share drawer closed", null);
                // Runs only after a recorded expansion, so a collapse that follows no expand
                // leaves the title and button where they are.
                if (previousPanelState != null && previousPanelState == SlidingUpPanelLayout.PanelState.EXPANDED) {
                    Display display = getActivity().getWindowManager().getDefaultDisplay();
                    Point size = new Point();
                    display.getSize(size);
                    // Distance the title shifts as the panel opens or closes. Example: on a
                    // 1080-pixel-wide display with a 480-pixel title, x is (1080 - 480) / 2 = 300.
                    int x = (size.x - titleView.getWidth()) / 2;
                    // Moves right by x, undoing the leftward move made in onPanelExpanded.
                    titleView.animate().translationXBy(x);
                    // The button is only rotated while nobody is selected, because it then serves
                    // as the panel's arrow rather than the done button.
                    if (sharePersonAdapter.getSelectedUsers().size() == 0) {
                        fab.animate().rotationBy(180);
                    }
                    previousPanelState = slidingLayout.getPanelState();
                }
            }

            @Override
            public void onPanelExpanded(View panel) {
                // Slid to the expanded position
                analytics.track("Share drawer opened", null);

                // A null previous state covers the first expansion, such as the one opened
                // automatically at the end of onActivityCreated.
                if (previousPanelState == null
                        || (previousPanelState != null && previousPanelState == SlidingUpPanelLayout.PanelState.COLLAPSED)) {
                    Display display = getActivity().getWindowManager().getDefaultDisplay();
                    Point size = new Point();
                    display.getSize(size);
                    int x = (size.x - titleView.getWidth()) / 2;
                    // Moves left by x; onPanelCollapsed moves it back by the same amount, so
                    // repeated cycles don't drift as long as the title width stays the same.
                    titleView.animate().translationXBy(x * -1);
                    if (sharePersonAdapter.getSelectedUsers().size() == 0) {
                        fab.animate().rotationBy(-180);
                    }
                    previousPanelState = slidingLayout.getPanelState();
                }
            }

            @Override
            public void onPanelAnchored(View panel) {
                // state of the panel changed to anchored position
                Logger.debug("The Panel is achored");
            }

            @Override
            public void onPanelHidden(View panel) {
            }

        });
        fab = (FloatingActionButton) getView().findViewById(R.id.fab);
        // With people selected the button saves the share; otherwise it flips the panel between
        // expanded and collapsed. Anchored or hidden panels are left alone.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (sharePersonAdapter.getSelectedUsers().size() > 0) {
                    shareTask();
                } else {
                    if (slidingLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
                        slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                    } else if (slidingLayout.getPanelState() == SlidingUpPanelLayout.PanelState.COLLAPSED) {
                        slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
                    }
                }
            }
        });
        // A direct call records the current sync state before the observer is registered, so a
        // sync already running when the screen opens is seen.
        syncStatusObserver.onStatusChanged(0);
        // Pending and active changes are both observed, so the observer sees a sync being queued
        // as well as it starting and ending.
        statusHandle = ContentResolver.addStatusChangeListener(
                ContentResolver.SYNC_OBSERVER_TYPE_PENDING | ContentResolver.SYNC_OBSERVER_TYPE_ACTIVE, syncStatusObserver);
        loadFriends();
        initFacebookManager();
        ((MarkOActivity) getActivity()).getToolbar().setTitle(getString(R.string.share_fragment_title));
        // Saved before overwriting it, so onDestroy can restore the value that was active before
        // this screen.
        previousActiveFragment = AppPreferences.getInstance(getActivity()).getActiveFragment();
        AppPreferences.getInstance(getActivity()).setActiveFragment(3);

        // Opens the share panel when there are one or two contacts, or when the skipped preference
        // is set. In the skipped case the panel is also locked open and the views in this fragment
        // are disabled.
        if ((users.size() > 0 && users.size() < 3) || AppPreferences.getInstance(getActivity()).isSkipped()) {
            Logger.debug("The user has less than 3 friends so opening the drawer for social share");
            slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
            if (AppPreferences.getInstance(getActivity()).isSkipped()) {
                slidingLayout.setTouchEnabled(false);
                setChildrenEnabled((ViewGroup) getView(), false);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.debug("In onResume");
        facebookHelper.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStop removes the listener, so a return to this screen adds it again; onActivityCreated
        // added the first.
        if (statusHandle == null) {
            statusHandle = ContentResolver.addStatusChangeListener(
                    ContentResolver.SYNC_OBSERVER_TYPE_PENDING | ContentResolver.SYNC_OBSERVER_TYPE_ACTIVE, syncStatusObserver);
        }
    }

    /**
     * Forwarded so the Facebook helper sees the pause; listener removal waits until onStop.
     */
    @Override
    public void onPause() {
        super.onPause();
        facebookHelper.onPause();
    }

    /**
     * Cancels every pending crouton, including an infinite sync notice, so none outlives the
     * screen, then flushes queued analytics events.
     */
    @Override
    public void onStop() {
        super.onStop();
        facebookHelper.onStop();
        if (statusHandle != null) {
            ContentResolver.removeStatusChangeListener(statusHandle);
            statusHandle = null;
        }
        Crouton.cancelAllCroutons();
        if (analytics != null) {
            analytics.flush();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        facebookHelper.onActivityResult(requestCode, resultCode, data, new FacebookDialog.Callback() {
            @Override
            public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) {
                Toast.makeText(getActivity(), "Error Occured\nMost Common Errors:\n1. Device not connected to Internet\n" +
                        "2.Faceboook APP Id is not changed in Strings.xml", Toast.LENGTH_LONG)
                        .show();
            }

            @Override
            public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
                Toast.makeText(getActivity(), "Done!!", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lets the Facebook helper keep its pending dialog state across recreation.
        facebookHelper.onSaveInstanceState(outState);
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.share_fragment, menu);
        // The filter action is hidden when the skipped preference is set, matching the locked
        // panel set up in onActivityCreated.
        if (AppPreferences.getInstance(getActivity()).isSkipped()) {
            menu.findItem(R.id.action_filter).setVisible(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_filter:
                // Focus moves to the fragment root before the filter bar animates.
                getView().requestFocus();
                toggleFilterBar();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Sorts all contacts by their natural order, then stably moves those in any of the given
     * groups to the front and returns how many there are. Example: five sorted contacts with the
     * second and fourth matching give [2nd, 4th, 1st, 3rd, 5th] and a count of 2. Each call sorts
     * again, so an earlier filter leaves no trace in the order.
     */
    public int sortUsersByGroups(List<Integer> groups) {
        Collections.sort(users);
        int counter = 0;
        List<User> usersInGroup = new ArrayList<User>();
        List<User> otherUsers = new ArrayList<User>();
        for (User u : users) {
            if (u.isUserInGroups(groups)) {
                usersInGroup.add(u);
                counter++;
            } else {
                otherUsers.add(u);
            }
        }
        // A new list is built, so the previous adapter keeps its own list and the new adapter must
        // receive this one.
        this.users = new ArrayList<User>();
        this.users.addAll(usersInGroup);
        this.users.addAll(otherUsers);
        return counter;
    }

    /**
     * A new adapter is created rather than updating the old one, so the checked people of the
     * previous adapter are not carried over.
     */
    public void updateSharePersonAdapter(String group) {

        int groupCount = sortUsersByGroups(selectedTags);
        // The group title and count are passed together so the adapter can label the leading
        // matches separately from everyone else.
        sharePersonAdapter = new UserShareAdapter(getActivity(), this.users, group, groupCount, false, this, analytics);
        shareUserList.setAdapter(sharePersonAdapter);
    }


    /**
     * Sync state codes. STATUS_RESET is set only by requestContactsSync, to force a progress
     * display on the next status change.
     */
    private final int STATUS_SYNCING = 1;
    private final int STATUS_UNKNOWN = 0;
    private final int STATUS_RESET = -1;
    private final int STATUS_PENDING = 2;
    private final int STATUS_IDLE = 3;
    /**
     * Last status handled by the observer; the observer compares each new status against it to
     * detect a change.
     */
    private int syncStatus = STATUS_UNKNOWN;

    /**
     * Transitions this observer acts on: from RESET, or from UNKNOWN straight to syncing, it shows
     * progress; from SYNCING to anything it hides progress and reloads contacts. Example after
     * requestContactsSync: RESET then pending shows progress, pending then syncing changes only
     * the stored code, and syncing then idle hides progress and reloads.
     */
    private SyncStatusObserver syncStatusObserver = new SyncStatusObserver() {

        /** Callback invoked with the sync adapter status changes. */
        @Override
        public void onStatusChanged(int which) {
            Logger.debug("onStatusChanged");
            // The views are touched inside, so the work is posted to the UI thread rather than
            // done on the thread that delivered the callback.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    accountManager = AccountManager.get(getActivity());
                    Account[] accounts = accountManager.getAccountsByType(getString(R.string.account_type));
                    Logger.debug("onStatusChanged, before the if");
                    // Only the first account of the app's type is checked; with none, the status
                    // is not read and the stored code stays as it was.
                    if (accounts.length > 0) {
                        Account account = accounts[0];
                        int statusCode = getSyncStatus(account);
                        Logger.debug("onStatusChanged, in the if, the current status is " + statusCode);
                        if (hasSyncStatusChanged(statusCode)) {
                            Logger.debug("onStatusChanged, in status changed");
                            if (syncStatus == STATUS_RESET
                                    || (syncStatus == STATUS_UNKNOWN && statusCode == STATUS_SYNCING)) {
                                Logger.debug("onStatusChanged, sync status is SYNCING");
                                showSyncProgress();
                            } else if (syncStatus == STATUS_SYNCING) {
                                Logger.debug("onStatusChanged, sync status is SYNC_PENDING");
                                hideSyncProgress();
                                loadFriends();
                            }
                            // Stored after the branches so the checks above compare against the
                            // previous status, not the new one.
                            syncStatus = statusCode;
                        }
                    }
                }
            });
        }
    };

    private boolean hasSyncStatusChanged(int statusCode) {
        return syncStatus != statusCode;
    }

    /**
     * Active is checked before pending, so an account that is both reports STATUS_SYNCING.
     */
    private int getSyncStatus(Account account) {
        if (ContentResolver.isSyncActive(account, getString(R.string.authority))) {
            return STATUS_SYNCING;
        } else if (ContentResolver.isSyncPending(account, getString(R.string.authority))) {
            return STATUS_PENDING;
        } else {
            return STATUS_IDLE;
        }
    }

    /**
     * With no stored contacts the full loading view is shown. Otherwise the existing list stays
     * visible under an infinite crouton and the small progress bar.
     */
    public void showSyncProgress() {
        if (MarkoDatabaseHelper.getInstance(getActivity()).getUserDao().getContacts().size()
                == 0) {
            loadingView.setVisibility(View.VISIBLE);
        } else {
            syncCrouton = Crouton.makeText(getActivity(),
                    getActivity().getString(R.string.catching_up_string),
                    Style.CONFIRM, (ViewGroup) getView());
            Configuration.Builder builder = new Configuration.Builder();
            builder.setDuration(Configuration.DURATION_INFINITE);
            syncCrouton.setConfiguration(builder.build());
            syncCrouton.show();
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Chooses the indicator by whether a crouton was ever created, not by which one the last
     * showSyncProgress call displayed.
     */
    public void hideSyncProgress() {
        if (syncCrouton != null) {
            Crouton.hide(syncCrouton);
            progressBar.setVisibility(View.GONE);
        } else {
            loadingView.setVisibility(View.GONE);
        }
    }

    /**
     * Reloads every contact from the database and resets the list to the unfiltered "All friends"
     * header, with all contacts counted as the group.
     */
    private void loadFriends() {
        users = MarkoDatabaseHelper.getInstance(getActivity()).getUserDao().getContacts();
        Logger.debug("the sharePersonAdapter is null %s", sharePersonAdapter == null);
        Logger.debug("the getActivity is null %s", getActivity());
        sharePersonAdapter = new UserShareAdapter(getActivity(), users, "All friends", users.size(), false, this, analytics);
        shareUserList.setAdapter(sharePersonAdapter);
        sharePersonAdapter.notifyDataSetChanged();
    }


    /**
     * Shows or hides the filter bar with a 300 ms vertical scale pivoted on its top edge.
     * Visibility is switched in onAnimationEnd, so a hidden bar animates from a scale of 0.01 and
     * a visible one shrinks from 1 to 0 before going GONE.
     */
    public void toggleFilterBar() {
        Logger.debug("in toggleFilterBar");
        analytics.track("Share filter toggled", null);
        float fromYVal = 0f;
        float toYVal = 0f;
        if (filterBar.getVisibility() == View.VISIBLE) {
            toYVal = 0f;
            fromYVal = 1f;
        } else {
            toYVal = 1f;
            fromYVal = 0.01f;
        }
        ScaleAnimation animation = new ScaleAnimation(1f, 1f, fromYVal, toYVal, ScaleAnimation.ABSOLUTE, 0f, ScaleAnimation.ABSOLUTE, 0.0f);
        animation.setDuration(300);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                Logger.debug("onAnimationStart");
                // Just before the bar appears, the toolbar's shadow is removed on Lollipop and
                // later so it doesn't lie between the toolbar and the bar.
                if (getActivity() instanceof MarkOActivity) {
                    if (filterBar.getVisibility() == View.GONE) {
                        if (VersionUtils.isLollipopOrLater()) {
                            ((MarkOActivity) getActivity()).getToolbar().setElevation(0f);
                        }
                    }
                }
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                Logger.debug("onAnimationEnd filterBar");
                if (filterBar.getVisibility() == View.VISIBLE) {
                    filterBar.setVisibility(View.GONE);
                    // The toolbar shadow is restored to 4 dp converted to pixels; at a display
                    // density of 2.0 that is 8 px.
                    if (VersionUtils.isLollipopOrLater()) {
                        ((MarkOActivity) getActivity()).getToolbar().setElevation(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4f, getResources().getDisplayMetrics()));
                    }
                } else {
                    Logger.debug("onAnimationEnd filterBar Visible");
                    filterBar.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        Logger.debug("before startAnimation");
        filterBar.requestLayout();
        filterBar.startAnimation(animation);
        Logger.debug("after startAnimation");
    }


    /**
     * Records which filters were checked and when the user last shared, then saves the selected
     * contacts in the way the host activity expects. Does nothing once the fragment has no
     * activity.
     */
    private void shareTask() {
        if (getActivity() != null) {
            ArrayList<User> usersOnTask = sharePersonAdapter.getSelectedUsers();

            //filters used
            JSONObject filtersUsed = new JSONObject();
            try {
                filtersUsed.put("Phonebook filter used", phonebookFilter.isChecked());
                filtersUsed.put("Facebook filter used", fbFilter.isChecked());
                filtersUsed.put("Recent filter used", recentFilter.isChecked());
                filtersUsed.put("Family filter used", familyFilter.isChecked());
                filtersUsed.put("Friends filter used", friendsFilter.isChecked());
                filtersUsed.put("Work filter used", workFilter.isChecked());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            analytics.track("Shared Task", filtersUsed);
            analytics.getPeople().identify(MarkoDatabaseHelper.getInstance(getActivity()).getUserDao().getCurrentUser().getEmail());
            analytics.getPeople().set("Last Sharing Date", new Date());
            Logger.debug("Before the main if in shareTask()");
            // Inside a task screen the task is updated in place, saved locally, marked for upload
            // and handed to a task sync before this fragment leaves the back stack.
            if (getActivity() instanceof TaskActivity) {
                task.setUsersOnTask(usersOnTask);
                task.setToBeUpdated(true);
                Logger.debug("In ShareFragment before setting the result the task is " + task);
                MarkoDatabaseHelper.getInstance(getActivity())
                        .getTaskDao()
                        .addOrUpdateTask(task);
                Logger.debug("startForTaskSync from ShareFragment");
                TaskManager.startSyncTasks(getActivity());
                getFragmentManager().popBackStack();
            } else if (getActivity() instanceof ShareActivity) {
                Logger.debug("Before the main if in shareTask()");
                ShareActivity activity = (ShareActivity) getActivity();
                Intent data = new Intent();
                // With nobody selected the result is still RESULT_OK but the Intent carries no
                // result extra.
                if (usersOnTask.size() > 0) {
                    Type type = new TypeToken<ArrayList<User>>() {
                    }.getType();
                    String jsonUsers = gson.toJson(usersOnTask, type);
                    Logger.debug("Users on task, serialized " + jsonUsers);
                    data.putExtra("com.alrero.unltd.mk.projectmarkoEXTRA_SHARE_TASK_RESULT", jsonUsers);
                }
                activity.setResult(Activity.RESULT_OK, data);
                activity.finish();
            }

        }
    }

    /**
     * Shows the done icon while people are selected and the arrow icon otherwise, which matches
     * the rotation rule in the panel callbacks.
     */
    public void setFabDone(boolean done) {
        if (done) {
            fab.setImageResource(R.drawable.fab_done_icon);
        } else {
            fab.setImageResource(R.drawable.fab_icon_arrow);
        }
    }

    //empty view
    private void setupEmptyView(View emptyView) {
        boolean phoneOk = false;
        boolean fbOk = false;
        final TextView weSearchedText = (TextView) emptyView.findViewById(R.id.weSearchedTextView);
        final TextView tryAgainText = (TextView) emptyView.findViewById(R.id.tryAgainTextView);
        final ImageView phonebookTryAgainButton = (ImageView) emptyView.findViewById(R.id.PhonebookTryAgainButton);
        final ImageView phonebookButton = (ImageView) emptyView.findViewById(R.id.PhonebookButton);
        final ImageView facebookTryAgainButton = (ImageView) emptyView.findViewById(R.id.FacebookTryAgainButton);
        final ImageView facebookButton = (ImageView) emptyView.findViewById(R.id.FacebookButton);
        User me = MarkoDatabaseHelper.getInstance(getActivity()).getUserDao().getCurrentUser();
        //check if either phone book or facebook have been used before and switch to only try again options
        if (me.getPhoneNumber() != null || me.getFbID() != null) {
            weSearchedText.setVisibility(View.VISIBLE);
            if (me.getPhoneNumber() != null) {
                phoneOk = true;
                phonebookTryAgainButton.setVisibility(View.VISIBLE);
                phonebookTryAgainButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        requestContactsSync();
                    }
                });
            }
            if (me.getFbID() != null) {
                fbOk = true;
                facebookTryAgainButton.setVisibility(View.VISIBLE);
                facebookTryAgainButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        requestContactsSync();
                    }
                });
            }
        }
        // Reached unless both sources are linked; in that case the try-again text keeps its layout
        // value.
        if (!phoneOk || !fbOk) {
            tryAgainText.setText(getResources().getString(R.string.friends_empty_try_again_with_options));
            if (!phoneOk) {
                phonebookButton.setVisibility(View.VISIBLE);
                phonebookButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Connecting the phone book means entering a phone number in
                        // PhoneNumberActivity.
                        Intent i = new Intent(getActivity(), PhoneNumberActivity.class);
                        getActivity().startActivity(i);
                    }
                });
            }
            if (!fbOk) {
                facebookButton.setVisibility(View.VISIBLE);
                facebookButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        requestFBConnection();
                    }
                });
            }
        }
    }

    /**
     * Removes the sync observer if onStop has not already done so, then restores the
     * active-fragment preference saved in onActivityCreated.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (statusHandle != null) {
            Logger.debug("onDestroy, removing content resolver");
            ContentResolver.removeStatusChangeListener(statusHandle);
            statusHandle = null;
        }
        if (getActivity() != null) {
            AppPreferences.getInstance(getActivity()).setActiveFragment(previousActiveFragment);
        }
    }


    /**
     * Creates the social network manager only once. It carries a Facebook network with this
     * fragment as its owner and is added to the fragment manager under a tag, and
     * requestFBConnection relies on it.
     */
    private void initFacebookManager() {
        Logger.debug("in initFacebookManager");
        ArrayList<String> requestPermissions = new ArrayList<String>();
        requestPermissions.addAll(Arrays.asList("public_profile, email, user_friends, user_location, user_birthday"));
        if (socialNetworkManager == null) {
            Logger.debug("The socialNetworkManager is null creating one");
            // init and add to manager FacebookSocialNetwork
            socialNetworkManager = new SocialNetworkManager();
            FacebookSocialNetwork facebookNetwork = new FacebookSocialNetwork(this, requestPermissions);
            socialNetworkManager.addSocialNetwork(facebookNetwork);
            getFragmentManager().beginTransaction().add(socialNetworkManager, "FACEBOOK_TAG").commit();
        }
    }

    /**
     * Sets STATUS_RESET before requesting the sync, so the observer's next status change shows
     * progress whatever state it reports.
     */
    private void requestContactsSync() {
        syncStatus = STATUS_RESET;
        Logger.debug("requestConcactsSync");
        accountManager = AccountManager.get(getActivity());
        Account[] accounts = accountManager.getAccountsByType(getString(R.string.account_type));
        // Without an account of the app's type there is nothing to sync.
        if (accounts.length == 0) return;
        Account account = accounts[0];
        Bundle settingsBundle = new Bundle();
        // Manual and expedited extras ask the sync framework to run this sync right away rather
        // than at its usual schedule.
        settingsBundle.putBoolean(
                ContentResolver.SYNC_EXTRAS_MANUAL, true);
        settingsBundle.putBoolean(
                ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        ContentResolver.requestSync(account,
                getString(R.string.authority), settingsBundle);
    }


    /**
     * Logs out first if already connected so the login always runs again; its result arrives in
     * onLoginSuccess or onError.
     */
    private void requestFBConnection() {
        Logger.debug("In requestFBConnection, the social network manager is %s", socialNetworkManager);
        // Log out first if already connected, then request a fresh login
        if (socialNetworkManager.getSocialNetwork(FacebookSocialNetwork.ID).isConnected()) {
            Logger.debug("Already logged in");
            socialNetworkManager.getSocialNetwork(FacebookSocialNetwork.ID).logout();
        }
        socialNetworkManager.getSocialNetwork(FacebookSocialNetwork.ID).requestLogin(this);
    }

    /**
     * The friends listener is set before requestGetFriends so its results reach it. Loaded Facebook
     * friends are stored in preferences and then trigger a contact sync. A loaded profile stores
     * its id on the current user.
     */
    @Override
    public void onLoginSuccess(int socialNetworkID) {
        Logger.debug("Logged in before requesting friends");
        socialNetworkManager.getSocialNetwork(FacebookSocialNetwork.ID).setOnRequestGetFriendsCompleteListener(new OnRequestGetFriendsCompleteListener() {
            @Override
            public void OnGetFriendsIdComplete(int socialNetworkID, String[] ids) {
                Logger.debug("OnGetFriendsIdComplete, the ids are %s", ids);
            }

            @Override
            public void OnGetFriendsComplete(int socialNetworkID, ArrayList<SocialPerson> socialPersons) {
                Logger.debug("OnGetFriendsComplete, the persons are %s", socialPersons);
                // Stores the loaded friends before starting the contact sync, so they are in
                // preferences when the sync begins.
                AppPreferences.getInstance(getActivity()).setFacebookFriends(socialPersons);
                requestContactsSync();
            }

            @Override
            public void onError(int socialNetworkID, String requestID, String errorMessage, Object data) {
                Logger.debug("onError, the error message is %s", errorMessage);
            }
        });
        socialNetworkManager.getSocialNetwork(FacebookSocialNetwork.ID).requestCurrentPerson(new OnRequestSocialPersonCompleteListener() {
            @Override
            public void onRequestSocialPersonSuccess(int socialNetworkID, SocialPerson socialPerson) {
                // Saving the Facebook id on the current user makes setupEmptyView offer Facebook
                // try-again rather than connect the next time it runs.
                User me = MarkoDatabaseHelper.getInstance(getActivity()).getUserDao().getCurrentUser();
                me.setFbID(socialPerson.id);
                MarkoDatabaseHelper.getInstance(getActivity()).getUserDao().saveUser(me);
            }

            @Override
            public void onError(int socialNetworkID, String requestID, String errorMessage, Object data) {
                Logger.debug("onError");
                // Profile load failures stay on screen until dismissed, showing the request id and
                // the error text.
                Crouton crouton = Crouton.makeText(getActivity(),
                        getActivity().getString(R.string.error_connecting_you_to_fb) + requestID + " " + errorMessage,
                        Style.ALERT, (ViewGroup) getView());
                Configuration.Builder builder = new Configuration.Builder();
                builder.setDuration(Configuration.DURATION_INFINITE);
                crouton.setConfiguration(builder.build());
                crouton.show();
            }
        });
        socialNetworkManager.getSocialNetwork(FacebookSocialNetwork.ID).requestGetFriends();
    }

    /**
     * Login failure from the social network; the error is shown in an infinite alert crouton built
     * the same way as the profile error above.
     */
    @Override
    public void onError(int socialNetworkID, String requestID, String errorMessage, Object data) {
        Logger.debug("onError");
        Crouton crouton = Crouton.makeText(getActivity(),
                getActivity().getString(R.string.error_connecting_you_to_fb) + requestID + " " + errorMessage,
                Style.ALERT, (ViewGroup) getView());
        Configuration.Builder builder = new Configuration.Builder();
        builder.setDuration(Configuration.DURATION_INFINITE);
        crouton.setConfiguration(builder.build());
        crouton.show();
    }

    @Override
    public String getTitle() {
        // Same string resource as the toolbar title set in onActivityCreated.
        return getString(R.string.share_fragment_title);
    }
}
