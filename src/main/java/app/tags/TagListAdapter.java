/*
 * List adapter over a SortedTagCursor. setCursorData swaps the data, closing the previous cursor,
 * and refreshes the list. getView inflates a row or reuses one, fills in the name and note count,
 * and tags the row and thumbnail with the tag id. With no data set, the count is 0.
 */
package app.tags;

import app.notes.TagCursor;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class TagListAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    private SortedTagCursor cursorData;

    public TagListAdapter(Context context) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Reads the holder from the view's tag; when none is there it looks up the four child views.
     */
    private ViewHolder getViewHolder(View convertView) {
        ViewHolder holder = (ViewHolder) convertView.getTag();
        if (holder == null) {
            holder = new ViewHolder();
            holder.row = (LinearLayout) convertView.findViewById(R.id.row);
            holder.nameText = (TextView) convertView.findViewById(R.id.name_text);
            holder.countText = (TextView) convertView.findViewById(R.id.count_text);
            holder.thumbnail = (ImageView) convertView.findViewById(R.id.thumbnail);
        }
        return holder;
    }

    @Override
    public TagCursor getItem(int position) {
        // Returns the shared cursor moved to this row, not a copy.
        return cursorData != null ? cursorData.getItemAt(position) : null;
    }

    public void setCursorData(SortedTagCursor cursorData) {
        // Passing the current instance again does nothing, so it is not closed while still shown.
        // Passing null closes the old data and empties the list.
        if (this.cursorData != cursorData) {
            if (this.cursorData != null) {
                this.cursorData.close();
            }
            this.cursorData = cursorData;
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return cursorData != null ? cursorData.size() : 0;
    }

    @Override
    public long getItemId(int position) {
        // The id is the sorted position, not the tag id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_tag, parent, false);
        }

        // Reads all fields now, since the next getItem moves the same cursor.
        TagCursor item = getItem(position);
        ViewHolder holder = getViewHolder(convertView);
        // The row and thumbnail both carry the tag id, so it can be read back from either view.
        holder.row.setTag(item.getId());
        holder.nameText.setText(item.getName());
        // Appending "" selects setText(CharSequence); setText(int) would treat the count as a
        // resource id.
        holder.countText.setText(item.getNoteCount() + "");
        holder.thumbnail.setTag(item.getId());

        return convertView;
    }

    private static class ViewHolder {
        LinearLayout row;
        TextView nameText;
        TextView countText;
        ImageView thumbnail;
    }
}
