/*
 * Base expandable-list adapter that holds one click listener for subclasses to notify on group and
 * child clicks; setting it again replaces the previous one.
 */
package app.ui;

import android.view.View;
import android.widget.BaseExpandableListAdapter;

public abstract class ExpandableListAdapterBase extends BaseExpandableListAdapter {

    protected ClickListener clickListener;

    public void setClickListener(ClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * Receives the clicked view, its group and child positions and the row id.
     */
    public interface ClickListener {
        void onChildClick(View view, int groupPosition, int childPosition, long id);
        void onGroupClick(View view, int groupPosition, long id);
    }
}
