/*
 * Stand-in for the BaseRecyclerViewAdapterHelper 2.x library (not served by any registry):
 * only the members this app calls. Item animations (isFirstOnly) are accepted and not played.
 */
package com.chad.library.adapter.base;

import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.chad.library.adapter.base.loadmore.LoadMoreView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Adapter that inflates one layout per row and binds it through convert(). Rows are the data
 * list itself (the list given to the constructor is kept, not copied). Extra rows:
 * <ul>
 * <li>an empty view, shown alone while the data list is empty and an empty view is set;</li>
 * <li>a load-more footer (a TextView made in code), shown after the data once a
 * RequestLoadMoreListener is set and the data is not empty. Binding the footer while more may
 * come (state default) asks the listener for the next page; loadMoreComplete() re-arms it,
 * loadMoreEnd() shows the end text, loadMoreFail() shows a retry text (tap to retry).</li>
 * </ul>
 */
public abstract class BaseQuickAdapter<T, K extends BaseViewHolder> extends RecyclerView.Adapter<K> {

    private static final int LOADING_VIEW = 0x00000546;
    private static final int EMPTY_VIEW = 0x00000555;

    protected int mLayoutResId;
    protected List<T> mData;

    private OnItemClickListener mOnItemClickListener;
    private OnItemChildClickListener mOnItemChildClickListener;
    private RequestLoadMoreListener mRequestLoadMoreListener;
    private RecyclerView mRecyclerView;
    private int mLoadMoreStatus = LoadMoreView.STATUS_DEFAULT;
    private View mEmptyView;

    public BaseQuickAdapter(@LayoutRes int layoutResId, @Nullable List<T> data) {
        mData = data == null ? new ArrayList<T>() : data;
        mLayoutResId = layoutResId;
    }

    public BaseQuickAdapter(@Nullable List<T> data) {
        this(0, data);
    }

    public BaseQuickAdapter(@LayoutRes int layoutResId) {
        this(layoutResId, null);
    }

    /** Binds one data row. */
    protected abstract void convert(K helper, T item);

    // ---- data -------------------------------------------------------------------------------

    public List<T> getData() {
        return mData;
    }

    /** The item at a data position, or null when the position is outside the data. */
    @Nullable
    public T getItem(int position) {
        if (position >= 0 && position < mData.size()) {
            return mData.get(position);
        }
        return null;
    }

    /** Replaces the data list (kept, not copied) and re-arms load-more. */
    public void setNewData(@Nullable List<T> data) {
        mData = data == null ? new ArrayList<T>() : data;
        mLoadMoreStatus = LoadMoreView.STATUS_DEFAULT;
        notifyDataSetChanged();
    }

    /** Appends rows at the end of the data. */
    public void addData(Collection<? extends T> newData) {
        if (newData == null || newData.isEmpty()) {
            return;
        }
        int oldSize = mData.size();
        mData.addAll(newData);
        if (oldSize == 0) {
            notifyDataSetChanged();
        } else {
            notifyItemRangeInserted(oldSize, newData.size());
        }
    }

    // ---- empty view -------------------------------------------------------------------------

    /** Sets the view shown in place of the rows while the data list is empty. */
    public void setEmptyView(View emptyView) {
        mEmptyView = emptyView;
        notifyDataSetChanged();
    }

    /** Inflates layoutResId (with viewGroup as layout parent, not attached) as the empty view. */
    public void setEmptyView(@LayoutRes int layoutResId, ViewGroup viewGroup) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(layoutResId, viewGroup, false);
        setEmptyView(view);
    }

    private boolean isEmptyShown() {
        return mEmptyView != null && mData.isEmpty();
    }

    // ---- load more --------------------------------------------------------------------------

    public void setOnLoadMoreListener(RequestLoadMoreListener requestLoadMoreListener, RecyclerView recyclerView) {
        boolean hadFooter = getLoadMoreViewCount() == 1;
        mRequestLoadMoreListener = requestLoadMoreListener;
        mRecyclerView = recyclerView;
        mLoadMoreStatus = LoadMoreView.STATUS_DEFAULT;
        if (!hadFooter && getLoadMoreViewCount() == 1) {
            notifyItemInserted(getLoadMoreViewPosition());
        } else if (hadFooter) {
            notifyItemChanged(getLoadMoreViewPosition());
        }
    }

    /** The page asked for has arrived; more may come. */
    public void loadMoreComplete() {
        updateLoadMoreStatus(LoadMoreView.STATUS_DEFAULT);
    }

    /** All data has been loaded; the footer shows the end text and asks for nothing more. */
    public void loadMoreEnd() {
        updateLoadMoreStatus(LoadMoreView.STATUS_END);
    }

    /** The page asked for failed; the footer shows a retry text, a tap asks again. */
    public void loadMoreFail() {
        updateLoadMoreStatus(LoadMoreView.STATUS_FAIL);
    }

    private void updateLoadMoreStatus(int status) {
        mLoadMoreStatus = status;
        if (getLoadMoreViewCount() == 1) {
            notifyItemChanged(getLoadMoreViewPosition());
        }
    }

    /** 1 while the footer row is part of the list, else 0. */
    private int getLoadMoreViewCount() {
        if (mRequestLoadMoreListener == null || mData.isEmpty()) {
            return 0;
        }
        return 1;
    }

    private int getLoadMoreViewPosition() {
        return mData.size();
    }

    // ---- animation (accepted, not played) ---------------------------------------------------

    public void isFirstOnly(boolean firstOnly) {
    }

    // ---- listeners --------------------------------------------------------------------------

    public void setOnItemClickListener(@Nullable OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    public void setOnItemChildClickListener(@Nullable OnItemChildClickListener listener) {
        mOnItemChildClickListener = listener;
    }

    @Nullable
    public final OnItemChildClickListener getOnItemChildClickListener() {
        return mOnItemChildClickListener;
    }

    // ---- RecyclerView.Adapter ---------------------------------------------------------------

    @Override
    public int getItemCount() {
        if (isEmptyShown()) {
            return 1;
        }
        return mData.size() + getLoadMoreViewCount();
    }

    @Override
    public int getItemViewType(int position) {
        if (isEmptyShown()) {
            return EMPTY_VIEW;
        }
        if (position >= mData.size()) {
            return LOADING_VIEW;
        }
        return 0;
    }

    /** Every adapter of the app binds through BaseViewHolder itself, so K is BaseViewHolder. */
    @Override
    @SuppressWarnings("unchecked")
    public K onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == EMPTY_VIEW) {
            FrameLayout frame = new FrameLayout(parent.getContext());
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            if (mEmptyView != null && mEmptyView.getLayoutParams() != null
                    && mEmptyView.getLayoutParams().height != ViewGroup.LayoutParams.WRAP_CONTENT) {
                height = mEmptyView.getLayoutParams().height;
            }
            frame.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
            return (K) new BaseViewHolder(frame);
        }
        if (viewType == LOADING_VIEW) {
            TextView footer = new TextView(parent.getContext());
            int pad = (int) (16 * parent.getResources().getDisplayMetrics().density);
            footer.setPadding(pad, pad, pad, pad);
            footer.setGravity(Gravity.CENTER);
            footer.setLayoutParams(new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            footer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mLoadMoreStatus == LoadMoreView.STATUS_FAIL) {
                        updateLoadMoreStatus(LoadMoreView.STATUS_DEFAULT);
                    }
                }
            });
            return (K) new BaseViewHolder(footer);
        }
        if (mLayoutResId == 0) {
            throw new IllegalStateException("BaseQuickAdapter: no layout id given for the rows");
        }
        View view = LayoutInflater.from(parent.getContext()).inflate(mLayoutResId, parent, false);
        final K holder = (K) new BaseViewHolder(view);
        holder.setAdapter(this);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                if (mOnItemClickListener != null && position != RecyclerView.NO_POSITION) {
                    mOnItemClickListener.onItemClick(BaseQuickAdapter.this, v, position);
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(K holder, int position) {
        switch (holder.getItemViewType()) {
            case EMPTY_VIEW:
                bindEmptyView((ViewGroup) holder.itemView);
                break;
            case LOADING_VIEW:
                bindLoadMoreView((TextView) holder.itemView);
                break;
            default:
                convert(holder, getItem(position));
                break;
        }
    }

    private void bindEmptyView(ViewGroup frame) {
        if (mEmptyView == null || mEmptyView.getParent() == frame) {
            return;
        }
        frame.removeAllViews();
        if (mEmptyView.getParent() instanceof ViewGroup) {
            ((ViewGroup) mEmptyView.getParent()).removeView(mEmptyView);
        }
        frame.addView(mEmptyView);
    }

    private void bindLoadMoreView(TextView footer) {
        if (mLoadMoreStatus == LoadMoreView.STATUS_DEFAULT && mRequestLoadMoreListener != null) {
            // Reached the footer while more may come: ask for the next page, once.
            mLoadMoreStatus = LoadMoreView.STATUS_LOADING;
            final RequestLoadMoreListener listener = mRequestLoadMoreListener;
            View poster = mRecyclerView != null ? mRecyclerView : footer;
            poster.post(new Runnable() {
                @Override
                public void run() {
                    listener.onLoadMoreRequested();
                }
            });
        }
        switch (mLoadMoreStatus) {
            case LoadMoreView.STATUS_FAIL:
                footer.setText("加载失败，点击重试");
                break;
            case LoadMoreView.STATUS_END:
                footer.setText("没有更多数据了");
                break;
            default:
                footer.setText("正在加载...");
                break;
        }
    }

    // ---- listener types ---------------------------------------------------------------------

    public interface RequestLoadMoreListener {
        void onLoadMoreRequested();
    }

    public interface OnItemClickListener {
        void onItemClick(BaseQuickAdapter adapter, View view, int position);
    }

    public interface OnItemChildClickListener {
        void onItemChildClick(BaseQuickAdapter adapter, View view, int position);
    }
}
