package com.jalnodex.tanmushenqi.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A one-row list: items stand left to right at their own width and the row's height, and a
 * horizontal drag scrolls them. Only the items in view are children; a tap gives the item click,
 * a long press the item long click.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

    private ListAdapter adapter;
    /**
     * Scroll position in pixels from the start of the first item; clamped to the content at
     * layout.
     */
    private int offset;
    /**
     * Measured width of every item; null until the first layout after a data change.
     */
    private int[] widths;
    /**
     * Adapter position of child 0.
     */
    private int firstPosition;
    private boolean dataChanged = true;
    /**
     * Views that left the screen, handed back to the adapter as convertView.
     */
    private final List<View> recycled = new ArrayList<>();
    private final GestureDetector gestureDetector;

    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            dataChanged = true;
            requestLayout();
            invalidate();
        }

        @Override
        public void onInvalidated() {
            onChanged();
        }
    };

    public HorizontalListView(Context context) {
        this(context, null);
    }

    public HorizontalListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HorizontalListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // keep a parent scroll view from taking a sideways drag
                if (Math.abs(distanceX) > Math.abs(distanceY) && getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                scrollTo(offset + (int) distanceX);
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                int index = childIndexAt(e.getX(), e.getY());
                if (index >= 0) {
                    int position = firstPosition + index;
                    performItemClick(getChildAt(index), position, adapter.getItemId(position));
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                int index = childIndexAt(e.getX(), e.getY());
                OnItemLongClickListener listener = getOnItemLongClickListener();
                if (index >= 0 && listener != null) {
                    int position = firstPosition + index;
                    View child = getChildAt(index);
                    if (listener.onItemLongClick(HorizontalListView.this, child, position, adapter.getItemId(position))) {
                        performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                    }
                }
            }
        });
        // quick taps on two items are two item clicks, not a double tap
        gestureDetector.setOnDoubleTapListener(null);
    }

    @Override
    public ListAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
        offset = 0;
        widths = null;
        recycled.clear();
        removeAllViewsInLayout();
        dataChanged = true;
        requestLayout();
        invalidate();
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    @Override
    public void setSelection(int position) {
    }

    /**
     * Scrolls so that x pixels of content lie left of the view; a value past the end shows the
     * last items.
     */
    public void scrollTo(int x) {
        offset = x;
        if (dataChanged || widths == null || isLayoutRequested()) {
            // the next layout clamps and places the items
            requestLayout();
        } else {
            layoutItems(false);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean handled = gestureDetector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev) || handled;
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // without a fixed height the row takes the height of its first item
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY && adapter != null && adapter.getCount() > 0) {
            View child = obtainView(0);
            measureItem(child, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            recycle(child);
            int height = child.getMeasuredHeight() + getPaddingTop() + getPaddingBottom();
            setMeasuredDimension(getMeasuredWidth(), resolveSize(height, heightMeasureSpec));
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        layoutItems(changed || dataChanged);
        dataChanged = false;
    }

    /**
     * Places the items in view. With remeasure every item is fetched and measured again (after a
     * data or size change); otherwise children still in view are kept and only new ones fetched.
     */
    private void layoutItems(boolean remeasure) {
        int count = adapter == null ? 0 : adapter.getCount();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        int visibleWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int heightSpec = MeasureSpec.makeMeasureSpec(Math.max(0, height), MeasureSpec.EXACTLY);

        View[] fetched = null;
        if (remeasure || widths == null || widths.length != count) {
            recycleChildren();
            widths = new int[count];
            fetched = new View[count];
            for (int i = 0; i < count; i++) {
                fetched[i] = obtainView(i);
                measureItem(fetched[i], heightSpec);
                widths[i] = fetched[i].getMeasuredWidth();
            }
        }

        int total = 0;
        for (int w : widths) {
            total += w;
        }
        offset = Math.max(0, Math.min(offset, total - visibleWidth));

        // items that overlap [offset, offset + visibleWidth)
        int first = -1;
        int last = -2;
        int x = 0;
        for (int i = 0; i < count; i++) {
            if (x + widths[i] > offset && x < offset + visibleWidth) {
                if (first < 0) {
                    first = i;
                }
                last = i;
            }
            x += widths[i];
        }

        View[] views = new View[Math.max(0, last - first + 1)];
        if (fetched != null) {
            for (int i = 0; i < count; i++) {
                if (i >= first && i <= last) {
                    views[i - first] = fetched[i];
                } else {
                    recycle(fetched[i]);
                }
            }
        } else {
            // keep the children still in view, in order, and fetch the rest
            for (int i = 0; i < getChildCount(); i++) {
                int position = firstPosition + i;
                if (position >= first && position <= last) {
                    views[position - first] = getChildAt(i);
                } else {
                    recycle(getChildAt(i));
                }
            }
            removeAllViewsInLayout();
            for (int i = 0; i < views.length; i++) {
                if (views[i] == null) {
                    views[i] = obtainView(first + i);
                    measureItem(views[i], heightSpec);
                }
            }
        }

        firstPosition = Math.max(0, first);
        int left = getPaddingLeft() - offset;
        for (int i = 0; i < first; i++) {
            left += widths[i];
        }
        for (View child : views) {
            addViewInLayout(child, -1, child.getLayoutParams(), true);
            child.layout(left, getPaddingTop(), left + child.getMeasuredWidth(), getPaddingTop() + child.getMeasuredHeight());
            left += child.getMeasuredWidth();
        }
        invalidate();
    }

    private View obtainView(int position) {
        View convertView = null;
        if (adapter.getViewTypeCount() == 1 && !recycled.isEmpty()) {
            convertView = recycled.remove(recycled.size() - 1);
        }
        View child = adapter.getView(position, convertView, this);
        if (child.getLayoutParams() == null) {
            child.setLayoutParams(generateDefaultLayoutParams());
        }
        return child;
    }

    /**
     * Wrap-content width unless the item asks for a fixed one.
     */
    private void measureItem(View child, int heightSpec) {
        ViewGroup.LayoutParams lp = child.getLayoutParams();
        int widthSpec = lp.width > 0
                ? MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        child.measure(widthSpec, heightSpec);
    }

    private void recycle(View view) {
        if (!recycled.contains(view)) {
            recycled.add(view);
        }
    }

    private void recycleChildren() {
        for (int i = 0; i < getChildCount(); i++) {
            recycle(getChildAt(i));
        }
        removeAllViewsInLayout();
    }

    private int childIndexAt(float x, float y) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (x >= child.getLeft() && x < child.getRight() && y >= child.getTop() && y < child.getBottom()) {
                return i;
            }
        }
        return -1;
    }
}
