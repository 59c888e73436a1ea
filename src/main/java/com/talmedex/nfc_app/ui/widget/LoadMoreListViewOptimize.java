/*
 * Turns the list's scroll callbacks into paging requests and scroll start and idle notices for one
 * listener. The view is its own scroll listener, so onScroll checks on every scroll whether the
 * last row is showing. The loading flag stays set from that request until the caller's
 * onLoadMoreComplete, so a caller that never calls it gets no further pages.
 */
package com.talmedex.nfc_app.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * ListView that asks its listener for the next page once the last row comes into view. One request
 * runs at a time: onLoadMoreComplete ends it, and setCanLoadMore(false) stops paging.
 */
public class LoadMoreListViewOptimize extends ListView implements AbsListView.OnScrollListener {
    private OnLoadMoreListener onLoadMoreListener;
    private boolean canLoadMore = true;
    /**
     * Set in onScroll and cleared only by onLoadMoreComplete; while true, onScroll asks for
     * nothing.
     */
    private boolean loading;
    private int scrollState = SCROLL_STATE_IDLE;

    public LoadMoreListViewOptimize(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnScrollListener(this);
    }

    public void setOnLoadMoreListener(OnLoadMoreListener listener) {
        onLoadMoreListener = listener;
    }

    public void setCanLoadMore(boolean canLoadMore) {
        this.canLoadMore = canLoadMore;
    }

    public void onLoadMoreComplete() {
        loading = false;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int state) {
        if (onLoadMoreListener != null) {
            if (state == SCROLL_STATE_IDLE) {
                onLoadMoreListener.onScrollIdle();
            } else if (scrollState == SCROLL_STATE_IDLE) {
                onLoadMoreListener.onScrollStart();
            }
        }
        scrollState = state;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // With 15 first, 5 visible and 20 in all, 15 + 5 >= 20 asks for a page; an empty list
        // never asks.
        if (onLoadMoreListener != null && canLoadMore && !loading && totalItemCount > 0
                && firstVisibleItem + visibleItemCount >= totalItemCount) {
            // Set before the call, so an onScroll raised while the listener runs sees a request
            // open.
            loading = true;
            onLoadMoreListener.onLoadMore();
        }
    }

    public interface OnLoadMoreListener {
        void onLoadMore();

        void onScrollIdle();

        void onScrollStart();
    }
}
