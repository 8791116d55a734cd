/*
 * Shows the signed-in user's contacts from the local database as a filterable list with sticky
 * headers, plus a slide-up panel of messaging apps for sending invites, and keeps that list in
 * step with a background contact sync. onActivityCreated wires up every view and registers a
 * SyncStatusObserver. The observer compares each new sync reading with the syncStatus field, shows
 * progress when a sync starts and reloads the list through loadFriends when it ends. Filter
 * checkboxes rebuild the adapter through updateUserList, which reorders the shared users list so
 * that matching users come first. Connecting Facebook goes through a SocialNetworkManager
 * fragment; on login the friends are stored and a contact sync is requested, which brings control
 * back to the observer.
 */
package unnamed;

import android.accounts.Account;
import android.accounts.AccountManager;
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
import com.alrero.unltd.mk.projectmarko.model.User;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;
import com.github.torvotia.asne.core.persons.SocialPerson;
import com.melnykov.fab.FloatingActionButton;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import de.keyboardsurfer.android.widget.crouton.Configuration;
import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import mbanje.kurt.fabbutton.FabButton;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import uk.me.lewisdeane.ldialogs.CustomDialog;

/**
 * Implements OnLoginCompleteListener so the Facebook network added in initFacebookManager can
 * report login success and login errors back through onLoginSuccess and onError.
 */
public class GangFragment extends BaseFragment implements OnLoginCompleteListener {

    /**
     * Receives onCreate, onResume, onPause, onStop, onSaveInstanceState and onActivityResult from
     * this fragment, and is also handed to the messaging-app adapter in the panel grid.
     */
    private UiLifecycleHelper fbHelper;
    private AccountManager accountManager;
    private SyncStatusObserver syncObserver;
    /**
     * Token returned by addStatusChangeListener; it is non-null only while the observer is
     * registered, and onDestroyView uses it to unregister.
     */
    private Object syncHandle;
    /**
     * Contacts read from the database by loadFriends, later replaced by a reordered copy in
     * sortUsersByGroups; each adapter is built over whichever list is current when it is created.
     */
    private List<User> users;
    /**
     * Rebuilt on every reload or filter change rather than updated; the panel callbacks read its
     * selected users to decide whether to rotate the fab.
     */
    private UserShareAdapter shareAdapter;
    private StickyListHeadersListView userList;
    private CustomDialog dialog;
    private FloatingActionButton fab;
    private FabButton fabButton;
    private com.sothree.slidinguppanel.SlidingUpPanelLayout slidingLayout;
    private GridView chatAppsGrid;
    private TextView panelTitle;
    private ProgressBar progressBar;
    private FrameLayout listContainer;
    private View filterBar;
    private CheckBox recentFilter;
    private CheckBox workFilter;
    private CheckBox phonebookFilter;
    private CheckBox friendsFilter;
    private CheckBox familyFilter;
    private CheckBox fbFilter;
    /**
     * Filled in onActivityCreated in the order Facebook, phone book, family, friends, work,
     * recent; the filter title is built in this order, not in the order the boxes were clicked.
     */
    private List<CheckBox> filterBoxes;
    /**
     * Integer tags of the checked boxes, recomputed in full on every checkbox change and passed to
     * sortUsersByGroups.
     */
    private List<Integer> selectedFilterTags;
    private View loadingView;
    private View emptyView;
    /**
     * Whichever box fired, the listener walks all boxes and rebuilds the tag list and title from
     * scratch, so the result depends only on which boxes are now checked. Example: with Family and
     * Work checked, the walk gives tags [2, 4] and the title "Family/Work/", trailing slash
     * included.
     */
    private CompoundButton.OnCheckedChangeListener filterChangeListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            selectedFilterTags = new ArrayList<>();
            String title = "";

            for (CheckBox box : filterBoxes) {
                if (box.isChecked()) {
                    // Every box in filterBoxes got an Integer tag in onActivityCreated; the switch
                    // below unboxes it, so a box added without one would throw.
                    Integer tag = (Integer) box.getTag();
                    selectedFilterTags.add(tag);
                    // Tag 5 is not given to any box; a tag with no case here would still filter
                    // users but would add nothing to the title.
                    switch (tag) {
                        case 1:
                            title += "Recent/";
                            break;
                        case 2:
                            title += "Family/";
                            break;
                        case 3:
                            title += "Friends/";
                            break;
                        case 4:
                            title += "Work/";
                            break;
                        case 6:
                            title += "Facebook/";
                            break;
                        case 7:
                            title += "Phone Book/";
                            break;
                    }
                }
            }

            // With no box checked, the tag list is empty and the title falls back to "All
            // friends".
            title = selectedFilterTags.size() == 0 ? "All friends" : title;
            updateUserList(title);
        }
    };
    /**
     * Assigned only by showSyncProgress when contacts already exist; hideSyncProgress uses whether
     * it is set to decide which indicator to hide.
     */
    private Crouton crouton;

    /**
     * Returns a fragment with an empty arguments bundle; nothing is read from it in this class.
     */
    public static GangFragment newInstance() {
        GangFragment fragment = new GangFragment();

        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Makes the host call onCreateOptionsMenu and onOptionsItemSelected for this fragment.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
        // No session callback is passed; the helper's onCreate must run here before the other
        // lifecycle calls are forwarded to it.
        fbHelper = new UiLifecycleHelper(getActivity(), null);
        fbHelper.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept in rootView so onActivityCreated can look up children; getView() returns this same
        // view once onCreateView has returned.
        rootView = inflater.inflate(R.layout.fragment_share, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Views are wired here rather than in onCreateView because the adapters, preferences and
        // analytics calls below need the attached activity.
        loadingView = rootView.findViewById(R.id.loadingViewFriends);
        fabButton = (FabButton) rootView.findViewById(R.id.indeterminate);
        fabButton.showProgress(true);
        progressBar = (ProgressBar) rootView.findViewById(R.id.shareProgressBar);
        listContainer = (FrameLayout) getView().findViewById(R.id.shareListContainer);
        userList = (StickyListHeadersListView) rootView.findViewById(R.id.shareUserList);
        emptyView = getView().findViewById(R.id.emptyViewFriends);
        // The empty view is set up once, from the current user as it is at this moment; connecting
        // an account later leaves it unchanged until the view is created again.
        setupEmptyView(emptyView);
        userList.setEmptyView(emptyView);

        filterBar = getView().findViewById(R.id.filterBar);
        // Filters start empty each time the view is created, matching the unchecked boxes.
        selectedFilterTags = new ArrayList<>();
        filterBoxes = new ArrayList<>();

        // Tags must match the switch in filterChangeListener: 6 Facebook, 7 Phone Book, 2 Family,
        // 3 Friends, 4 Work, 1 Recent.
        fbFilter = (CheckBox) getView().findViewById(R.id.fbFilter);
        fbFilter.setTag(6);
        fbFilter.setOnCheckedChangeListener(filterChangeListener);
        filterBoxes.add(fbFilter);

        phonebookFilter = (CheckBox) getView().findViewById(R.id.phonebookFilter);
        phonebookFilter.setTag(7);
        phonebookFilter.setOnCheckedChangeListener(filterChangeListener);
        filterBoxes.add(phonebookFilter);

        familyFilter = (CheckBox) getView().findViewById(R.id.familyFilter);
        familyFilter.setTag(2);
        familyFilter.setOnCheckedChangeListener(filterChangeListener);
        filterBoxes.add(familyFilter);

        friendsFilter = (CheckBox) getView().findViewById(R.id.friendsFilter);
        friendsFilter.setTag(3);
        friendsFilter.setOnCheckedChangeListener(filterChangeListener);
        filterBoxes.add(friendsFilter);

        workFilter = (CheckBox) getView().findViewById(R.id.workFilter);
        workFilter.setTag(4);
        workFilter.setOnCheckedChangeListener(filterChangeListener);
        filterBoxes.add(workFilter);

        recentFilter = (CheckBox) getView().findViewById(R.id.recentFilter);
        recentFilter.setTag(1);
        recentFilter.setOnCheckedChangeListener(filterChangeListener);
        filterBoxes.add(recentFilter);

        chatAppsGrid = (GridView) getView().findViewById(R.id.chatAppsGrid);
        // The grid lists the apps returned by MessagingAppLister and gives each one fbHelper and
        // analytics so it can share from the panel.
        chatAppsGrid.setAdapter(new AppShareAdapter(getActivity(),
                MessagingAppLister.getInstance(getActivity()).getMessagingApps(), fbHelper, analytics));
        panelTitle = (TextView) getView().findViewById(R.id.slidingPanelTitle);
        panelTitle.setText(getActivity().getString(R.string.invite_via));
        slidingLayout = (com.sothree.slidinguppanel.SlidingUpPanelLayout)
                getView().findViewById(R.id.sliding_layout);
        // previousPanelState records the last open or close this listener acted on, so the title
        // slide and fab rotation run once per expand and once per collapse instead of on every
        // event.
        slidingLayout.setPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {
            }

            @Override
            public void onPanelCollapsed(View panel) {

                analytics.track("Invite drawer closed", null);
                // The title is moved back only when the last recorded state was EXPANDED. Example:
                // a 1080 px wide screen and a 400 px title give halfWidth (1080 - 400) / 2 = 340,
                // and the title moves right by 340 px, undoing the expand.
                if (previousPanelState != null && previousPanelState == SlidingUpPanelLayout.PanelState.EXPANDED) {
                    Display display = getActivity().getWindowManager().getDefaultDisplay();
                    Point size = new Point();
                    display.getSize(size);
                    int halfWidth = (size.x - panelTitle.getWidth()) / 2;
                    panelTitle.animate().translationXBy(halfWidth);
                    // The fab is turned back only when no users are selected, mirroring the
                    // condition in onPanelExpanded.
                    if (shareAdapter.getSelectedUsers().size() == 0) {
                        fab.animate().rotationBy(180f);
                    }
                    previousPanelState = slidingLayout.getPanelState();
                }
            }

            @Override
            public void onPanelExpanded(View view) {
                analytics.track("Invite drawer open", null);

                // Acts on the first expansion (no state recorded yet) or after a recorded
                // collapse; any other recorded state skips the move, so the title is not shifted
                // twice.
                if (previousPanelState != null && previousPanelState != SlidingUpPanelLayout.PanelState.COLLAPSED) {
                    //Do Nothing
                } else {
                    Display display = getActivity().getWindowManager().getDefaultDisplay();
                    Point size = new Point();
                    display.getSize(size);
                    int halfWidth = (size.x - panelTitle.getWidth()) / 2;
                    // The negative offset slides the title left by half the free width, for
                    // example -340 px on a 1080 px screen with a 400 px title.
                    panelTitle.animate().translationXBy(halfWidth * -1);

                    if (shareAdapter.getSelectedUsers().size() == 0) {
                        fab.animate().rotationBy(-180f);
                    }

                    previousPanelState = slidingLayout.getPanelState();
                }
            }

            @Override
            public void onPanelAnchored(View view) {
                Logger.debug("The Panel is achored");
            }

            @Override
            public void onPanelHidden(View view) {

            }
        });
        // fab must be found before the panel is opened at the end of this method, because the
        // panel callbacks rotate it.
        fab = (FloatingActionButton) getView().findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clicks only switch between EXPANDED and COLLAPSED; in an anchored, hidden or
                // dragging state the click does nothing.
                if (slidingLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
                    slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                } else if (slidingLayout.getPanelState() == SlidingUpPanelLayout.PanelState.COLLAPSED) {
                    slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
                }
            }
        });

        analytics.track("Gang Screen Opened", null);

        // The work is posted to the UI thread because it shows and hides views and replaces the
        // list adapter.
        syncObserver = new SyncStatusObserver() {
            @Override
            public void onStatusChanged(int which) {
                Logger.debug("onStatusChanged");
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // The fragment may have been detached between posting and running;
                        // getString below would then fail.
                        if (getActivity() == null) {
                            return;
                        }

                        accountManager = AccountManager.get(getActivity());
                        // Only the first account of the app's type is examined; with no account,
                        // syncStatus stays as it is.
                        Account[] accountArray = accountManager.getAccountsByType(getString(R.string.account_type));
                        Logger.debug("onStatusChanged, before the if");

                        if (accountArray.length > 0) {
                            Account account = accountArray[0];
                            int status = getSyncStatus(account);
                            Logger.debug("onStatusChanged, in the if, the current status is " + status);
                            // Example: requestContactSync sets REQUESTED (-1). A PENDING (2)
                            // reading then shows progress. SYNCING (1) after PENDING matches no
                            // branch and is only recorded. IDLE (3) after SYNCING hides progress
                            // and reloads the friends. From NONE (0), only a direct SYNCING
                            // reading shows progress.
                            if (isStatusChanged(status)) {
                                Logger.debug("onStatusChanged, in status changed");
                                if (syncStatus == STATUS_REQUESTED || (syncStatus == STATUS_NONE && status == STATUS_SYNCING)) {
                                    Logger.debug("onStatusChanged, sync status is SYNCING");
                                    showSyncProgress();
                                } else if (syncStatus == STATUS_SYNCING) {
                                    Logger.debug("onStatusChanged, sync status is SYNC_PENDING");
                                    hideSyncProgress();
                                    loadFriends();
                                }

                                // Stored after acting, so the next callback is compared against
                                // this reading.
                                syncStatus = status;
                            }
                        }
                    }
                });
            }
        };
        // Called once directly to take the first reading now; the argument is ignored, and
        // runOnUiThread runs at once when already on the UI thread. If a sync is already active,
        // progress is shown right away.
        syncObserver.onStatusChanged(0);
        // Listens to both pending and active changes; the handle is kept so onDestroyView can
        // unregister.
        syncHandle = ContentResolver.addStatusChangeListener(
                ContentResolver.SYNC_OBSERVER_TYPE_PENDING | ContentResolver.SYNC_OBSERVER_TYPE_ACTIVE, syncObserver);

        // users is null until this runs, so it must come before the size checks below and before
        // any filter change.
        loadFriends();

        // Must run before any connect button can call requestFacebookConnection, which uses
        // socialManager without a null check.
        initFacebookManager();


        // With one or two contacts the invite panel opens by itself. With zero, the empty view
        // shows instead. In skipped mode the panel is opened and locked, and setChildrenEnabled is
        // called with false on the root.
        if (users.size() > 0 && users.size() < 3) {

            Logger.debug("The user has less than 3 friends so opening the drawer for social share");
            slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);

        } else if (AppPreferences.getInstance(getActivity()).isSkipped()) {

            slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
            slidingLayout.setTouchEnabled(false);
            setChildrenEnabled((ViewGroup) getView(), false);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.debug("Setting the tittle for the fragment");
        fbHelper.onResume();
        // Paired with setActiveFragment(0) in onPause, so the value is 1 only while this fragment
        // is resumed.
        AppPreferences.getInstance(getActivity()).setActiveFragment(1);
        // Closes the connect-account dialog on return, for example from PhoneNumberActivity or a
        // Facebook login started from it.
        if (dialog != null) {
            dialog.dismiss();
        }

        ((MarkOActivity) getActivity()).getToolbar().setTitle(getString(R.string.the_gang_fragment_title));
    }

    @Override
    public void onPause() {
        super.onPause();
        fbHelper.onPause();
        AppPreferences.getInstance(getActivity()).setActiveFragment(0);
    }

    @Override
    public void onStop() {
        super.onStop();
        fbHelper.onStop();
        // If the database holds users marked for update, a sync is requested; requestContactSync
        // also sets syncStatus to REQUESTED, so the next differing reading shows progress.
        if (MarkoDatabaseHelper.getInstance(getActivity()).getUserDao().getUsersToBeUpdated().size() > 0) {
            requestContactSync();
        }
        // Croutons in this class use infinite duration, so this is where they are removed when the
        // fragment stops.
        Crouton.cancelAllCroutons();

        if (analytics != null) {
            analytics.flush();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The listener belongs to this view; onActivityCreated adds it again for a new one.
        // The handle is cleared so a second call does not remove the listener again.
        if (syncHandle != null) {
            Logger.debug("onDestroyView, removing content resolver");
            ContentResolver.removeStatusChangeListener(syncHandle);
            syncHandle = null;
        }
    }

    @Override
    public String getTitle() {
        return getString(R.string.the_gang_fragment_title);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Routes results to fbHelper so pending Facebook dialog calls complete; the callback shows
        // a toast for error or success.
        fbHelper.onActivityResult(requestCode, resultCode, data, new FacebookDialog.Callback() {
            @Override
            public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) {
                Toast.makeText(getActivity(), "Error Occured\nMost Common Errors:\n1. Device not " +
                        "connected to Internet\n2.Faceboook APP Id is not changed in Strings.xml", Toast.LENGTH_LONG)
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
        fbHelper.onSaveInstanceState(outState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        inflater.inflate(R.menu.contacts_fragment, menu);
        // Kept in a field so the connect item can be hidden below.
        connectAccountItem = menu.findItem(R.id.action_connect_account);

        // In skipped mode the filter and connect actions are hidden, matching the panel that
        // onActivityCreated locks open.
        if (AppPreferences.getInstance(getActivity()).isSkipped()) {
            menu.findItem(R.id.action_filter).setVisible(false);
            connectAccountItem.setVisible(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // True marks the two items handled here; any other item goes to the superclass, whose
        // result is returned.
        boolean retval = true;

        switch (item.getItemId()) {
            case R.id.action_filter:
                getView().requestFocus();
                toggleFilterBar();
                break;
            case R.id.action_connect_account:
                getView().requestFocus();
                showConnectAccountDialog();
                break;
            default:
                retval = super.onOptionsItemSelected(item);
                break;
        }

        return retval;
    }

    /**
     * Sorts users in place by User's natural order, then splits it into those for which
     * isUserInGroups is true and the rest, keeping sorted order in each part. Example: sorted [A,
     * B, C, D] where B and D match gives [B, D, A, C] and returns 2. The sort also reorders the
     * old list object that the previous adapter still holds.
     */
    public int sortUsersByGroups(List<Integer> selectedFilterTags) {
        int numSortedUsers = 0;

        //Sort first
        Collections.sort(users);

        List<User> userGroup = new ArrayList<>();
        List<User> otherGroup = new ArrayList<>();

        for (User user : users) {
            if (user.isUserInGroups(selectedFilterTags)) {
                userGroup.add(user);
                ++numSortedUsers;
            } else {
                otherGroup.add(user);
            }
        }

        // A new list replaces users, so later calls sort this reordered copy.
        users = new ArrayList<>();
        users.addAll(userGroup);
        users.addAll(otherGroup);

        return numSortedUsers;
    }

    public void updateUserList(String title) {

        // The count of leading matches is passed to the adapter along with the title built from
        // the checked boxes.
        int numSelectedUsers = sortUsersByGroups(selectedFilterTags);

        // A new adapter is set instead of notifying the old one, because users now refers to a
        // different list object.
        shareAdapter = new UserShareAdapter(getActivity(), users, title, numSelectedUsers,
                true, this, analytics);

        userList.setAdapter(shareAdapter);
    }

    private SlidingUpPanelLayout.PanelState previousPanelState;
    private View rootView;
    private MenuItem connectAccountItem;
    private SocialNetworkManager socialManager;

    /**
     * REQUESTED is never returned by getSyncStatus; it is set only by requestContactSync, so any
     * next reading counts as a change. NONE is only the starting value.
     */
    private final int STATUS_SYNCING = 1;
    private final int STATUS_NONE = 0;
    private final int STATUS_REQUESTED = -1;
    private final int STATUS_PENDING = 2;
    private final int STATUS_IDLE = 3;
    private int syncStatus = STATUS_NONE;

    private boolean isStatusChanged(int status) {
        return syncStatus != status;
    }

    private int getSyncStatus(Account account) {
        int status;
        // Active is tested before pending, so a sync that is both running and queued reads as
        // SYNCING.
        if (ContentResolver.isSyncActive(account, getString(R.string.authority))) {
            status = STATUS_SYNCING;
        } else if (ContentResolver.isSyncPending(account, getString(R.string.authority))) {
            status = STATUS_PENDING;
        } else {
            status = STATUS_IDLE;
        }
        return status;
    }

    /**
     * With no contacts yet, the full loading view covers the empty list; otherwise an
     * infinite-duration crouton and the small progress bar show while the existing list stays
     * visible.
     */
    public void showSyncProgress() {
        //Show the full loading view while there are no friends yet
        if (MarkoDatabaseHelper.getInstance(getActivity()).getUserDao().getContacts().size() == 0) {
            loadingView.setVisibility(View.VISIBLE);
        } else {
            crouton = Crouton.makeText(getActivity(), getActivity().getString(R.string.catching_up_string),
                    Style.CONFIRM, (ViewGroup) getView());
            Configuration.Builder configBuilder = new Configuration.Builder();
            configBuilder.setDuration(Configuration.DURATION_INFINITE);
            crouton.setConfiguration(configBuilder.build());
            crouton.show();

            progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Chooses the indicator by whether crouton has ever been assigned, not by which one the last
     * showSyncProgress call used.
     */
    public void hideSyncProgress() {
        if (crouton != null) {
            Crouton.hide(crouton);
            progressBar.setVisibility(View.GONE);
        } else {
            loadingView.setVisibility(View.GONE);
        }
    }

    /**
     * Checked filter boxes are not reapplied here; the list shows every contact under "All
     * friends" with the full count until a box changes again.
     */
    private void loadFriends() {

        users = MarkoDatabaseHelper.getInstance(getActivity()).getUserDao().getContacts();

        Logger.debug("the sharePersonAdapter is null %s", shareAdapter == null);
        Logger.debug("the getActivity is null %s", getActivity());
        shareAdapter = new UserShareAdapter(getActivity(), users, "All friends", users.size(),
                true, this, analytics);
        userList.setAdapter(shareAdapter);
        shareAdapter.notifyDataSetChanged();

    }

    /**
     * Scales the filter bar vertically over 300 ms and sets its visibility in onAnimationEnd. When
     * the bar is showing it shrinks from 1 to 0 and becomes GONE. Otherwise it is set VISIBLE at
     * the end of a 0.01 to 1 scale.
     */
    public void toggleFilterBar() {

        Logger.debug("in toggleFilterBar");
        analytics.track("Invite filter toggled", null);

        // These starting values are always overwritten by one of the two branches below.
        float startScale = 0.01f;
        float endScale = 0.01f;

        if (filterBar.getVisibility() == View.VISIBLE) {
            startScale = 1.0f;
            endScale = 0.0f;
        } else {
            startScale = 0.01f;
            endScale = 1.0f;
        }

        // X scale stays at 1 and Y runs from startScale to endScale, pivoting at absolute (0, 0)
        // so the bar grows and shrinks from its top edge.
        ScaleAnimation animation = new ScaleAnimation(1.0f, 1.0f, startScale, endScale, Animation.ABSOLUTE,
                0.f, Animation.ABSOLUTE, 0.0f);

        animation.setDuration(300);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                Logger.debug("onAnimationStart");
                if (getActivity() instanceof MarkOActivity) {
                    // Before the bar appears, the toolbar elevation is removed on Lollipop and
                    // later, and only when the host is a MarkOActivity.
                    if (filterBar.getVisibility() == View.GONE && VersionUtils.isLollipopOrLater()) {
                        ((MarkOActivity) getActivity()).getToolbar().setElevation(0);
                    }
                }
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                Logger.debug("onAnimationEnd filterBar");
                if (filterBar.getVisibility() == View.VISIBLE) {
                    filterBar.setVisibility(View.GONE);

                    // After the bar hides, the toolbar gets 4 dp of elevation converted to pixels,
                    // for example 8 px at a density of 2.0.
                    if (VersionUtils.isLollipopOrLater()) {
                        ((MarkOActivity) getActivity()).getToolbar().setElevation(
                                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4,
                                        getResources().getDisplayMetrics()));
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
     * For each connected account (a non-null phone number or Facebook id), shows a try-again
     * button that requests a contact sync. For each missing one, shows a connect button.
     * getCurrentUser must return a user, because its fields are read without a null check.
     */
    private void setupEmptyView(View emptyView) {
        TextView weSearchedText = (TextView) emptyView.findViewById(R.id.weSearchedTextView);
        TextView tryAgainText = (TextView) emptyView.findViewById(R.id.tryAgainTextView);
        ImageView phonebookTryAgainButton = (ImageView) emptyView.findViewById(R.id.PhonebookTryAgainButton);
        ImageView phonebookButton = (ImageView) emptyView.findViewById(R.id.PhonebookButton);
        ImageView facebookTryAgainButton = (ImageView) emptyView.findViewById(R.id.FacebookTryAgainButton);
        ImageView facebookButton = (ImageView) emptyView.findViewById(R.id.FacebookButton);

        boolean isPhoneConnected = false;
        boolean isFBConnected = false;

        User loggedInUser = MarkoDatabaseHelper.getInstance(getActivity()).getUserDao().getCurrentUser();
        // With neither account connected, weSearchedText and both try-again buttons keep their
        // layout visibility.
        if (loggedInUser.getPhoneNumber() == null && loggedInUser.getFbID() == null) {
            // we dont have any connected accounts yet
        } else {
            weSearchedText.setVisibility(View.VISIBLE);
            // check phone account
            if (loggedInUser.getPhoneNumber() != null) {
                phonebookTryAgainButton.setVisibility(View.VISIBLE);
                phonebookTryAgainButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        requestContactSync();
                    }
                });
                isPhoneConnected = true;
            }

            // check fb account
            if (loggedInUser.getFbID() != null) {
                facebookTryAgainButton.setVisibility(View.VISIBLE);
                facebookTryAgainButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        requestContactSync();
                    }
                });
                isFBConnected = true;
            }
        }

        // check if we'll need bottom buttons
        if (!isPhoneConnected || !isFBConnected) {
            tryAgainText.setText(getResources().getString(R.string.friends_empty_try_again_with_options));

            if (!isPhoneConnected) {
                phonebookButton.setVisibility(View.VISIBLE);
                phonebookButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent addPhoneIntent = new Intent(getActivity(), PhoneNumberActivity.class);
                        getActivity().startActivity(addPhoneIntent);
                    }
                });
            }

            if (!isFBConnected) {
                facebookButton.setVisibility(View.VISIBLE);
                facebookButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        requestFacebookConnection();
                    }
                });
            }
        }
    }

    /**
     * Builds a new dialog on each call and stores it in dialog so onResume can dismiss it. Rows
     * for accounts not yet connected are clickable and start the connect flow; connected rows get
     * the synced icon as the right-hand drawable and are made not clickable.
     */
    private void showConnectAccountDialog() {

        CustomDialog.Builder builder = new CustomDialog.Builder(getActivity(),
                getActivity().getString(R.string.connect_account_dialog_title), "");
        builder.darkTheme(false);
        dialog = builder.build();
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.connect_channel_dialog, null);
        User user = MarkoDatabaseHelper.getInstance(getActivity()).getUserDao().getCurrentUser();
        TextView connectPhonebook = (TextView) dialogView.findViewById(R.id.connectPhonebook);
        if (user.getPhoneNumber() == null) {
            connectPhonebook.setCompoundDrawablesWithIntrinsicBounds(
                    R.drawable.change_account_modal_phonebook_icon, 0, 0, 0);
            connectPhonebook.setClickable(true);
            connectPhonebook.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent addPhoneIntent = new Intent(getActivity(), PhoneNumberActivity.class);
                    getActivity().startActivity(addPhoneIntent);
                }
            });
        } else {
            connectPhonebook.setClickable(false);
            connectPhonebook.setCompoundDrawablesWithIntrinsicBounds(
                    R.drawable.change_account_modal_phonebook_icon, 0,
                    R.drawable.gang_screen_dialog_synced_account_icon, 0);
        }
        TextView connectFacebook = (TextView) dialogView.findViewById(R.id.connectFacebook);
        Logger.debug("the fbID for main user is " + user.getFbID());

        if (user.getFbID() == null) {
            Logger.debug("the fbID for main user is null, in the if ");
            connectFacebook.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    requestFacebookConnection();
                }
            });
            connectFacebook.setCompoundDrawablesWithIntrinsicBounds(
                    R.drawable.change_account_modal_facebook_icon, 0, 0, 0);
            connectFacebook.setClickable(true);
        } else {
            Logger.debug("the fbID for main user is not null, in the else");
            connectFacebook.setCompoundDrawablesWithIntrinsicBounds(
                    R.drawable.change_account_modal_facebook_icon, 0,
                    R.drawable.gang_screen_dialog_synced_account_icon, 0);
            connectFacebook.setClickable(false);
        }
        dialog.setCustomView(dialogView);
        dialog.show();
    }

    /**
     * socialManager is a fragment committed under "FACEBOOK_TAG"; the null check stops a second
     * call on the same instance from adding another.
     */
    private void initFacebookManager() {

        Logger.debug("in initFacebookManager");
        List<String> permissions = new ArrayList<String>();
        permissions.addAll(Arrays.asList("public_profile, email, user_friends, user_location, user_birthday"));

        if (socialManager == null) {

            Logger.debug("The socialNetworkManager is null creating one");
            socialManager = new SocialNetworkManager();

            FacebookSocialNetwork facebookNetwork = new FacebookSocialNetwork(this, permissions);
            socialManager.addSocialNetwork(facebookNetwork);
            getFragmentManager().beginTransaction().add(socialManager, "FACEBOOK_TAG").commit();
        }
    }

    /**
     * syncStatus is set to REQUESTED before the account lookup, so the observer's next differing
     * reading shows progress.
     */
    private void requestContactSync() {
        analytics.track("Requested contact sync", null);
        syncStatus = STATUS_REQUESTED;
        Logger.debug("requestConcactsSync");
        accountManager = AccountManager.get(getActivity());
        Account account;
        // Uses the first account of the app's account type; without one there is nothing to sync.
        Account[] accounts = accountManager.getAccountsByType(getString(R.string.account_type));
        if (accounts.length == 0) return;
        account = accounts[0];
        Bundle bundle = new Bundle();

        // Disable sync backoff and ignore sync preferences. In other words...perform sync NOW!
        bundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        bundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        ContentResolver.requestSync(account, getString(R.string.authority), bundle);
    }

    /**
     * An existing session is logged out first, so requestLogin always runs a new login and
     * onLoginSuccess fires again.
     */
    private void requestFacebookConnection() {

        analytics.track("Requested FB connection", null);

        Logger.debug("In requestFBConnection, the social network manager is %s", socialManager);
        if (socialManager.getSocialNetwork(FacebookSocialNetwork.ID).isConnected()) {
            Logger.debug("Already logged in");
            socialManager.getSocialNetwork(FacebookSocialNetwork.ID).logout();
        }
        socialManager.getSocialNetwork(FacebookSocialNetwork.ID).requestLogin(this);
    }

    /**
     * The friends listener is installed before requestGetFriends so the results are delivered to it.
     */
    @Override
    public void onLoginSuccess(int socialNetworkID) {
        // Three requests follow: the friends listener is set, the current person is fetched to
        // store the Facebook id, and the friends request is issued last.
        Logger.debug("Logged in before requesting friends");

        socialManager.getSocialNetwork(FacebookSocialNetwork.ID).setOnRequestGetFriendsCompleteListener(new OnRequestGetFriendsCompleteListener() {

            @Override
            public void OnGetFriendsIdComplete(int socialNetworkID, String[] ids) {
                Logger.debug("OnGetFriendsIdComplete, the ids are %s", ids);
            }

            @Override
            public void OnGetFriendsComplete(int socialNetworkID, ArrayList<SocialPerson> socialPersons) {
                Logger.debug("OnGetFriendsComplete, the persons are %s", socialPersons);
                // The friends are saved to preferences first; the contact sync requested
                // afterwards shows progress and reloads the list through the observer when it
                // finishes.
                AppPreferences.getInstance(getActivity()).setFacebookFriends(socialPersons);
                requestContactSync();
            }

            @Override
            public void onError(int socialNetworkID, String requestID, String errorMessage, Object data) {
                Logger.debug("onError, the error message is %s", errorMessage);
            }
        });

        socialManager.getSocialNetwork(FacebookSocialNetwork.ID).requestCurrentPerson(new OnRequestSocialPersonCompleteListener() {
            @Override
            public void onRequestSocialPersonSuccess(int socialNetworkID, SocialPerson person) {
                // get fb id member var of user and set it, then put it away
                User user = MarkoDatabaseHelper.getInstance(getActivity()).getUserDao().getCurrentUser();
                // Saving the Facebook id on the current user makes setupEmptyView and the connect
                // dialog treat Facebook as connected the next time they are built.
                user.setFbID(person.id);
                MarkoDatabaseHelper.getInstance(getActivity()).getUserDao().updateUser(user);
            }

            @Override
            public void onError(int socialNetworkID, String requestID, String errorMessage, Object data) {
                Logger.debug("onError");
                // The error text is the resource string followed by the request id and the
                // message; the infinite duration keeps it visible until onStop cancels all
                // croutons.
                Crouton crouton = Crouton.makeText(getActivity(), getActivity()
                        .getString(R.string.error_connecting_you_to_fb) + requestID + " " + errorMessage,
                        Style.ALERT, (ViewGroup) getView());
                Configuration.Builder configBuilder = new Configuration.Builder();
                configBuilder.setDuration(Configuration.DURATION_INFINITE);
                crouton.setConfiguration(configBuilder.build());
                crouton.show();
            }
        });

        socialManager.getSocialNetwork(FacebookSocialNetwork.ID).requestGetFriends();

    }

    /**
     * Reports a failed Facebook login the same way as a failed current-person request: an alert
     * crouton with the request id and message that stays until onStop.
     */
    @Override
    public void onError(int socialNetworkID, String requestID, String errorMessage, Object data) {
        Logger.debug("onError");
        Crouton crouton = Crouton.makeText(getActivity(), getActivity().getString(
                R.string.error_connecting_you_to_fb) + requestID + " " + errorMessage, Style.ALERT, (ViewGroup) getView());
        Configuration.Builder configBuilder = new Configuration.Builder();
        configBuilder.setDuration(Configuration.DURATION_INFINITE);
        crouton.setConfiguration(configBuilder.build());
        crouton.show();
    }
}
