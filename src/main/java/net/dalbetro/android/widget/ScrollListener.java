/*
 * Scroll listener for StickyGroupExpandableListView: each scroll event recomputes the pinned group
 * header for the first visible item, then queues at most one pending sync of the external header
 * height. Several scroll events before the queue runs cause a single sync.
 */
package net.dalbetro.android.widget;

import android.widget.AbsListView;

class ScrollListener implements AbsListView.OnScrollListener {

    final StickyGroupExpandableListView listView;

    private boolean scrollPending;
    private final Runnable scrollRunnable;

    ScrollListener(StickyGroupExpandableListView listView) {
        this.listView = listView;
        scrollRunnable = () -> {
            scrollPending = false;

            // Skips the sync if the list was detached before the posted runnable ran.
            if (StickyGroupExpandableListView.isAttached(this.listView)) {
                StickyGroupExpandableListView.syncExternalHeightFor(this.listView);
            }
        };
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // No groups or no visible items hides the sticky header without laying it out.
        boolean hasGroups = StickyGroupExpandableListView.getCachedGroupCount(listView) > 0 && visibleItemCount > 0;
        StickyGroupExpandableListView.setStickyShown(listView, hasGroups && StickyGroupExpandableListView.updateStickyForPosition(listView, firstVisibleItem));

        if (!scrollPending) {
            scrollPending = true;
            listView.post(scrollRunnable);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }
}
