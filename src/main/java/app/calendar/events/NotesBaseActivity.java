/*
 * An abstract base activity for the note list screen. It sets up a toolbar whose title is a custom
 * view, a navigation drawer, and a note list fragment whose class is chosen from the grouping
 * preference. Note taps do one of three things: pick a note for a widget, open the editor
 * subclasses supply, or toggle selection while an action mode is active. A submitted search stores
 * its text in ActionBroadcaster under appState, then reloads the list and the title. Export runs
 * from a permission check to an options dialog, then a progress dialog, then a save dialog. The
 * save dialog's result comes back through onActivityResult.
 */
package app.calendar.events;

import app.about.AppPreferences;
import app.about.BroadcastSender;
import app.about.FolderNames;
import app.arrays.ArrayUtils;
import app.backup.BackupScheduler;
import app.core.DateSortField;
import app.core.ExpandMode;
import app.core.LaunchType;
import app.core.NavigationItem;
import app.core.NoteGrouping;
import app.core.SortDirection;
import app.export.ExportFiles;
import app.export.ExportSettings;
import app.folders.FolderPickerDialog;
import app.notes.Folder;
import app.notes.Tag;
import app.search.ActionBroadcaster;
import app.tasks.MoveNotesTask;
import app.tasks.ShareNotesTask;
import app.tasks.ShowMessageTask;
import app.ui.BaseToolbarActivity;
import app.ui2.SortMenuPopup;
import app.util.DisplayUtils;
import app.util.FontProvider;
import app.util.HighlightSpan;
import app.util.ViewHelper;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.SearchView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.getbase.floatingactionbutton.FloatingActionButton;

import exportdialog.CancelExportDialog;
import exportdialog.ExportOptionsDialog;
import exportdialog.ExportProgressDialog;

import net.dalbetro.android.mynotes.R;
import net.dalbetro.android.mynotes.controller.navigation.NavigationListFragment;

import java.util.Calendar;

public abstract class NotesBaseActivity extends BaseToolbarActivity
    implements NavigationListFragment.NavigationListener, ActionMode.Callback,
        NoteListFragment.SelectionListener, SortMenuPopup.ExpandModeListener, SortMenuPopup.SortListener,
        FolderPickerDialog.OnFolderSelectedListener, ExportOptionsDialog.ExportOptionsListener,
        ExportProgressDialog.ExportResultListener, CancelExportDialog.CancelExportListener {

    protected NavigationListFragment navigationFragment;
    /**
     * onBackPressed, onSearchRequested and onNavigationItemSelected use this without a null check,
     * so onCreate must have found it first.
     */
    protected DrawerLayout drawerLayout;
    /**
     * Non-null while a selection action mode is active, and reset to null in onDestroyActionMode.
     * Whether it is null decides if a note tap opens the editor or toggles selection, and whether
     * search may be expanded.
     */
    protected ActionMode actionMode;

    /**
     * Cleared when the editor is started and set again only when request code 1 comes back in
     * onActivityResult, so further taps before that start no second editor.
     */
    private boolean noteOpenAllowed = true;
    /**
     * The open sort popup, or null. A title tap creates one only when none exists, and the popup's
     * dismiss listener clears the field, so at most one is shown at a time.
     */
    private SortMenuPopup notePopup = null;
    /**
     * Reset by every updateTitle call, so the layout listener in setupTitleClick may restyle the
     * new text once if it turns out ellipsized.
     */
    private boolean titleSpanApplied = false;
    private boolean pendingRefresh = false;
    /**
     * Set by markPendingRefresh and consumed by applyPendingRefresh, which then forces a new list
     * fragment.
     */
    private boolean deferredRefresh = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById and findFragmentById calls below, which
        // look up the drawerLayout and navigationFragment ids in it.
        setContentView(getLayoutResId());
        setupToolbar();

        // The plain title is blanked and the custom view is shown in its place; getTitleView and
        // setupTitleClick look inside that view.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("");
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setCustomView(2131492893);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        // Needs the action bar's custom view. When it is missing, no click or layout listener is
        // attached.
        setupTitleClick();

        drawerLayout = findViewById(R.id.drawerLayout);
        // Looked up through the framework fragment manager, the same one used for the note list
        // fragment and every dialog in this class.
        navigationFragment = (NavigationListFragment) getFragmentManager().findFragmentById(R.id.navigationFragment);
        navigationFragment.setupDrawer(R.id.navigationFragment, drawerLayout);

        // A fresh start builds the note list fragment through reloadNotes. After recreation the
        // fragment manager restores the existing fragments, so only the subclass refresh runs.
        if (savedInstanceState == null) {
            reloadNotes();
        } else {
            refreshAfterChange();
        }

        // Runs after setupTitleClick, so the layout listener is already attached when the first
        // title text is set.
        updateTitle();
    }

    @Override
    protected void onDestroy() {
        if (notePopup != null) {
            notePopup.dismiss();
        }

        super.onDestroy();
    }

    /**
     * Handles a tap on a note row. When launched to pick a note for a widget, it stores the tapped
     * note for that widget and finishes with RESULT_OK. In action mode it toggles the row's
     * selection. Otherwise it starts the editor with the tapped id and the list's id array.
     */
    public void onNoteClick(View view) {
        if (appState == LaunchType.WidgetSelectNote) {
            Intent intent = getIntent();
            // -1 marks a missing extra. In that case nothing is stored, but the activity still
            // finishes with RESULT_OK.
            int appWidgetId = intent.getIntExtra("AppWidgetId", -1);

            if (appWidgetId != -1) {
                long noteId = getNoteListFragment().readNoteIdFromView(view);
                BackupScheduler.setWidgetNote(this, appWidgetId, noteId);
            }

            setResult(RESULT_OK);
            finish();
            return;
        }

        if (actionMode == null) {
            if (noteOpenAllowed) {
                noteOpenAllowed = false;

                long noteId = getNoteListFragment().readNoteIdFromView(view);
                long[] noteIds = getNoteListFragment().getSelectedIds();

                // noteIndex is the tapped note's position in the array from getSelectedIds; the
                // window cut below is centred on it.
                int noteIndex = ArrayUtils.indexOf(noteIds, noteId);

                // Large lists are cut to a window around the clicked note
                if (noteIds.length > 20000) {
                    // Example: with 30000 ids and the tap at index 25000, the bounds passed to
                    // copyRange are max(15000, 0) = 15000 and min(35000, 30000) = 30000.
                    int offset = 10000;
                    noteIds = ArrayUtils.copyRange(noteIds, Math.max(noteIndex - offset, 0), Math.min(noteIndex + offset, noteIds.length));
                }

                Intent intent = createNoteEditorIntent();
                intent.putExtra("NoteId", noteId);
                intent.putExtra("NoteIds", noteIds);
                intent.putExtra("SearchModeAllowed", true);
                // Request code 1 is what onActivityResult matches to allow note opening again.
                startActivityForResult(intent, 1);
            }
        } else {
            getNoteListFragment().toggleSelection(view);
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer. If a search is active and its field is collapsed, back
        // clears the search, updates the title and reloads the list keeping position. If the field
        // is still expanded, the default handling runs instead.
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawers();
        } else if (ActionBroadcaster.getInstance().isSearchActive(appState)) {
            if (!isSearchExpanded()) {
                ActionBroadcaster.getInstance().clearSearch(appState);
                updateTitle();
                loadNotes(true);
            } else {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onSearchRequested() {
        // Search is not offered in the Trash view or during action mode, and it needs the options
        // menu to exist. The method reports true whether or not the field was expanded.
        if (AppPreferences.getNavigationDrawerView(appState) != NavigationItem.Trash && actionMode == null && optionsMenu != null) {
            if (drawerLayout.isDrawerOpen(Gravity.START)) {
                drawerLayout.closeDrawers();
            }

            MenuItem searchItem = optionsMenu.findItem(R.id.menu_search);
            searchItem.expandActionView();
        }

        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Code 1 is the return from the editor started in onNoteClick. Code 2002 was given to
        // ShareNotesTask in onActionItemClicked, and a successful result ends the action mode.
        // Code 2005 is the save dialog launched by requestStorageAccess.
        switch (requestCode) {
            case 1:
                noteOpenAllowed = true;
                break;

            case 2002:
                if (resultCode == RESULT_OK && actionMode != null) {
                    actionMode.finish();
                }
                break;

            case 2005:
                ExportFiles.onSaveResult(this, resultCode, data);
                break;
        }
    }

    @Override
    public void onNavigationItemSelected(NavigationItem item) {
        drawerLayout.closeDrawers();
        updateTitle();
        // Makes onDrawerClosed, once the drawer has slid shut, reload the list.
        pendingRefresh = true;
    }

    @Override
    public void onDrawerClosed() {
        refreshContent();

        // The reload waits for the drawer to finish closing and keeps the list position; a drawer
        // closed without a navigation choice only refreshes.
        if (pendingRefresh) {
            pendingRefresh = false;
            loadNotes(true);
        }
    }

    @Override
    public void onDrawerOpened() {
        refreshContent();
    }

    @Override
    public void onBusyChanged(boolean busy) {
        // Only the end of a busy period triggers a refresh; the start of one is ignored.
        if (!busy) {
            refreshContent();
        }
    }

    /**
     * Returning false tells the framework that the action mode menu needed no update.
     */
    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return false;
    }

    /**
     * While isLocked reports true, actions are ignored, but the click is still reported as
     * handled. Share sends only the selected ids with request code 2002. Export first goes through
     * the storage permission check.
     */
    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        if (!isLocked()) {
            int itemId = item.getItemId();

            switch (itemId) {
                case R.id.menu_share:
                    new ShareNotesTask(this, getNoteListFragment().getSelectedIdsInList(true), 2002).execute();
                    break;

                case R.id.menu_export:
                    checkExportPermission();
                    break;
            }
        }

        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        getNoteListFragment().clearSelection();
        actionMode = null;
        onActionModeCleanup();
    }

    @Override
    public void onSelectionCountChanged(int count) {
        refreshAfterChange();
    }

    /**
     * The layout passed to setContentView in onCreate. It must contain the drawerLayout,
     * navigationFragment and noteListFragment ids used in this class.
     */
    protected abstract int getLayoutResId();

    /**
     * Called at the end of onDestroyActionMode, after the selection is cleared and actionMode is
     * null.
     */
    protected abstract void onActionModeCleanup();

    /**
     * Called instead of a list rebuild when onCreate restores state, and on every selection count
     * change.
     */
    protected abstract void refreshAfterChange();

    /**
     * Called when the drawer opens or closes, when a busy period ends, when the list is ready, and
     * after the search field expands or collapses.
     */
    protected abstract void refreshContent();

    /**
     * The intent onNoteClick fills with NoteId, NoteIds and SearchModeAllowed and starts with
     * request code 1.
     */
    protected abstract Intent createNoteEditorIntent();

    /**
     * False when the options menu is not created yet or has no search item.
     */
    protected boolean isSearchExpanded() {
        MenuItem searchItem = optionsMenu != null ? optionsMenu.findItem(R.id.menu_search) : null;
        return searchItem != null && searchItem.isActionViewExpanded();
    }

    /**
     * Either the custom view is shown with an empty title, or it is hidden and titleResId goes to
     * setTitle. Visibility is written only when it changes.
     */
    protected void setCustomTitleVisible(boolean visible, int titleResId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            View customView = actionBar.getCustomView();
            if (customView != null) {
                int visibility = customView.getVisibility();
                if (visible) {
                    if (visibility != View.VISIBLE) {
                        customView.setVisibility(View.VISIBLE);
                    }
                    actionBar.setTitle("");
                } else {
                    if (visibility != View.GONE) {
                        customView.setVisibility(View.GONE);
                    }
                    applyTitleFont();
                    actionBar.setTitle(titleResId);
                }
            }
        }
    }

    /**
     * actionMode must be non-null. A count of 3 gives the title "3".
     */
    protected void setActionModeTitle(int count) {
        actionMode.setTitle("" + count);
    }

    /**
     * Needs optionsMenu to be created, with a search item whose action view is a SearchView;
     * getSearchView reads both without null checks.
     */
    protected void setupSearchView() {
        SearchView searchView = getSearchView();
        searchView.setIconifiedByDefault(true);
        searchView.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        // A negative left padding of 12 dp, converted by DisplayUtils, shifts the search field
        // left.
        searchView.setPadding((int) -DisplayUtils.dpToPx(this, 12f), 0, 0, 0);
        searchView.setQueryHint(getString(R.string.hint_search));

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                // Returning false leaves typing to the default behaviour; the list changes only
                // when a query is submitted.
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                submitSearch(query);
                return true;
            }
        });

        EditText editText = searchView.findViewById(R.id.search_src_text);

        if (editText != null) {
            if (AppPreferences.getAppTheme().isLightText()) {
                ViewHelper.setCursorDrawable(editText, R.drawable.cursor_light);
            } else {
                ViewHelper.setCursorDrawable(editText, R.drawable.cursor_dark);
            }
        }

        MenuItem searchItem = optionsMenu.findItem(R.id.menu_search);

        if (searchItem != null) {
            searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    // The refresh is posted to the current thread's looper, so it runs after the
                    // expand or collapse has been applied rather than inside the listener.
                    // Returning true lets the expand or collapse proceed.
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            refreshContent();
                        }
                    });

                    return true;
                }

                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            refreshContent();
                        }
                    });

                    return true;
                }
            });
        }
    }

    /**
     * The fragment is looked up on every call, so after showNoteList commits a replacement this
     * returns whatever the manager currently holds. Before the first commit has run it can be
     * null.
     */
    protected NoteListFragment getNoteListFragment() {
        return (NoteListFragment) getFragmentManager().findFragmentById(R.id.noteListFragment);
    }

    /**
     * Null when no note list fragment is attached yet.
     */
    protected FloatingActionButton getFloatingButton() {
        NoteListFragment fragment = getNoteListFragment();

        if (fragment != null) {
            return fragment.getFab();
        }

        return null;
    }

    /**
     * While a search is active, the title is the search text. Otherwise it is a label for the
     * current drawer view. A folder or tag view whose item no longer exists is switched to Notes
     * in the preferences, and the matching change is broadcast.
     */
    protected void updateTitle() {
        titleSpanApplied = false;
        TextView titleView = getTitleView();
        if (titleView != null) {
            String title;

            if (ActionBroadcaster.getInstance().isSearchActive(appState)) {
                title = ActionBroadcaster.getInstance().getSearchText(appState);
            } else {
                switch (AppPreferences.getNavigationDrawerView(appState)) {
                    case Notes:
                        title = getString(R.string.title_notes);
                        break;

                    case Starred:
                        title = getString(R.string.title_starred);
                        break;

                    case Reminders:
                        title = getString(R.string.title_reminders);
                        break;

                    case Folders:
                        // A folder id of 0 shows the general folders title instead of a folder's
                        // name.
                        if (AppPreferences.getNavigationDrawerFolderId(appState) == 0L) {
                            title = getString(R.string.title_folders);
                        } else {
                            Folder folder = preferences.getFolderById(AppPreferences.getNavigationDrawerFolderId(appState));

                            if (folder != null) {
                                title = FolderNames.getFolderName(folder);
                            } else {
                                title = getString(R.string.title_notes);
                                AppPreferences.setNavigationDrawerView(appState, NavigationItem.Notes);
                                BroadcastSender.sendFoldersChanged(this);
                            }
                        }

                        break;

                    case Tags:
                        Tag tag = preferences.getTagById(AppPreferences.getNavigationDrawerTagId(appState));

                        if (tag != null) {
                            title = tag.getName();
                        } else {
                            // The view falls back to Notes, so its title is shown.
                            title = getString(R.string.title_notes);
                            AppPreferences.setNavigationDrawerView(appState, NavigationItem.Notes);
                            BroadcastSender.sendTagsChanged(this);
                        }

                        break;

                    case Trash:
                        title = getString(R.string.title_trash);
                        break;

                    default:
                        title = "";
                        break;
                }
            }

            // An empty title, from the default case or from an empty search text, leaves the
            // previous text in place.
            if (!title.isEmpty()) {
                titleView.setText(title);
            }
        }
    }

    /**
     * Write permission is asked for only when ExportFiles.needsLegacyStorage is true. The request
     * uses code 3, and on a grant onRequestPermissionsResult calls this method again, so the
     * export then goes ahead.
     */
    private void checkExportPermission() {
        if (ExportFiles.needsLegacyStorage()) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                exportNotes(false);
            } else {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 3);
            }
        } else {
            exportNotes(false);
        }
    }

    /**
     * Same check as checkExportPermission, but with request code 4 and recreate set to true for
     * the options dialog.
     */
    protected void requestRecreateExport() {
        if (ExportFiles.needsLegacyStorage()) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                exportNotes(true);
            } else {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 4);
            }
        } else {
            exportNotes(true);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Codes 3 and 4 come from the two methods above. Only the first result entry is checked,
        // and an empty result array, as from an interrupted request, counts as a denial.
        switch (requestCode) {
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    checkExportPermission();
                } else {
                    new ShowMessageTask(this, getString(R.string.message_permissions_read_write), R.string.message_title_error).execute();
                }

                break;

            case 4:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    requestRecreateExport();
                } else {
                    new ShowMessageTask(this, getString(R.string.message_permissions_read), R.string.message_title_error).execute();
                }

                break;
        }
    }

    /**
     * Shown only while isActionAllowed holds. The dialog receives recreate and the list's end and
     * start calendars, in that order.
     */
    private void exportNotes(boolean recreate) {
        if (isActionAllowed()) {
            ExportOptionsDialog.newInstance(recreate, getNoteListFragment().getEndCalendar(), getNoteListFragment().getStartCalendar()).
                show(getFragmentManager(), "exportNotes");
        }
    }

    /**
     * Called back by the options dialog. The progress dialog factory depends on
     * needsLegacyStorage. The search text passed along is the title view's current text from
     * getSearchText.
     */
    @Override
    public void exportAllNotes(ExportSettings.ExportFileType fileType) {
        if (!isLocked()) {
            if (ExportFiles.needsLegacyStorage()) {
                ExportProgressDialog.newInstance(fileType, getSearchText(), getNoteListFragment().getSelectedIds()).
                    show(getFragmentManager(), "exportToLegacyStorage");
            } else {
                ExportProgressDialog.newInstanceForSelectedStorage(fileType, getSearchText(), getNoteListFragment().getSelectedIds()).
                    show(getFragmentManager(), "exportToSelectedStorage");
            }
        }
    }

    /**
     * Exports only the ids from getSelectedIdsInList(true), with an empty search text.
     */
    @Override
    public void exportSelectedNotes(ExportSettings.ExportFileType fileType) {
        if (!isLocked()) {
            if (ExportFiles.needsLegacyStorage()) {
                ExportProgressDialog.newInstance(fileType, "", getNoteListFragment().getSelectedIdsInList(true)).
                    show(getFragmentManager(), "exportToLegacyStorage");
            } else {
                ExportProgressDialog.newInstanceForSelectedStorage(fileType, "", getNoteListFragment().getSelectedIdsInList(true)).
                    show(getFragmentManager(), "exportToSelectedStorage");
            }
        }
    }

    /**
     * The ids usually come from getNoteIdsInRange, which this activity answers from the list
     * fragment.
     */
    @Override
    public void exportNotesInRange(ExportSettings.ExportFileType fileType, long [] noteIds) {
        if (!isLocked()) {
            if (ExportFiles.needsLegacyStorage()) {
                ExportProgressDialog.newInstance(fileType, getSearchText(), noteIds).
                    show(getFragmentManager(), "exportToLegacyStorage");
            } else {
                ExportProgressDialog.newInstanceForSelectedStorage(fileType, getSearchText(), noteIds).
                    show(getFragmentManager(), "exportToSelectedStorage");
            }
        }
    }

    @Override
    public long[] getNoteIdsInRange(Calendar startCalendar, Calendar endCalendar) {
        return getNoteListFragment().getIdsBetween(startCalendar, endCalendar);
    }

    /**
     * Checks the intent action string, separately from the appState check that onNoteClick uses.
     */
    protected boolean isWidgetSelectAction() {
        return "net.dalbetro.android.mynotes.WIDGET_SELECT_NOTE".equals(getIntent().getAction());
    }

    @Override
    public void onExportDone() {
        requestStorageAccess();
    }

    /**
     * Closing the progress dialog also ends any running action mode.
     */
    @Override
    public void onExportDismissed() {
        if (actionMode != null) {
            actionMode.finish();
        }
    }

    @Override
    public void onCancelConfirmed() {
        requestStorageAccess();
    }

    /**
     * onExportDone and onCancelConfirmed both end here. The save dialog for the temporary export
     * file uses request code 2005, which onActivityResult passes on to ExportFiles.onSaveResult.
     */
    private void requestStorageAccess() {
        ExportFiles.launchSaveDialog(this, AppPreferences.getSelectedStorageExportTempFileName(), 2005);
    }

    protected void markPendingRefresh() {
        deferredRefresh = true;
    }

    /**
     * recreate is true, so showNoteList builds a new fragment even when the current one is of the
     * right kind.
     */
    protected void applyPendingRefresh() {
        if (deferredRefresh) {
            deferredRefresh = false;
            showNoteList(true, false);
        }
    }

    /**
     * The query is trimmed and stored before loadNotes and updateTitle, which both read the search
     * state; for example, "  milk " is stored as "milk". The field is then collapsed, so the title
     * shows the query.
     */
    private void submitSearch(String query) {
        query = query.trim();
        ActionBroadcaster.getInstance().setSearchText(appState, query);
        loadNotes(true);
        updateTitle();

        if (optionsMenu != null) {
            MenuItem searchItem = optionsMenu.findItem(R.id.menu_search);
            searchItem.collapseActionView();
        }
    }

    /**
     * Returns the title view's current text, or an empty string when there is no title view.
     */
    private String getSearchText() {
        String result = "";
        TextView titleView = getTitleView();
        if (titleView != null) {
            result = titleView.getText().toString();
        }

        return result;
    }

    /**
     * Assumes optionsMenu exists and has a search item.
     */
    private SearchView getSearchView() {
        MenuItem searchItem = optionsMenu.findItem(R.id.menu_search);
        return (SearchView) searchItem.getActionView();
    }

    private TextView getTitleView() {
        TextView titleView = null;
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (actionBar.getCustomView() != null) {
                // Null when there is no action bar, no custom view, or no titleTextView in it.
                titleView = (TextView) actionBar.getCustomView().findViewById(R.id.titleTextView);
            }
        }

        return titleView;
    }

    /**
     * Tapping the custom title opens the sort popup, with this activity as both its expand mode
     * listener and its sort listener.
     */
    private void setupTitleClick() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (actionBar.getCustomView() != null) {
                actionBar.getCustomView().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (notePopup == null) {
                            notePopup = new SortMenuPopup(NotesBaseActivity.this, v);
                            notePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                                @Override
                                public void onDismiss() {
                                    notePopup = null;
                                }
                            });

                            notePopup.setModeListener(NotesBaseActivity.this);
                            notePopup.setSortListener(NotesBaseActivity.this);
                            notePopup.show();
                        }
                    }
                });
            }
        }

        TextView titleView = getTitleView();

        if (titleView != null) {
            // On each layout pass, the first time the title is found ellipsized while search is
            // collapsed, its whole text gets a HighlightSpan with the condensed font.
            // titleSpanApplied then blocks further passes until updateTitle resets it.
            titleView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (!titleSpanApplied && !isSearchExpanded() && ViewHelper.isTextEllipsized(titleView)) {
                        titleSpanApplied = true;

                        CharSequence titleText = titleView.getText();
                        SpannableString span = new SpannableString(titleText);
                        HighlightSpan highlightSpan = new HighlightSpan(FontProvider.getRobotoCondensedRegular());
                        span.setSpan(highlightSpan, 0, span.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                        titleView.setText(span);
                    }
                }
            });
        }
    }

    /**
     * Rebuilds or regroups the list without keeping position; the result is true only when a new
     * fragment was committed.
     */
    private boolean reloadNotes() {
        return loadNotes(false);
    }

    private boolean loadNotes(boolean keepPosition) {
        return showNoteList(false, keepPosition);
    }

    /**
     * The fragment class follows the grouping preference, which is the reminder grouping only in
     * the Reminders view outside a search. ExpandAll and CollapseAll need a NoteListFragment2, and
     * None needs an EventListFragment. Example: moving from None to ExpandAll finds an
     * EventListFragment, so a new NoteListFragment2 is committed and true returned. Staying in
     * ExpandAll with keepPosition false reuses the fragment, expands its groups and returns false.
     */
    private boolean showNoteList(boolean recreate, boolean keepPosition) {
        boolean loadList;
        NoteListFragment noteListFragment = null;

        ExpandMode expandMode;
        if (AppPreferences.getNavigationDrawerView(appState) == NavigationItem.Reminders && !ActionBroadcaster.getInstance().isSearchActive(appState)) {
            expandMode = AppPreferences.getReminderGrouping(appState);
        } else {
            expandMode = AppPreferences.getNoteGrouping(appState);
        }

        switch (expandMode) {
            case ExpandAll:
                if (recreate || !(getNoteListFragment() instanceof NoteListFragment2)) {
                    noteListFragment = NoteListFragment2.newInstance();
                } else if (!keepPosition) {
                    ((NoteListFragment2) getNoteListFragment()).expandAllGroups();
                }
                break;

            case CollapseAll:
                if (recreate || !(getNoteListFragment() instanceof NoteListFragment2)) {
                    noteListFragment = NoteListFragment2.newInstance();
                } else if (!keepPosition) {
                    ((NoteListFragment2) getNoteListFragment()).collapseAllGroups();
                }
                break;

            case None:
                if (recreate || getNoteListFragment() == null || (getNoteListFragment() instanceof NoteListFragment2)) {
                    noteListFragment = EventListFragment.newInstance();
                }
                break;

            default:
                break;
        }

        loadList = noteListFragment != null;

        if (loadList) {
            // commit runs later, so getNoteListFragment may still return the old fragment right
            // after this.
            getFragmentManager().beginTransaction().replace(R.id.noteListFragment, noteListFragment).
                commit();
        } else if (keepPosition) {
            getNoteListFragment().setShowAll(true);
        }

        return loadList;
    }

    @Override
    public void onListReady() {
        refreshContent();
    }

    /**
     * The ids are read from the fragment on the calling thread before the move task is started
     * from a new thread. The action mode is finished at once, without waiting for the move.
     */
    @Override
    public void onFolderSelected(final long folderId) {
        final long [] ids = getNoteListFragment().getAllSelectedIds();
        new Thread(new Runnable() {
            @Override
            public void run() {
                new MoveNotesTask(NotesBaseActivity.this, ids, folderId).execute();
            }
        }).start();

        if (actionMode != null) {
            actionMode.finish();
        }
    }

    /**
     * Any change of the home indicator ends a running action mode, whatever the argument.
     */
    @Override
    public void onHomeIndicatorChanged(boolean indicatorRemoved) {
        if (actionMode != null) {
            actionMode.finish();
        }
    }

    /**
     * Ignored while the list shows its empty view. The new mode goes into the preference that
     * showNoteList reads for the current view. If no new fragment was committed and the mode
     * really changed, the list scrolls to the top. For example, ExpandAll to CollapseAll collapses
     * the existing NoteListFragment2 in place and then scrolls up.
     */
    @Override
    public void onExpandModeSelected(ExpandMode expandMode) {
        if (!getNoteListFragment().isEmptyVisible()) {
            ExpandMode oldExpandMode;

            if (AppPreferences.getNavigationDrawerView(appState) == NavigationItem.Reminders && !ActionBroadcaster.getInstance().isSearchActive(appState)) {
                oldExpandMode = AppPreferences.getReminderGrouping(appState);
                AppPreferences.setReminderGrouping(appState, expandMode);
            } else {
                oldExpandMode = AppPreferences.getNoteGrouping(appState);
                AppPreferences.setNoteGrouping(appState, expandMode);
            }

            if (!reloadNotes()) {
                if (oldExpandMode != expandMode) {
                    getNoteListFragment().scrollToTop();
                }
            }
        }
    }

    /**
     * The three preferences are written, and setShowAll(false) is called, only when at least one
     * value differs; picking the current sort again does nothing.
     */
    @Override
    public void onSortSelected(NoteGrouping noteSortBy, DateSortField noteSortByDate, SortDirection noteSortByDateDirection) {
        if (AppPreferences.getNoteSortBy(appState) != noteSortBy || AppPreferences.getNoteSortByDate(appState) != noteSortByDate ||
                AppPreferences.getNoteSortByDateDirection(appState) != noteSortByDateDirection) {
            AppPreferences.setNoteSortBy(appState, noteSortBy);
            AppPreferences.setNoteSortByDate(appState, noteSortByDate);
            AppPreferences.setNoteSortByDateDirection(appState, noteSortByDateDirection);

            getNoteListFragment().setShowAll(false);
        }
    }
}
