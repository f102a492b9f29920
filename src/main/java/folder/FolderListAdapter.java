package folder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.about.FolderNames;

import net.dalbetro.android.mynotes.R;

/**
 * Rows of the manage-folders list: name, note count, and edit and delete buttons. Both buttons
 * carry the folder id (a Long) as their tag for the activity's onEditClick and onDeleteClick.
 */
public class FolderListAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    private app.folders.FolderCursor folders;

    public FolderListAdapter(Context context) {
        // The activity's inflater, so the buttons' android:onClick reach the activity.
        inflater = LayoutInflater.from(context);
    }

    /**
     * The replaced cursor is closed; the same instance again is left as it is.
     */
    public void swapCursor(app.folders.FolderCursor folders) {
        if (this.folders != folders) {
            if (this.folders != null) {
                this.folders.closeCursor();
            }
            this.folders = folders;
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return folders != null ? folders.getCount() : 0;
    }

    /**
     * The shared cursor moved to the row; read it before the next call.
     */
    @Override
    public app.notes.FolderCursor getItem(int position) {
        return folders != null ? folders.getEntryAt(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return getItem(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : inflater.inflate(R.layout.list_item_manage_folder, parent, false);
        app.notes.FolderCursor folder = getItem(position);
        ((TextView) view.findViewById(R.id.folder_name)).setText(FolderNames.getFolderName(folder));
        ((TextView) view.findViewById(R.id.folder_note_count)).setText(folder.getNoteCount() + "");
        view.findViewById(R.id.edit_button).setTag(folder.getId());
        view.findViewById(R.id.delete_button).setTag(folder.getId());
        return view;
    }
}
