package com.jalnodex.tanmushenqi.view.xlist;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * A ListView that asks for a refresh when pulled down at the top and loads more by itself once
 * its last item comes into view.
 */
public class XListViewByAutoLoad extends ListView implements AbsListView.OnScrollListener {

    public interface IXListViewListener {
        void onRefresh();

        void onLoadMore();
    }

    /**
     * Distance in dp the list must be pulled down at the top to refresh.
     */
    private static final int PULL_DISTANCE = 60;

    private IXListViewListener listener;
    private boolean pullLoadEnable = true;
    private boolean refreshing;
    private boolean loadingMore;
    /**
     * Item count when the last load started; a load that added nothing does not start another.
     */
    private int loadedCount = -1;
    /**
     * Y where the current pull started at the top; NaN while the list is not at its top.
     */
    private float pullStartY = Float.NaN;

    public XListViewByAutoLoad(Context context) {
        super(context);
        setOnScrollListener(this);
    }

    public XListViewByAutoLoad(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnScrollListener(this);
    }

    public XListViewByAutoLoad(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOnScrollListener(this);
    }

    public void setXListViewListener(IXListViewListener listener) {
        this.listener = listener;
    }

    /**
     * While false, reaching the bottom loads nothing.
     */
    public void setPullLoadEnable(boolean enable) {
        pullLoadEnable = enable;
    }

    public void stopRefresh() {
        refreshing = false;
        loadedCount = -1;
    }

    public void stopLoadMore() {
        loadingMore = false;
    }

    private boolean isAtTop() {
        return getFirstVisiblePosition() == 0
                && (getChildCount() == 0 || getChildAt(0).getTop() >= getPaddingTop());
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pullStartY = isAtTop() ? ev.getY() : Float.NaN;
                break;
            case MotionEvent.ACTION_MOVE:
                // a pull counts from where the list reached its top
                if (Float.isNaN(pullStartY) && isAtTop()) {
                    pullStartY = ev.getY();
                } else if (!isAtTop()) {
                    pullStartY = Float.NaN;
                }
                break;
            case MotionEvent.ACTION_UP:
                float distance = ev.getY() - pullStartY;
                pullStartY = Float.NaN;
                if (isAtTop() && distance > PULL_DISTANCE * getResources().getDisplayMetrics().density
                        && !refreshing && !loadingMore && listener != null) {
                    refreshing = true;
                    listener.onRefresh();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                pullStartY = Float.NaN;
                break;
        }
        return super.onTouchEvent(ev);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // the last item is in view
        if (totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount
                && totalItemCount != loadedCount
                && pullLoadEnable && !loadingMore && !refreshing && listener != null) {
            loadingMore = true;
            loadedCount = totalItemCount;
            listener.onLoadMore();
        }
    }
}
