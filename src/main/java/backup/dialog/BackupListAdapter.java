/*
 * Adapts a BackupList for a list widget. Each row shows the backup's name and its date in long
 * format, and the name is also tagged on the icon view. getCount reports 0 and getItem returns
 * null until a list is set. Recycled row views keep their looked-up child views in a ViewHolder
 * stored as the view's tag.
 */
package backup.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.about.NoteFormatter;
import app.backup.BackupFileInfo;
import app.core.DateFormatStyle;

public class BackupListAdapter
extends BaseAdapter {
    private BackupList backupList;
    private final LayoutInflater inflater;

    public BackupListAdapter(Context context) {
        this.inflater = (LayoutInflater)context.getSystemService("layout_inflater");
    }

    /**
     * The holder is built and attached on the first bind of a newly inflated row; later binds of
     * the same recycled view reuse it without calling findViewById again.
     */
    private ViewHolder getViewHolder(View view) {
        ViewHolder viewHolder = (ViewHolder)view.getTag();
        if (viewHolder == null) {
            viewHolder = new ViewHolder();
            viewHolder.titleView = (TextView)view.findViewById(2131296654);
            viewHolder.dateView = (TextView)view.findViewById(2131296650);
            viewHolder.iconView = (ImageView)view.findViewById(2131296442);
            view.setTag(viewHolder);
        }
        return viewHolder;
    }

    @Override
    public BackupFileInfo getItem(int position) {
        BackupList backupList = this.backupList;
        BackupFileInfo backupFileInfo = backupList != null ? backupList.getBackup(position) : null;
        return backupFileInfo;
    }

    public void setBackupList(BackupList backupList) {
        // The check compares references, so passing the same BackupList object again does not
        // notify, even if its contents were re-sorted.
        if (this.backupList != backupList) {
            this.backupList = backupList;
            this.notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        BackupList backupList = this.backupList;
        int count = backupList != null ? backupList.size() : 0;
        return count;
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids follow list order rather than identifying a
        // particular backup.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        if (view == null) {
            // A layout is inflated only when no view is offered for recycling; attachToRoot is
            // false because the list adds the row itself.
            view = this.inflater.inflate(2131492913, viewGroup, false);
        }
        BackupFileInfo item = this.getItem(position);
        ViewHolder viewHolder = this.getViewHolder(view);
        viewHolder.titleView.setText(item.getName());
        viewHolder.dateView.setText(NoteFormatter.formatDateTime(DateFormatStyle.Long, item.getDate()));
        // The icon's tag carries the backup name, so code holding only the icon view can tell
        // which backup it belongs to.
        viewHolder.iconView.setTag(item.getName());
        return view;
    }

    private static class ViewHolder {
        TextView dateView;
        ImageView iconView;
        TextView titleView;
    }

}
