/*
 * Lists tags from a TagCursorLoader in a ListView and offers create, rename and delete actions.
 * onCreate registers for tag-change and sync-data-change broadcasts, builds the views and adapter,
 * then starts loader 0. Each broadcast restarts that loader, and onLoadFinished gives the loader's
 * last result to the adapter and swaps the progress spinner for the list. Deleting takes two
 * steps: onDeleteClick stores the row's tag id and shows a confirmation, then onConfirm looks the
 * tag up again and runs a DeleteTagTask inside a loading dialog. The stored id is saved with the
 * instance state so the confirmation still targets the right tag after recreation.
 */
package net.dalbetro.android.mynotes.controller.taglist;

import net.dalbetro.android.mynotes.R;

import app.broadcast.BroadcastSupport;

import app.tags.TagCursorLoader;

import app.tags.TagEditDialogFragment;

import app.tags.TagListAdapter;

import app.notes.Tag;

import task.DeleteTagTask;

import app.ui.ConfirmDialogFragment;

import app.ui.LoadingDialogFragment;

import app.ui.BaseToolbarActivity;

import android.app.LoaderManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

public class ManageTagsActivity extends BaseToolbarActivity implements LoaderManager.LoaderCallbacks<Cursor>, ConfirmDialogFragment.ConfirmListener {
    /**
     * Created in setupAdapter before loadTags, so the loader callbacks always find it set.
     */
    private TagListAdapter adapter;
    /**
     * Only meaningful between onDeleteClick and onConfirm; the zero default means no tag has been
     * chosen yet.
     */
    private long selectedTagId;

    private void showDeleteTagDialog(Tag tag) {
        // The delete task runs inside a loading dialog shown under the tag "deleteTag".
        LoadingDialogFragment.newInstance(new DeleteTagTask(this, tag)).show(getFragmentManager(), "deleteTag");
    }

    private TextView getEmptyView() {
        return (TextView)findViewById(R.id.empty);
    }

    private ListView getListView() {
        return (ListView)findViewById(android.R.id.list);
    }

    private long getTagId(View view) {
        // Row buttons carry their tag id as the view tag. The cast needs a Long stored there; any
        // other type fails with ClassCastException, and null fails on unboxing.
        return (long)view.getTag();
    }

    private void showList() {
        getListView().setVisibility(View.VISIBLE);
        findViewById(R.id.progress_container).setVisibility(View.GONE);
    }

    /**
     * initLoader reuses an existing loader with id 0, for example after rotation, instead of
     * querying again. reloadTags uses restartLoader to force a fresh query.
     */
    private void loadTags() {
        showProgress();
        getLoaderManager().initLoader(0, null, this);
    }

    private void registerTagsReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("net.dalbetro.android.mynotes.TAGS_CHANGED");
        filter.addAction("net.dalbetro.android.mynotes.SYNC_DATA_CHANGED");
        BroadcastSupport.getInstance(this).registerReceiver(tagsChangedReceiver, filter);
    }

    private void setupEmptyView() {
        setHomeButtonEnabled(true);

        getEmptyView().setText(getString(R.string.no_tags_yet));
        // From here on the ListView shows this text in its own place whenever the adapter has no
        // rows.
        getListView().setEmptyView(getEmptyView());
    }

    private void unregisterTagsReceiver() {
        BroadcastSupport.getInstance(this).unregisterReceiver(tagsChangedReceiver);
    }

    private void reloadTags() {
        // Restarting discards the current loader's data and queries again under the same id, so
        // onLoadFinished runs with fresh results.
        getLoaderManager().restartLoader(0, null, this);
    }

    private void setupAdapter() {
        adapter = new TagListAdapter(this);
        getListView().setAdapter(adapter);
    }

    /**
     * Both actions registered in registerTagsReceiver get the same handling: a full reload of the
     * list.
     */
    private final BroadcastReceiver tagsChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            reloadTags();
        }
    };

    @Override
    public void onConfirm(ConfirmDialogFragment dialog) {
        // The tag is fetched again by id when the user confirms. If getTagById returns null, for
        // example because the tag was deleted meanwhile, the confirmation does nothing.
        Tag tag = preferences.getTagById(selectedTagId);
        if (tag != null) {
            showDeleteTagDialog(tag);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered before the views exist; this is enough because the receiver only restarts the
        // loader.
        registerTagsReceiver();
        setContentView(R.layout.activity_tags);
        setupToolbar();
        setTitle(R.string.manage_tags);
        setupEmptyView();
        setupAdapter();
        loadTags();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new TagCursorLoader(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.tags, menu);
        return super.onCreateOptionsMenu(menu);
    }

    public void onDeleteClick(View view) {
        // The id must be stored before the dialog appears, because onConfirm receives only the
        // dialog and reads the id from this field.
        selectedTagId = getTagId(view);
        ConfirmDialogFragment.createWithMessage(R.string.delete_tag_confirm_title,
                getString(R.string.delete_tag_confirm_message)).show(getFragmentManager(), "delete");
    }

    @Override
    protected void onDestroy() {
        unregisterTagsReceiver();
        super.onDestroy();
    }

    public void onEditClick(View view) {
        // Without an id the same dialog creates a new tag, as in the menu handler below; here it
        // is opened for the row's tag.
        TagEditDialogFragment.newInstance(getTagId(view)).show(getFragmentManager(), "renametag");
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Clears the adapter so it no longer holds data from the reset loader.
        adapter.setCursorData(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;

            case R.id.menuItem_newTag:
                TagEditDialogFragment.newInstance().show(getFragmentManager(), "newtag");
                return true;

            default:
                return false;
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        TagCursorLoader tagsLoader = (TagCursorLoader)loader;
        // The adapter gets the loader's getLastResult rather than the cursor passed in as data.
        adapter.setCursorData(tagsLoader.getLastResult());
        showList();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Reads 0 if the key is absent.
        selectedTagId = savedInstanceState.getLong("selectedTagId");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("selectedTagId", selectedTagId);
    }

    /**
     * Hides both the list and the empty view so only the spinner shows; showList later makes the
     * list visible again.
     */
    public void showProgress() {
        getListView().setVisibility(View.GONE);
        findViewById(R.id.empty).setVisibility(View.GONE);
        findViewById(R.id.progress_container).setVisibility(View.VISIBLE);
    }
}
