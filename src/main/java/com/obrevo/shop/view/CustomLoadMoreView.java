/*
 * Points the adapter library's load-more footer at the app's own layout and at the ids of its
 * loading, load-end and load-fail child views.
 */
package com.obrevo.shop.view;

import com.chad.library.adapter.base.loadmore.LoadMoreView;
import com.obrevo.shop.R;

public class CustomLoadMoreView extends LoadMoreView {

    @Override
    public int getLayoutId() {
        return R.layout.custom_load_more_view;
    }

    @Override
    protected int getLoadingViewId() {
        return R.id.custom_load_more_loading_view;
    }

    @Override
    protected int getLoadEndViewId() {
        return R.id.custom_load_more_load_end_view;
    }

    @Override
    protected int getLoadFailViewId() {
        return R.id.custom_load_more_load_fail_view;
    }

    @Override
    public boolean isLoadEndGone() {
        // Returning true hides the load-end view once loading has ended, so no footer shows at the
        // end of the list.
        return true;
    }
}
