/*
 * Stand-in for the BaseRecyclerViewAdapterHelper 2.x library (not served by any registry):
 * only the members this app calls.
 */
package com.chad.library.adapter.base.loadmore;

import android.support.annotation.IdRes;
import android.support.annotation.LayoutRes;

/**
 * Describes a load-more footer layout: the layout and the three views shown for the loading,
 * end and failed states. The states are the ones BaseQuickAdapter's footer goes through.
 */
public abstract class LoadMoreView {

    public static final int STATUS_DEFAULT = 1;
    public static final int STATUS_LOADING = 2;
    public static final int STATUS_FAIL = 3;
    public static final int STATUS_END = 4;

    /** True when nothing is to be shown once all data has been loaded. */
    public boolean isLoadEndGone() {
        return false;
    }

    @LayoutRes
    public abstract int getLayoutId();

    @IdRes
    protected abstract int getLoadingViewId();

    @IdRes
    protected abstract int getLoadEndViewId();

    @IdRes
    protected abstract int getLoadFailViewId();
}
