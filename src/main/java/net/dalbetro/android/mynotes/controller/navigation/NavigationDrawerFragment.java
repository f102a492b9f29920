/*
 * Extends NavigationListFragment with a sync status panel and a list footer whose height follows
 * that panel. A broadcast receiver is registered in onAttach and unregistered in onDetach. It
 * restarts loaders when notes, folders, tags or provider data change, refreshes the adapter on
 * premium or drawer updates, and updates the sync progress, last sync info and panel visibility.
 * showSyncState draws either the spinning in-progress state with an optional percentage or the
 * outcome stored in syncInfo. Clicks on Settings, Premium, the last child of a group and the sync
 * button are passed to the activity through NavigationCallbacks.
 */
package net.dalbetro.android.mynotes.controller.navigation;

import app.sync.SyncAccounts;
import app.sync.SyncSettings;

import app.about.AppPreferences;
import app.about.NoteFormatter;

import app.core.DateFormatStyle;
import app.core.NavigationItem;

import base.ActivityBase;

import app.ui.BaseToolbarActivity;

import app.ui2.DrawerAdapterWithAddButton;
import app.ui2.DrawerListAdapter;
import app.ui2.ItemCounts;

import app.util.StringUtils;
import app.util.ViewAnimationHelper;
import app.util.ViewHelper;

import app.broadcast.BroadcastSupport;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import net.dalbetro.android.mynotes.R;

public class NavigationDrawerFragment extends NavigationListFragment implements View.OnClickListener {

    /**
     * Loaded in onActivityCreated and again on LAST_SYNC_INFO_CHANGED. showSyncState reads it
     * whenever no sync is running, so it must be loaded before the first refresh.
     */
    private SyncSettings.SyncInfo syncInfo;
    /**
     * -1 means no percentage is known, and the label is then hidden. The value is reset to -1 when
     * a sync ends and kept across recreation under "lastSyncProgress".
     */
    private int syncProgress = -1;

    /**
     * Stays null when the activity does not implement NavigationCallbacks, yet the click handlers
     * call it without a check.
     */
    private NavigationCallbacks callbacks;

    private View findSyncView() {
        return getView() != null ? getView().findViewById(R.id.syncView) : null;
    }

    private View findSyncFooter() {
        // The footer lives inside the list because restartNavigationCallbacks adds it as a footer
        // view, so it is searched there and not in the fragment view.
        return getExpandableListView() != null ? getExpandableListView().findViewById(R.id.syncFooter) : null;
    }

    private void loadSyncInfo() {
        syncInfo = SyncSettings.getSyncInfo();
    }

    private void registerSyncReceiver() {

        IntentFilter filter = new IntentFilter();
        filter.addAction("net.dalbetro.android.mynotes.NOTES_CHANGED");
        filter.addAction("net.dalbetro.android.mynotes.FOLDERS_CHANGED");
        filter.addAction("net.dalbetro.android.mynotes.TAGS_CHANGED");
        filter.addAction("net.dalbetro.android.mynotes.PREMIUM_TURNED_ON");
        filter.addAction("net.dalbetro.android.mynotes.PREMIUM_TURNED_OFF");
        filter.addAction("net.dalbetro.android.mynotes.ACTION_NAVIGATION_DRAWER_UPDATE_REQUIRED");
        filter.addAction("net.dalbetro.android.mynotes.SYNC_PROGRESS_CHANGED");
        filter.addAction("net.dalbetro.android.mynotes.SYNC_DATA_CHANGED");
        filter.addAction("net.dalbetro.android.mynotes.LAST_SYNC_INFO_CHANGED");
        filter.addAction("net.dalbetro.android.mynotes.ACTION_SYNC_STATUS_VISIBILITY_CHANGED");
        filter.addAction("net.dalbetro.android.mynotes.PROVIDER_DATA_CHANGED");
        // Registered with the activity context in onAttach, so broadcasts can arrive before the
        // view exists. The handlers check getView() or the found views before using them.
        BroadcastSupport.getInstance(getActivity()).registerReceiver(syncReceiver, filter);
    }

    private void refreshSyncStatus() {
        showSyncState(SyncAccounts.isSyncActive());
    }

    private void setupSyncView() {

        View syncView = findSyncView();
        if (syncView != null) {
            syncView.findViewById(R.id.syncButton).setOnClickListener(this);
            // Each new layout of the panel matches the footer height to the sync button again.
            syncView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop,
                                           int oldRight, int oldBottom) {

                    updateSyncViewHeight();
                }
            });
        }

        updateSyncVisibility();
    }

    private void showSyncStatusText(String statusText) {

        TextView statusTextView = getView() != null ? getView().findViewById(R.id.syncLabel) : null;

        // Skips setText when the text is unchanged, so repeated broadcasts do not reset the same
        // label.
        if (statusTextView != null && !statusTextView.getText().equals(statusText)) {
            statusTextView.setText(statusText);
        }
    }

    private void unregisterSyncReceiver() {
        BroadcastSupport.getInstance(getActivity()).unregisterReceiver(syncReceiver);
    }

    private void updateSyncViewHeight() {

        View syncFooter = findSyncFooter();
        if (syncFooter == null) {
            return;
        }

        // When the panel is visible, the footer takes the sync button's height, for example 56 px
        // gives a 56 px footer. When the panel is hidden, the footer collapses to 0. Layout params
        // are only replaced when the height differs.
        if (AppPreferences.isNavigationDrawerSyncStatusVisible(navigationMode)) {
            View syncView = getView() != null ? getView().findViewById(R.id.syncButton) : null;
            if (syncView == null) {
                return;
            }

            int height = syncView.getHeight();
            if (syncFooter.getHeight() != height) {
                syncFooter.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
            }
        }
        else if (syncFooter.getHeight() != 0) {
            syncFooter.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
        }
    }

    private void updateSyncVisibility() {

        if (getView() == null) {
            return;
        }

        View syncView = findSyncView();
        if (syncView == null) {
            return;
        }

        if (AppPreferences.isNavigationDrawerSyncStatusVisible(navigationMode)) {
            syncView.setVisibility(View.VISIBLE);
        }
        else {
            syncView.setVisibility(View.GONE);
            updateSyncViewHeight(); // refresh list footer
        }
    }

    @Override
    protected DrawerListAdapter createAdapter() {
        // The cast requires the hosting activity to be a BaseToolbarActivity.
        return new DrawerAdapterWithAddButton((BaseToolbarActivity) getActivity(), adapterMode);
    }

    @Override
    protected void onNavigationLoaded(ItemCounts itemCounts) {
        if (callbacks != null) {
            callbacks.onItemSelected(itemCounts);
        }
    }

    @Override
    protected void restartNavigationCallbacks() {

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The footer is added before the base class restarts its callbacks, so findSyncFooter can
        // locate it afterwards.
        View listFooter = inflater.inflate(R.layout.sync_status_footer, null, false);
        getExpandableListView().addFooterView(listFooter);

        super.restartNavigationCallbacks();
    }

    @Override
    public void onChildClick(View view, int groupPosition, int childPosition, long id) {

        // A match means the last child of the group was tapped. For a group with 4 children,
        // childPosition 3 gives 3 + 1 == 4. That row opens the full folder list in the Folders
        // group and the notes list anywhere else.
        if (getExpandableListView().getExpandableListAdapter().getChildrenCount(groupPosition) == childPosition + 1) {

            NavigationItem navigationItem = NavigationItem.getItemAt(navigationMode, groupPosition);

            if (navigationItem == NavigationItem.Folders) {
                callbacks.openFolders();
            }
            else {
                callbacks.openNotes();
            }
        }
        else {
            super.onChildClick(view, groupPosition, childPosition, id);
        }
    }

    @Override
    public void onGroupClick(View view, int groupPosition, long id) {

        // Settings and Premium open screens through the callbacks, and every other group keeps the
        // base class behaviour.
        NavigationItem navigationItem = NavigationItem.getItemAt(navigationMode, groupPosition);

        if (navigationItem == NavigationItem.Settings) {
            callbacks.openSettings();
        }
        else if (navigationItem == NavigationItem.Premium) {
            callbacks.openPremium();
        }
        else {
            super.onGroupClick(view, groupPosition, id);
        }
    }

    public void showSyncState(boolean isSyncing) {

        if (getView() == null) {
            return;
        }

        ImageView syncIcon = getView().findViewById(R.id.syncIcon);
        TextView progressLabel = getView().findViewById(R.id.progressLabel);

        // Both views come from the drawer layout, and either can be missing, in which case nothing
        // is drawn.
        if (syncIcon == null || progressLabel == null) {
            return;
        }

        if (isSyncing) {
            ViewHelper.setImageResourceSafely(syncIcon, getActivity(), R.drawable.ic_refresh);
            ViewAnimationHelper.startAnimationOnce(getActivity(), syncIcon, R.anim.spin_clockwise);

            showSyncStatusText(getString(R.string.message_syncInProgress));

            // The percentage only shows once a SYNC_PROGRESS_CHANGED broadcast has carried a
            // value. For example, 42 is shown as "42%".
            if (syncProgress != -1) {
                progressLabel.setText(String.format("%d%%", syncProgress));
                progressLabel.setVisibility(View.VISIBLE);
            }
            else {
                progressLabel.setVisibility(View.GONE);
            }

            return;
        }

        ((ActivityBase) getActivity()).onSyncFinished();
        // Clearing the progress means the next sync starts without a stale percentage.
        syncProgress = -1;

        // Stops the spin started by startAnimationOnce before the final state is drawn.
        ViewAnimationHelper.clearAnimationAndTag(syncIcon);

        // InProgress here means the stored info still reads as running while no sync is active,
        // and it is shown as an earlier error with a hint.
        switch (syncInfo.status) {
            case InProgress:
                ViewHelper.setImageResourceSafely(syncIcon, getActivity(), R.drawable.ic_refresh);
                showSyncStatusText(getString(R.string.message_prevSyncError) + "\n" + getString(R.string.syncProgressHint));
                break;
            case Never:
                ViewHelper.setImageResourceSafely(syncIcon, getActivity(), R.drawable.ic_refresh);
                showSyncStatusText(getString(R.string.syncNotSetUp) + " " + getString(R.string.tapToSetUp));
                break;
            case Success:
                ViewHelper.setImageResourceSafely(syncIcon, getActivity(), R.drawable.ic_refresh);
                // replaceSpacesWithNbsp keeps the formatted date and time from breaking across
                // lines.
                showSyncStatusText(getString(R.string.message_lastSuccessfulSyncTime, StringUtils.replaceSpacesWithNbsp(
                    NoteFormatter.formatDateTime(DateFormatStyle.Long, syncInfo.time))));
                break;
            case Failure:
                ViewHelper.setImageResourceSafely(syncIcon, getActivity(), R.drawable.ic_refresh);
                // An empty message adds nothing. Otherwise the message goes on its own line below
                // the time.
                String suffix = syncInfo.message.isEmpty() ? syncInfo.message : ("\n" + syncInfo.message);
                showSyncStatusText(getString(R.string.message_lastSyncErrorTime, StringUtils.replaceSpacesWithNbsp(
                    NoteFormatter.formatDateTime(DateFormatStyle.Long, syncInfo.time))) + suffix);
                break;
            case Canceled:
                ViewHelper.setImageResourceSafely(syncIcon, getActivity(), R.drawable.ic_refresh);
                showSyncStatusText(syncInfo.message);
                break;
            default:
                // Any status not listed above gets the error icon along with the stored message.
                ViewHelper.setImageResourceSafely(syncIcon, getActivity(), R.drawable.ic_error_2);
                showSyncStatusText(syncInfo.message);
        }

        progressLabel.setVisibility(View.GONE);
    }

    private final BroadcastReceiver syncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Intents without an action are ignored, because the switch below needs a non-null
            // string.
            if (intent.getAction() == null) {
                return;
            }

            switch (intent.getAction()) {
                case "net.dalbetro.android.mynotes.NOTES_CHANGED":
                case "net.dalbetro.android.mynotes.FOLDERS_CHANGED":
                    restartFoldersLoader();
                    restartNavigationLoader();
                    break;
                case "net.dalbetro.android.mynotes.TAGS_CHANGED":
                    restartTagsLoader();
                    restartNavigationLoader();
                    break;
                case "net.dalbetro.android.mynotes.PREMIUM_TURNED_ON":
                case "net.dalbetro.android.mynotes.PREMIUM_TURNED_OFF":
                case "net.dalbetro.android.mynotes.ACTION_NAVIGATION_DRAWER_UPDATE_REQUIRED":
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    break;
                case "net.dalbetro.android.mynotes.SYNC_PROGRESS_CHANGED":
                    // A missing extra gives -1, which hides the percentage label.
                    syncProgress = intent.getIntExtra("Progress", -1);
                    refreshSyncStatus();
                    break;
                case "net.dalbetro.android.mynotes.SYNC_DATA_CHANGED":
                case "net.dalbetro.android.mynotes.PROVIDER_DATA_CHANGED":
                    // Sync and provider changes reload folders and the navigation counts, but not
                    // tags.
                    restartFoldersLoader();
                    restartNavigationLoader();
                    break;
                case "net.dalbetro.android.mynotes.LAST_SYNC_INFO_CHANGED":
                    // The info is reloaded before refreshing, so showSyncState draws the new
                    // outcome.
                    loadSyncInfo();
                    refreshSyncStatus();
                    break;
                case "net.dalbetro.android.mynotes.ACTION_SYNC_STATUS_VISIBILITY_CHANGED":
                    updateSyncVisibility();
                    break;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Replaces the plain list layout of NavigationListFragment with one that adds the sync status.
        return inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (savedInstanceState != null) {
            // Restores the percentage so the label survives recreation during a sync.
            syncProgress = savedInstanceState.getInt("lastSyncProgress", -1);
        }

        loadSyncInfo();
        // The panel is set up after syncInfo is loaded and before the first refresh, which reads
        // both the views and syncInfo.
        setupSyncView();
        // Shows the last sync state at once, not only after the next sync broadcast.
        refreshSyncStatus();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (activity instanceof NavigationCallbacks) {
            callbacks = (NavigationCallbacks) activity;
        }

        // Registration here pairs with unregistration in onDetach, so the receiver lives exactly
        // as long as the fragment is attached.
        registerSyncReceiver();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.syncButton) {
            // The same button cancels a running sync or asks the activity to start one.
            if (SyncAccounts.isSyncActive()) {
                SyncAccounts.cancelSync();
            }
            else {
                callbacks.startSync();
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        unregisterSyncReceiver();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        savedInstanceState.putInt("lastSyncProgress", syncProgress);
    }

    /**
     * The hosting activity implements this to open screens, start a sync and receive item counts
     * once navigation has loaded.
     */
    public interface NavigationCallbacks extends NavigationListener {
        void openNotes();
        void openFolders();
        void onItemSelected(ItemCounts counts);
        void startSync();
        void openSettings();
        void openPremium();
    }
}
