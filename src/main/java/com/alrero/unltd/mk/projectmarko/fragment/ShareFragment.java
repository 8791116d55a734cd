/*
 * Shows a list of contacts to share with, along with three check boxes, a share button, a progress
 * bar and a sync notice. newInstance stores pivot coordinates and a long value in the arguments.
 * onCreateView inflates the layout and applies the pivot. onActivityCreated looks up the views and
 * attaches the empty view and the button listener. onResume attaches the check box listeners, runs
 * the sync observer once, registers it with ContentResolver and loads contacts into a fresh
 * adapter. onPause removes the sync listener, and onStop and onDestroy cancel croutons; onDestroy
 * also cancels any share task.
 */
package com.alrero.unltd.mk.projectmarko.fragment;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.SyncStatusObserver;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alrero.unltd.mk.projectmarko.R;

import de.keyboardsurfer.android.widget.crouton.Configuration;
import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.ArrayList;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import unnamed.AppDataManager;
import unnamed.BaseFragment;
import unnamed.FamilyCheckedChangeListener;
import unnamed.FriendsCheckedChangeListener;
import unnamed.LogUtil;
import unnamed.ShareButtonClickListener;
import unnamed.SharePersonAdapter;
import unnamed.SharePersonListener;
import unnamed.ShareSyncStatusObserver;
import unnamed.ShareTask;
import unnamed.WorkCheckedChangeListener;

/**
 * Use the {@link ShareFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class ShareFragment extends BaseFragment {

    /**
     * Packs the values into a Bundle through setArguments, so they are kept when the fragment is
     * recreated; onCreateView reads pivotX and pivotY back.
     */
    public static ShareFragment newInstance(int pivotX, int pivotY, long taskText) {
        ShareFragment fragment = new ShareFragment();
        Bundle args = new Bundle();
        args.putInt("pivotX", pivotX);
        args.putInt("pivotY", pivotY);
        args.putLong("taskText", taskText);
        fragment.setArguments(args);
        return fragment;
    }

    private final String tag = getClass().getSimpleName();

    private Crouton crouton;
    private StickyListHeadersListView userList;
    private CheckBox familyCheckBox;
    private CheckBox friendsCheckBox;
    private CheckBox workCheckBox;
    private View rootView;

    private FrameLayout listContainer;
    private ProgressBar progressBar;
    private View emptyView;

    private SharePersonAdapter adapter;

    private AccountManager accountManager;
    /**
     * These are the codes computeSyncState returns. currentState starts at 0, which matches none
     * of them, so the first state checked with isStateChanged always counts as a change.
     */
    private final int STATE_SYNC_ACTIVE = 1;
    private final int STATE_SYNC_PENDING = 2;
    private final int STATE_IDLE = 3;
    private int currentState = 0;

    /**
     * The observer is given this fragment; onResume registers it and onPause unregisters it.
     */
    private SyncStatusObserver syncObserver = new ShareSyncStatusObserver(this);

    /**
     * Holds the handle returned by addStatusChangeListener, which is needed to remove that same
     * listener; it is null while no listener is registered.
     */
    private Object statusListenerHandle;

    private ShareTask shareTask;

    public ShareFragment() {
        // Required empty public constructor
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // rootView is set in onCreateView, which runs before onActivityCreated; getView returns
        // that same inflated view, so both lookups search one tree.
        progressBar = (ProgressBar) rootView.findViewById(R.id.shareProgressBar);
        listContainer = (FrameLayout) getView().findViewById(R.id.shareListContainer);
        userList = (StickyListHeadersListView) rootView.findViewById(R.id.shareUserList);


        emptyView = getView().findViewById(R.id.emptyView);
        emptyView.findViewById(R.id.emptyScreenActionButton).setVisibility(View.GONE);
        TextView emptyViewMessageTxtView = (TextView) emptyView.findViewById(R.id.emptyScreenMessage);
        emptyViewMessageTxtView.setText(getActivity().getString(R.string.no_contacts_available));
        // Once the empty view is set, the list shows the no-contacts message whenever the adapter
        // holds no items; the action button is hidden, so the message stands alone.
        userList.setEmptyView(emptyView);

        familyCheckBox = (CheckBox) rootView.findViewById(R.id.shareUserFamilyCheckBox);
        friendsCheckBox = (CheckBox) rootView.findViewById(R.id.shareUserFriendsCheckBox);
        workCheckBox = (CheckBox) rootView.findViewById(R.id.shareUserWorkCheckBox);

        //set listener for the button
        getView().findViewById(R.id.shareUserShareButton).setOnClickListener(new ShareButtonClickListener(this));
    }

    @Override
    public void onResume() {
        super.onResume();

        // Each resume attaches new listener objects, which replace the ones set on an earlier
        // resume.
        familyCheckBox.setOnCheckedChangeListener(new FamilyCheckedChangeListener(this));
        friendsCheckBox.setOnCheckedChangeListener(new FriendsCheckedChangeListener(this));
        workCheckBox.setOnCheckedChangeListener(new WorkCheckedChangeListener(this));

        // Calls the observer once directly, with a mask of 0, before registering it, so it runs on
        // resume even if no sync status change arrives later.
        syncObserver.onStatusChanged(0);

        // Watch for sync state changes
        statusListenerHandle = ContentResolver.addStatusChangeListener(
                ContentResolver.SYNC_OBSERVER_TYPE_ACTIVE |
                        ContentResolver.SYNC_OBSERVER_TYPE_PENDING, syncObserver);

        // Runs on every resume, so the list is rebuilt from the contact repository each time the
        // fragment comes back.
        loadShareUsers();

    }

    public void showProgress() {
        // The fragment's root view is passed as the parent group, so the crouton is drawn inside
        // this fragment's layout.
        crouton = Crouton.makeText(getActivity(),
                getActivity().getString(R.string.catching_up_string),
                Style.CONFIRM, (ViewGroup) getView());

        //make the croutons to be permanently displayed, so that they can be removed by hideProgress
        Configuration.Builder configurationBuilder= new Configuration.Builder();
        // An infinite duration keeps the crouton on screen until hideProgress or a cancel in
        // onStop or onDestroy removes it.
        configurationBuilder.setDuration(Configuration.DURATION_INFINITE);  // Shows permanent crouton
        crouton.setConfiguration(configurationBuilder.build());

        crouton.show();
        progressBar.setVisibility(View.VISIBLE);
    }

    public void hideProgress() {
        // If showProgress was never called, nothing happens, and the progress bar's visibility is
        // left as it is.
        if (crouton != null) {
            Crouton.hide(crouton);
            progressBar.setVisibility(View.GONE);
        }

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_share, container, false);

        if (getArguments() != null) {
            // The pivots are stored as ints and widened to float for setPivotX and setPivotY; a
            // missing key gives 0, the top-left corner.
            float pivotX = getArguments().getInt("pivotX", 0);
            float pivotY = getArguments().getInt("pivotY", 0);

            // The pivot is the point that scaling and rotation of the root view center on; a pivot
            // of (200, 300) makes a scale animation grow from that point.
            rootView.setPivotX(pivotX);
            rootView.setPivotY(pivotY);
        }

        return rootView;
    }

    @Override
    public void onStop() {
        super.onStop();
        Crouton.cancelAllCroutons();
    }

    private void loadShareUsers() {

        LogUtil.debug("the sharePersonAdapter is null %s", adapter == null);
        LogUtil.debug("the getActivity is null %s", getActivity());


        // A new adapter with an empty list is built on each call, replacing any previous one, so
        // contacts are not added twice across resumes.
        adapter = new SharePersonAdapter(getActivity(), new ArrayList<>(),
                new SharePersonListener(this), false);

        userList.setAdapter(adapter);
        // The adapter is filled after it is attached to the list, and notifyDataSetChanged makes
        // the list redraw with the new rows.
        adapter.addAll(AppDataManager.getInstance(getActivity()).getContactRepository().getAll());
        adapter.notifyDataSetChanged();

    }


    /**
     * An active sync takes precedence: an account that is both syncing and pending gets
     * STATE_SYNC_ACTIVE, and only one that is neither gets STATE_IDLE.
     */
    private int computeSyncState(Account account) {
        return (ContentResolver.isSyncActive(account, getString(R.string.authority))) ? STATE_SYNC_ACTIVE
                :
                (ContentResolver.isSyncPending(account, getString(R.string.authority))) ? STATE_SYNC_PENDING : STATE_IDLE;
    }

    private boolean isStateChanged(int newState) {
        return currentState != newState;

    }

    @Override
    public void onPause() {
        super.onPause();

        // Clearing the handle after removal means each registration from onResume is removed at
        // most once, even if onPause runs again.
        if (statusListenerHandle != null) {
            // Stop listening for sync updates
            ContentResolver.removeStatusChangeListener(statusListenerHandle);
            statusListenerHandle = null;
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Also cancels the share task if one is set, so it does not keep running after the
        // fragment is destroyed.
        Crouton.cancelAllCroutons();
        if (shareTask != null) {
            shareTask.cancel();
        }
    }
}
