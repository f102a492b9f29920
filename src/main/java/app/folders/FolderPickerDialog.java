/*
 * Shows a folder chooser dialog that lists folders through FolderLoader and FolderListAdapter and
 * reports the picked folder id to a listener. onCreate restores or reads the current id, builds
 * the adapter and starts loader 0; each finished load hands the sorted folders to the adapter, and
 * only the first load scrolls to the current folder. A folders-changed broadcast restarts the
 * loader, so the list refreshes while the dialog is open. Tapping a row records its id, notifies
 * the listener and dismisses; the neutral button opens a new-folder editor targeted back at this
 * dialog.
 */
package app.folders;

import app.R;
import app.broadcast.BroadcastSupport;
import folder.EditFolderDialogFragment;
import app.ui.BaseDialogFragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.LoaderManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

public class FolderPickerDialog extends BaseDialogFragment implements LoaderManager.LoaderCallbacks, DialogInterface.OnClickListener,
        AdapterView.OnItemClickListener {

    public interface OnFolderSelectedListener {
        void onFolderSelected(long folderId);
    }

    private FolderListAdapter adapter;
    private long folderId;

    /**
     * Number of finished loads, saved across recreation so the scroll to the current folder
     * happens only on the very first load.
     */
    private int loadCount;

    private View dialogView;

    /**
     * Target fragment or host activity; stays null if neither implements OnFolderSelectedListener.
     */
    private OnFolderSelectedListener listener;
    private final BroadcastReceiver folderChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            reloadFolders();
        }
    };

    private void createAdapter() {
        adapter = new FolderListAdapter(getActivity(), folderId);
    }

    private ListView getListView() {
        return (ListView) dialogView.findViewById(android.R.id.list);
    }

    private void initFolderLoader() {
        getLoaderManager().initLoader(0, null, this);
    }

    public static FolderPickerDialog newInstance() {
        // The default id -1 differs from the all-notes id 0, so the all-notes row starts
        // unchecked.
        return newInstance(-1L);
    }

    public static FolderPickerDialog newInstance(long folderId) {
        FolderPickerDialog fragment = new FolderPickerDialog();

        Bundle args = new Bundle();
        args.putLong("folderId", folderId);
        fragment.setArguments(args);

        return fragment;
    }

    private void registerFolderReceiver() {
        IntentFilter intentFilter = new IntentFilter("net.dalbetro.android.mynotes.FOLDERS_CHANGED");
        BroadcastSupport.getInstance(getActivity()).register(folderChangeReceiver, intentFilter);
    }

    private void selectCurrentFolder() {
        // Linear scan by item id; setSelectionFromTop puts the first matching row at the top, and
        // no match leaves the scroll untouched.
        for (int i = 0; i < getListView().getAdapter().getCount(); i++) {
            if (folderId == getListView().getAdapter().getItemId(i)) {
                getListView().setSelectionFromTop(i, 0);
                break;
            }
        }
    }

    private void setupList() {
        ListView listView = getListView();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
    }

    private void unregisterFolderReceiver() {
        BroadcastSupport.getInstance(getActivity()).unregister(folderChangeReceiver);
    }

    private void reloadFolders() {
        // restartLoader drops the current load and runs a new one, where initLoader would reuse
        // the existing data.
        getLoaderManager().restartLoader(0, null, this);
    }

    public void onFoldersLoaded(Loader loader, Cursor cursor) {
        adapter.setFolders(((FolderLoader) loader).getFolders());
        loadCount++;
        // Later reloads leave the user's scroll position alone.
        if (loadCount == 1) {
            selectCurrentFolder();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The target fragment wins over the activity when both implement the listener.
        if (getTargetFragment() != null && getTargetFragment() instanceof OnFolderSelectedListener) {
            listener = (OnFolderSelectedListener) getTargetFragment();
        }
        else if (activity instanceof OnFolderSelectedListener) {
            listener = (OnFolderSelectedListener) activity;
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        listener.onFolderSelected(folderId);
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        registerFolderReceiver();
        if (savedState != null) {
            folderId = savedState.getLong("folderId");
            loadCount = savedState.getInt("dataLoadCount");
        }
        else {
            folderId = getArguments().getLong("folderId");
        }
        createAdapter();
        initFolderLoader();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_folders, null);
        setupList();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle((int) R.string.select_folder);
        builder.setView(dialogView);
        builder.setNeutralButton(R.string.new_folder, null);
        builder.setNegativeButton(R.string.button_cancel, null);

        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // Set the listener here so the neutral button does not dismiss the dialog.
                dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (!isActivityLockable() && hasNoChildren()) {
                            EditFolderDialogFragment fragment = EditFolderDialogFragment.newInstance();
                            // Targeting this dialog lets the editor report the new folder back
                            // here.
                            fragment.setTargetFragment(FolderPickerDialog.this, 0);
                            fragment.show(getFragmentManager(), "newFolder");
                        }
                    }
                });
            }
        });
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int i, KeyEvent keyEvent) {
                // Consumes the menu key so the dialog's default handling never sees it; every
                // other key is passed on.
                return i == KeyEvent.KEYCODE_MENU;
            }
        });

        return dialog;
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        return new FolderLoader(getActivity());
    }

    @Override
    public void onDestroy() {
        // Balances the registration in onCreate so the receiver does not outlive the fragment.
        unregisterFolderReceiver();
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView adapterView, View view, int position, long id) {
        // The id comes from FolderListAdapter.getItemId: a folder's id, or 0 for the all-notes
        // row.
        folderId = id;
        adapter.setFolderId(id);
        // Redraws the visible rows so the radio buttons show the new selection.
        getListView().invalidateViews();
        listener.onFolderSelected(folderId);
        // Allows dismissal even after the state has been saved, where a plain dismiss would throw.
        dismissAllowingStateLoss();
    }

    @Override
    public void onLoaderReset(Loader loader) {}

    @Override
    public void onLoadFinished(Loader loader, Object cursor) {
        onFoldersLoaded(loader, (Cursor) cursor);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("folderId", folderId);
        // Saved with folderId so a recreated dialog doesn't scroll again on its next load.
        outState.putInt("dataLoadCount", loadCount);
    }
}
