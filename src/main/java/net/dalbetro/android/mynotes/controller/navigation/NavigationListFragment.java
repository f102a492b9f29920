package net.dalbetro.android.mynotes.controller.navigation;

import android.app.Activity;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.AsyncTaskLoader;
import android.content.Context;
import android.content.Loader;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;

import app.about.AppPreferences;
import app.core.AppManager;
import app.core.LaunchType;
import app.core.NavigationItem;
import app.tags.SortedTagCursor;
import app.ui.BaseToolbarActivity;
import app.ui.ExpandableListAdapterBase;
import app.ui2.DrawerListAdapter;
import app.ui2.ItemCounts;
import app.util.DrawerOpenStateToggle;
import backup.dialog.BackupBaseFragment;
import folders.FolderList;
import notes.db.FolderType;
import notes.db.NotesRepository;

import net.dalbetro.android.mynotes.R;

/**
 * The navigation drawer: Notes, Starred, Reminders, the folders, the tags and Trash, with counts.
 * It loads the counts, folders and tags of the host's launch type with three loaders, keeps the
 * chosen item in AppPreferences and tells the host through NavigationListener.
 */
@SuppressWarnings("deprecation")
public class NavigationListFragment extends Fragment implements ExpandableListAdapterBase.ClickListener {

    private static final int NAVIGATION_LOADER = 0;
    private static final int FOLDERS_LOADER = 1;
    private static final int TAGS_LOADER = 2;

    protected DrawerListAdapter adapter;
    protected NotesRepository adapterMode;
    protected LaunchType navigationMode;

    private NavigationListener listener;
    private DrawerLayout drawerLayout;
    private View fragmentContainerView;
    private DrawerOpenStateToggle drawerToggle;
    private boolean fromSavedInstanceState;

    public interface NavigationListener {
        void onNavigationItemSelected(NavigationItem item);

        void onDrawerOpened();

        void onDrawerClosed();

        void onBusyChanged(boolean busy);

        void onHomeIndicatorChanged(boolean indicatorRemoved);
    }

    /**
     * The adapter the drawer list shows; subclasses may add rows.
     */
    protected DrawerListAdapter createAdapter() {
        return new BackupBaseFragment((BaseToolbarActivity) getActivity(), adapterMode);
    }

    /**
     * Called when the note counts have been loaded.
     */
    protected void onNavigationLoaded(ItemCounts itemCounts) {
    }

    protected ExpandableListView getExpandableListView() {
        return getView() != null ? (ExpandableListView) getView().findViewById(android.R.id.list) : null;
    }

    /**
     * Gives the list its adapter and starts the three loaders.
     */
    protected void restartNavigationCallbacks() {
        ExpandableListView listView = getExpandableListView();
        listView.setAdapter(adapter);

        LoaderManager loaderManager = getLoaderManager();
        loaderManager.initLoader(NAVIGATION_LOADER, null, countsCallbacks);
        loaderManager.initLoader(FOLDERS_LOADER, null, foldersCallbacks);
        loaderManager.initLoader(TAGS_LOADER, null, tagsCallbacks);
        if (listener != null) {
            listener.onBusyChanged(true);
        }

        if (AppPreferences.isNavigationDrawerFoldersVisible(navigationMode) && AppPreferences.isNavigationDrawerFoldersExpanded(navigationMode)) {
            listView.expandGroup(NavigationItem.getIndexOf(navigationMode, NavigationItem.Folders));
        }
    }

    protected void restartNavigationLoader() {
        if (isAdded()) {
            getLoaderManager().restartLoader(NAVIGATION_LOADER, null, countsCallbacks);
        }
    }

    protected void restartFoldersLoader() {
        if (isAdded()) {
            getLoaderManager().restartLoader(FOLDERS_LOADER, null, foldersCallbacks);
        }
    }

    protected void restartTagsLoader() {
        if (isAdded()) {
            getLoaderManager().restartLoader(TAGS_LOADER, null, tagsCallbacks);
        }
    }

    /**
     * Ties the drawer to the action bar's home button. Before the user has once opened the drawer,
     * it starts open.
     */
    public void setupDrawer(int fragmentId, DrawerLayout drawerLayout) {
        this.drawerLayout = drawerLayout;
        fragmentContainerView = getActivity().findViewById(fragmentId);

        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }

        drawerToggle = new DrawerOpenStateToggle(getActivity(), drawerLayout, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                if (!isAdded()) {
                    return;
                }
                if (!AppPreferences.isNavigationDrawerLearned(navigationMode)) {
                    AppPreferences.setNavigationDrawerLearned(navigationMode, true);
                }
                if (listener != null) {
                    listener.onDrawerOpened();
                }
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                if (isAdded() && listener != null) {
                    listener.onDrawerClosed();
                }
            }

            @Override
            public void onDrawerOpenChanged(boolean opened) {
                // The home indicator turns from the menu icon to the arrow as the drawer starts to
                // open, and back once it is closed.
                if (isAdded() && listener != null) {
                    listener.onHomeIndicatorChanged(opened);
                }
            }
        };

        if (!AppPreferences.isNavigationDrawerLearned(navigationMode) && !fromSavedInstanceState) {
            drawerLayout.openDrawer(fragmentContainerView);
        }

        drawerLayout.post(new Runnable() {
            @Override
            public void run() {
                drawerToggle.syncState();
            }
        });
        drawerLayout.addDrawerListener(drawerToggle);
    }

    public boolean isDrawerOpen() {
        return drawerLayout != null && drawerLayout.isDrawerOpen(fragmentContainerView);
    }

    private void closeDrawer() {
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(fragmentContainerView);
        }
    }

    private void selectItem(NavigationItem item) {
        if (listener != null) {
            listener.onNavigationItemSelected(item);
        } else {
            closeDrawer();
        }
    }

    /**
     * A folder row (or the unfiled row, id 0) shows that folder's notes; a tag row that tag's.
     */
    @Override
    public void onChildClick(View view, int groupPosition, int childPosition, long id) {
        NavigationItem item = NavigationItem.getItemAt(navigationMode, groupPosition);
        if (item == NavigationItem.Folders) {
            AppPreferences.setNavigationDrawerFolderId(navigationMode, id);
        } else if (item == NavigationItem.Tags) {
            AppPreferences.setNavigationDrawerTagId(navigationMode, id);
        } else {
            return;
        }
        selectItem(item);
    }

    /**
     * Folders and Tags open or close their rows; the other items show their notes.
     */
    @Override
    public void onGroupClick(View view, int groupPosition, long id) {
        NavigationItem item = NavigationItem.getItemAt(navigationMode, groupPosition);
        if (NavigationItem.isFolderOrTag(item)) {
            ExpandableListView listView = getExpandableListView();
            boolean expand = !listView.isGroupExpanded(groupPosition);
            if (expand) {
                listView.expandGroup(groupPosition);
            } else {
                listView.collapseGroup(groupPosition);
            }
            if (item == NavigationItem.Folders) {
                AppPreferences.setNavigationDrawerFoldersExpanded(expand);
            } else {
                AppPreferences.setNavigationDrawerTagsExpanded(expand);
            }
        } else {
            AppPreferences.setNavigationDrawerView(navigationMode, item);
            selectItem(item);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        navigationMode = LaunchType.getLaunchType(activity);
        adapterMode = AppManager.getInstance().getSettingsFor(navigationMode);
        if (activity instanceof NavigationListener) {
            listener = (NavigationListener) activity;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fromSavedInstanceState = savedInstanceState != null;
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_navigation_list, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        adapter = createAdapter();
        adapter.setClickListener(this);
        restartNavigationCallbacks();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (drawerToggle != null) {
            drawerToggle.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button opens and closes the drawer.
        if (drawerToggle != null && drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Loads one result off the main thread and keeps it for the next start.
     */
    private abstract static class DataLoader<D> extends AsyncTaskLoader<D> {
        private D data;

        DataLoader(Context context) {
            super(context);
        }

        @Override
        public void deliverResult(D result) {
            data = result;
            if (isStarted()) {
                super.deliverResult(result);
            }
        }

        @Override
        protected void onStartLoading() {
            if (data != null) {
                deliverResult(data);
            }
            if (takeContentChanged() || data == null) {
                forceLoad();
            }
        }

        @Override
        protected void onStopLoading() {
            cancelLoad();
        }

        @Override
        protected void onReset() {
            onStopLoading();
            data = null;
        }
    }

    private final LoaderManager.LoaderCallbacks<ItemCounts> countsCallbacks = new LoaderManager.LoaderCallbacks<ItemCounts>() {
        @Override
        public Loader<ItemCounts> onCreateLoader(int id, Bundle args) {
            final NotesRepository repository = adapterMode;
            return new DataLoader<ItemCounts>(getActivity()) {
                @Override
                public ItemCounts loadInBackground() {
                    return new ItemCounts(repository.countFolderType(FolderType.Notes), repository.countFolderType(FolderType.Starred),
                            repository.countReminderNotes(), repository.countFolderType(FolderType.Trash));
                }
            };
        }

        @Override
        public void onLoadFinished(Loader<ItemCounts> loader, ItemCounts data) {
            adapter.setItemCounts(data);
            onNavigationLoaded(data);
            if (listener != null) {
                listener.onBusyChanged(false);
            }
        }

        @Override
        public void onLoaderReset(Loader<ItemCounts> loader) {
            adapter.setItemCounts(null);
        }
    };

    private final LoaderManager.LoaderCallbacks<FolderList> foldersCallbacks = new LoaderManager.LoaderCallbacks<FolderList>() {
        @Override
        public Loader<FolderList> onCreateLoader(int id, Bundle args) {
            final NotesRepository repository = adapterMode;
            return new DataLoader<FolderList>(getActivity()) {
                @Override
                public FolderList loadInBackground() {
                    return new FolderList(repository);
                }
            };
        }

        @Override
        public void onLoadFinished(Loader<FolderList> loader, FolderList data) {
            adapter.setFolderList(data);
        }

        @Override
        public void onLoaderReset(Loader<FolderList> loader) {
            adapter.setFolderList(null);
        }
    };

    private final LoaderManager.LoaderCallbacks<SortedTagCursor> tagsCallbacks = new LoaderManager.LoaderCallbacks<SortedTagCursor>() {
        @Override
        public Loader<SortedTagCursor> onCreateLoader(int id, Bundle args) {
            final NotesRepository repository = adapterMode;
            return new DataLoader<SortedTagCursor>(getActivity()) {
                @Override
                public SortedTagCursor loadInBackground() {
                    SortedTagCursor tags = new SortedTagCursor(repository.getNoteSettings());
                    tags.load();
                    return tags;
                }
            };
        }

        @Override
        public void onLoadFinished(Loader<SortedTagCursor> loader, SortedTagCursor data) {
            adapter.setTagList(data);
        }

        @Override
        public void onLoaderReset(Loader<SortedTagCursor> loader) {
            adapter.setTagList(null);
        }
    };
}
