/*
 * Feeds a single-choice folder list: one row per folder from a FolderCursor, then a final "all
 * notes" row, each with a radio button checked when its id matches folderId. The all-notes row
 * reports id 0 and is checked when folderId is 0. Views are recycled through a ViewHolder kept in
 * the row's tag, and setFolders takes over the cursor and closes the one it replaces.
 */
package app.folders;

import app.R;
import app.about.FolderNames;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

public class FolderListAdapter extends BaseAdapter {

    private static class ViewHolder {
        RadioButton radioButton;
        TextView titleView;

        /**
         * The width flag lives in the title view's tag because the row view's own tag already
         * holds this holder.
         */
        boolean isMarkedWidth() {
            return titleView.getTag() instanceof Boolean && (Boolean) titleView.getTag();
        }

        void markWidthApplied() {
            titleView.setTag(Boolean.TRUE);
        }
    }

    private final Context context;
    private final LayoutInflater inflater;

    private FolderCursor folders;
    private long folderId;

    public FolderListAdapter(Context context, long folderId) {
        this.context = context;
        this.folderId = folderId;

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Builds the holder once per inflated row and caches it in the view tag, so recycled rows skip
     * the findViewById lookups.
     */
    private ViewHolder getViewHolder(View view) {
        ViewHolder viewHolder = (ViewHolder) view.getTag();

        if (viewHolder == null) {
            viewHolder = new ViewHolder();
            viewHolder.titleView = (TextView) view.findViewById(R.id.text_view_title);
            viewHolder.radioButton = (RadioButton) view.findViewById(R.id.radio_button);
            view.setTag(viewHolder);
        }

        return viewHolder;
    }

    // One extra row for the "all notes" entry.
    @Override
    public int getCount() {
        if (folders != null) {
            return folders.getCount() + 1;
        }

        return 0;
    }

    @Override
    public app.notes.FolderCursor getItem(int position) {
        if (folders != null) {
            return folders.getEntryAt(position);
        }

        return null;
    }

    @Override
    public long getItemId(int position) {
        // Positions past the last folder are the all-notes row, which reports id 0; with 3
        // folders, position 3 gives 0.
        if (position < folders.getCount()) {
            return getItem(position).getId();
        }

        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        if (view == null) {
            view = inflater.inflate(R.layout.list_item_folder, parent, false);
        }

        ViewHolder viewHolder = getViewHolder(view);

        if (position < folders.getCount()) {
            app.notes.FolderCursor folder = getItem(position);
            viewHolder.titleView.setText(FolderNames.getFolderName(folder));
            viewHolder.radioButton.setChecked(folderId == folder.getId());
        }
        else {
            viewHolder.titleView.setText(context.getString(R.string.folder_all_notes));
            viewHolder.radioButton.setChecked(folderId == 0);
        }

        // Stretches a row to the list's width once per view, waiting until the parent has been
        // laid out (width above 0); the tag flag stops the repeat when the view is recycled.
        if (!viewHolder.isMarkedWidth() && parent != null && parent.getWidth() > 0) {
            view.setMinimumWidth(parent.getWidth());
            viewHolder.markWidthApplied();
        }

        return view;
    }

    public void setFolderId(long folderId) {
        this.folderId = folderId;
    }

    public void setFolders(FolderCursor folders) {
        // Passing the instance already in use does nothing, so that cursor is not closed; a
        // different one closes the old cursor before the switch.
        if (this.folders != folders) {
            if (this.folders != null) {
                this.folders.closeCursor();
            }
            this.folders = folders;
            notifyDataSetChanged();
        }
    }
}
