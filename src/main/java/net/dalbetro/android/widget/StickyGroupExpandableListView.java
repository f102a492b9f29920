/*
 * Expandable list that keeps the header of the group containing the first visible row pinned at
 * the top, drawn over the rows and mirrored by a view tagged ExternalStickyGroup inside a
 * FrameLayout parent. setAdapter wraps the adapter and, only when that view exists, installs the
 * scroll, expand and collapse listeners and a data observer. On each scroll ScrollListener calls
 * updateGroupForPosition, which finds the current and next group, lays out the header view and
 * records whether it shows; dispatchDraw then paints it, and a posted sync sets the external
 * view's height to the header's bottom so that view receives touches over the header, forwards
 * them to the list and toggles the group on click.
 */
package net.dalbetro.android.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;

public class StickyGroupExpandableListView extends ExpandableListView {

    /**
     * Wraps whatever adapter setAdapter receives; null until then, which the layout and toggle
     * paths check.
     */
    private GroupAdapterWrapper wrapperAdapter;
    /**
     * Header view for currentGroup from the adapter, passed back as convertView; set to null on
     * adapter change, data change, expand and collapse to force a fresh view.
     */
    private View stickyGroupView;
    private View externalStickyView;
    private boolean stickyShown;
    /**
     * Set when the width changes so the next layout remeasures the cached header even if the group
     * is unchanged.
     */
    private boolean needsRemeasure;
    private DataSetObserver dataObserver;
    // позиция для отображаемого закрепленного заголовка
    private int currentGroup;
    /**
     * -1 means nothing processed yet, forcing full recomputation on the next scroll.
     */
    private int lastPosition = -1;
    private int lastStickyGroup = -1;
    // позиция следующего заголовка для отрисовки текущего
    private int nextGroupPosition;
    /**
     * Group count cached in setAdapter and on data changes, read by ScrollListener.
     */
    private int cachedGroupCount;
    /**
     * Last width spec given to onMeasure, used to measure the header at the list's width.
     */
    private int widthMeasureSpec;
    private boolean toggleOnClick = false;
    /**
     * Delayed toggle while one is waiting; while non-null further clicks are ignored, until it
     * runs or the view detaches.
     */
    private Runnable pendingClick;
    private boolean attached = false;

    /**
     * These listeners are installed only when an external sticky view is found.
     */
    private final AbsListView.OnScrollListener scrollListener = new ScrollListener(this);
    private final OnGroupExpandListener groupExpandListener = new OnGroupExpandListener() {
        @Override
        public void onGroupExpand(int groupPosition) {
            // Expanding or collapsing changes the group's expanded look and the flat positions of
            // later rows, so the header view and cached positions are dropped.
            stickyGroupView = null;
            lastPosition = -1;
            lastStickyGroup = -1;
        }
    };
    private final OnGroupCollapseListener groupCollapseListener = new OnGroupCollapseListener() {
        @Override
        public void onGroupCollapse(int groupPosition) {
            stickyGroupView = null;
            lastPosition = -1;
            lastStickyGroup = -1;
        }
    };

    public StickyGroupExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Static accessors below give ScrollListener package access to private state.
     */
    static int getCachedGroupCount(StickyGroupExpandableListView view) {
        return view.cachedGroupCount;
    }

    static boolean isAttached(StickyGroupExpandableListView view) {
        return view.attached;
    }

    static void setStickyShown(StickyGroupExpandableListView view, boolean shown) {
        view.stickyShown = shown;
    }

    static void syncExternalHeightFor(StickyGroupExpandableListView view) {
        view.syncExternalHeight();
    }

    static boolean updateStickyForPosition(StickyGroupExpandableListView view, int position) {
        return view.updateGroupForPosition(position);
    }

    private boolean layoutStickyGroup(int position) {
        // No header for a missing adapter, a negative group, or a group with no children.
        if (currentGroup < 0 || wrapperAdapter == null || wrapperAdapter.getChildrenCount(currentGroup) == 0) {
            return false;
        }

        // At position 0 with the first row flush at the top, the first row itself is fully shown,
        // so no pinned copy is needed.
        if (position == 0 && getChildCount() > 0 && getChildAt(0).getTop() == 0) {
            return false;
        }

        boolean remeasure = false;

        // A new view is fetched when none is cached or the group changed, passing the old view for
        // reuse.
        if (stickyGroupView == null || lastStickyGroup != currentGroup) {
            stickyGroupView = wrapperAdapter.getGroupView(currentGroup, wrapperAdapter.isExpanded(currentGroup), stickyGroupView, this);
            remeasure = true;
        }

        AbsListView.LayoutParams params = (AbsListView.LayoutParams)stickyGroupView.getLayoutParams();

        // A view without LayoutParams cannot be measured here, so the header is not shown.
        if (params == null) return false;

        if (needsRemeasure) {
            needsRemeasure = false;
            remeasure = true;
        }

        if (remeasure) {
            // Width follows the list's width spec with no padding; height is exact for a fixed
            // positive height, otherwise unbounded so the view takes its natural height.
            int widthSpec = ViewGroup.getChildMeasureSpec(widthMeasureSpec, 0, params.width);
            int heightSpec;

            if (params.height > 0) {
                heightSpec = MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY);
            } else {
                heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            }

            stickyGroupView.measure(widthSpec, heightSpec);
        }

        int top = 0;
        // diff is the index, among visible children, of the next group's row.
        int diff = nextGroupPosition - position;

        // Example: first visible position 10 and next group at flat position 12 give diff 2; if
        // that row's top is 30 while header height plus divider is 50, top becomes -20 and the
        // header is pushed up by 20 pixels.
        if (diff >= 0 && diff < getChildCount()) {
            View v = getChildAt(diff);

            if (v != null) {
                // The next group's row has reached the top, so it takes over and the pinned header
                // hides.
                if (v.getTop() <= 0) {
                    return false;
                }
                if (v.getTop() < stickyGroupView.getMeasuredHeight() + getDividerHeight()) {
                    top = v.getTop() - (stickyGroupView.getMeasuredHeight() + getDividerHeight());
                }
            }
        }

        // Placed at x 0 regardless of list padding.
        stickyGroupView.layout(0, top, stickyGroupView.getMeasuredWidth(), top + stickyGroupView.getMeasuredHeight());

        return true;
    }

    private void drawStickyGroup(Canvas canvas) {
        // Drawn after the rows so it covers them.
        if (stickyShown && stickyGroupView != null) {
            drawChild(canvas, stickyGroupView, getDrawingTime());
        }
    }

    private void toggleCurrentGroup() {
        if (!attached || wrapperAdapter == null) return;

        if (currentGroup >= 0 && currentGroup < cachedGroupCount) {
            // smoothScrollBy(0, 0) stops any fling in progress before the group changes.
            smoothScrollBy(0, 0);

            if (isGroupExpanded(currentGroup)) {
                collapseGroup(currentGroup);
            } else {
                expandGroup(currentGroup);
            }

            // Moves the list to the toggled group's own row.
            setSelectedGroup(currentGroup);
        }
    }

    private View findExternalStickyView() {
        ViewParent p = getParent();

        if (p instanceof FrameLayout) {
            // Searched by tag among the parent and its descendants; any other parent type yields
            // no external view.
            return ((FrameLayout)p).findViewWithTag("ExternalStickyGroup");
        }

        return null;
    }

    private boolean attachExternalSticky() {
        externalStickyView = findExternalStickyView();

        if (externalStickyView != null) {
            externalStickyView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // A copy goes to the list's own touch handling so scrolling works through the
                    // external view; returning false lets that view still process the touch, which
                    // fires its click listener.
                    MotionEvent arg = MotionEvent.obtain(event);
                    onTouchEvent(arg);
                    arg.recycle();
                    return false;
                }
            });

            externalStickyView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With toggleOnClick the toggle waits 125 ms, and clicks inside that window
                    // are ignored.
                    if (toggleOnClick) {
                        if (pendingClick == null) {
                            pendingClick = new Runnable() {
                                @Override
                                public void run() {
                                    toggleCurrentGroup();
                                    pendingClick = null;
                                }
                            };
                            postDelayed(pendingClick, 125);
                        }
                    } else {
                        toggleCurrentGroup();
                    }
                }
            });
        }

        return externalStickyView != null;
    }

    private void registerDataObserver() {
        // Registers at most once; a non-null dataObserver doubles as the registered flag.
        if (wrapperAdapter != null && dataObserver == null) {
            dataObserver = new DataSetObserver() {
                @Override
                public void onChanged() {
                    // Any data change resets the cached header state and refreshes the group
                    // count.
                    stickyGroupView = null;
                    stickyShown = false;
                    lastPosition = -1;
                    lastStickyGroup = -1;
                    cachedGroupCount = wrapperAdapter.getGroupCount();
                }
            };

            wrapperAdapter.registerDataSetObserver(dataObserver);
        }
    }

    private void unregisterDataObserver() {
        if (wrapperAdapter != null && dataObserver != null) {
            wrapperAdapter.unregisterDataSetObserver(dataObserver);
            dataObserver = null;
        }
    }

    private void syncExternalHeight() {
        if (externalStickyView != null) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)externalStickyView.getLayoutParams();

            if (params != null) {
                // Height 0 when the list is not visible or no header shows, so the external view
                // collapses; otherwise it matches the header's bottom, which is 30 rather than 50
                // in the pushed-up example.
                int height = getVisibility() == View.VISIBLE && stickyShown && stickyGroupView != null ? stickyGroupView.getBottom() : 0;

                // Layout is requested only on a real change, not on every scroll.
                if (params.height != height) {
                    params.height = height;
                    externalStickyView.requestLayout();
                }
            }
        }
    }

    private boolean updateGroupForPosition(int position) {
        // Group lookups are skipped when the first visible position is unchanged; the header is
        // still laid out again.
        if (position != lastPosition) {
            long packedPos = getExpandableListPosition(position);
            currentGroup = ExpandableListView.getPackedPositionGroup(packedPos);

            // The next group's flat position depends on the current group; expand, collapse and
            // data changes reset lastStickyGroup to force this recomputation.
            if (currentGroup != lastStickyGroup) {
                packedPos = ExpandableListView.getPackedPositionForGroup(currentGroup + 1);
                nextGroupPosition = getFlatListPosition(packedPos);
            }
        }

        boolean result = layoutStickyGroup(position);

        // Recorded after layout, so layoutStickyGroup still sees the previous group in
        // lastStickyGroup and knows to fetch a new view.
        lastPosition = position;
        lastStickyGroup = currentGroup;

        return result;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        drawStickyGroup(canvas);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;

        // On reattach the observer removed at detach is registered again and fired once to refresh
        // state missed while detached.
        if (externalStickyView != null && dataObserver == null) {
            registerDataObserver();

            if (dataObserver != null) {
                dataObserver.onChanged();
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        attached = false;

        // A waiting delayed toggle is cancelled so it does not run after detach.
        if (pendingClick != null) {
            removeCallbacks(pendingClick);
            pendingClick = null;
        }

        unregisterDataObserver();

        super.onDetachedFromWindow();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        this.widthMeasureSpec = widthMeasureSpec;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Only width changes affect the header's measurement.
        if (w != oldw) {
            needsRemeasure = true;
        }
    }

    public void enableToggleOnClick() {
        toggleOnClick = true;
    }

    @Override
    public void setAdapter(ExpandableListAdapter adapter) {
        // The old observer belongs to the previous wrapper, so it is removed before the wrapper is
        // replaced.
        unregisterDataObserver();
        stickyGroupView = null;
        lastPosition = -1;
        lastStickyGroup = -1;
        wrapperAdapter = new GroupAdapterWrapper(adapter);
        super.setAdapter(wrapperAdapter);

        // Without the external view no listeners are installed, stickyShown stays false and no
        // header is drawn; with it, any scroll or group listener set earlier by a caller is
        // replaced.
        if (attachExternalSticky()) {
            registerDataObserver();
            setOnScrollListener(scrollListener);
            setOnGroupExpandListener(groupExpandListener);
            setOnGroupCollapseListener(groupCollapseListener);
        }

        // Read after registration so the count is current even when no observer exists.
        cachedGroupCount = wrapperAdapter.getGroupCount();
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);

        // On GONE the external view is resized to 0 at once; other visibilities are handled at the
        // next scroll-triggered sync.
        if (visibility == View.GONE) {
            syncExternalHeight();
        }
    }
}
