/*
 * Shows a paged order list filtered either by a date range (type "1") or by a phone number, both
 * read from the intent. onCreate binds views, attaches swipe-to-refresh and requests the first
 * page; DataInterface.queryOrder reports back through onSuccess or onError. The first successful
 * reply builds the adapter and its load-more and item-click listeners, and later replies append to
 * or, after a refresh, replace mOrderList. The paging counters, allCount and isRefresh are shared
 * by the load-more runnable, onRefresh and onError, and they must move together.
 */
package com.obrevo.shop.activity;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.obrevo.shop.R;
import com.obrevo.shop.adapter.OrderAdapter;
import com.obrevo.shop.entity.OrderEntity;
import com.obrevo.shop.http.DataInterface;
import com.obrevo.shop.http.HttpCenter;
import com.obrevo.shop.util.JsonParserUtil;
import com.obrevo.shop.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class DataSelectActivity extends AppCompatActivity implements HttpCenter.XCallBack, SwipeRefreshLayout.OnRefreshListener {

    /**
     * The first argument sent to queryOrder is a start offset built from these two: mPageSize *
     * mPageNum, so 0, 10, 20 for pages 0, 1, 2.
     */
    private int mPageSize = 10;
    private int mPageNum = 0;
    private OrderAdapter orderAdapter;
    private List<OrderEntity.ListBean> mOrderList;
    private RecyclerView mRVOrderListView;
    private View mErrorView;
    private View mNoDataView;
    private String mCPhone;
    private String mCStarDate;
    private String mCEndDate;
    /**
     * Set by onRefresh. The next success clears the list before appending, and onError leaves the
     * paging counters alone while it is set.
     */
    private boolean isRefresh;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private TextView total;
    private Toolbar toolbar;
    private String type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_data_select);
        initData();
        initListener();
        getDataFromeNet();
    }

    private void initListener() {
        mSwipeRefreshLayout.setOnRefreshListener(this);
    }

    /**
     * The initial request passes mPageNum (0) as the offset; the filter that was not read from the
     * intent stays null and is passed as null.
     */
    private void getDataFromeNet() {
        DataInterface.queryOrder(this, mPageNum, mPageSize, mCStarDate, mCEndDate, mCPhone);
    }

    /**
     * The empty and error views are inflated against the RecyclerView's parent without attaching,
     * so they keep its layout params and can later be given to the adapter as its empty view.
     */
    private void initData() {
        mOrderList = new ArrayList<>();
        toolbar = findViewById(R.id.toolbar);
        toolbar.setSubtitleTextColor(Color.parseColor("#ffffff"));
        mRVOrderListView = findViewById(R.id.app_bar_navigation_recyclerview);
        mSwipeRefreshLayout = findViewById(R.id.app_bar_navigation_swipeLayout);
        total = findViewById(R.id.total);
        mSwipeRefreshLayout.setColorSchemeColors(Color.rgb(30, 170, 241));
        mNoDataView = getLayoutInflater().inflate(R.layout.empty_view, (ViewGroup) mRVOrderListView.getParent(), false);
        mErrorView = getLayoutInflater().inflate(R.layout.error_view, (ViewGroup) mRVOrderListView.getParent(), false);
        type = getIntent().getStringExtra("type");
        // The type extra is dereferenced directly, so the caller must always supply it.
        if (type.equals("1")) {
            mCStarDate = getIntent().getStringExtra("mCStarDate");
            mCEndDate = getIntent().getStringExtra("mCEndDate");
        } else {
            mCPhone = getIntent().getStringExtra("mCPhone");
        }


        // Tapping the error view reloads from the first page exactly like a swipe refresh.
        mErrorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onRefresh();
            }
        });

        if (type.equals("1")) {
            toolbar.setTitle("\" " + mCStarDate + "～" + mCEndDate + " \"");
        } else {
            toolbar.setTitle("\" " + mCPhone + " \"");
        }


        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DataSelectActivity.this.finish();
            }
        });
    }

    /**
     * Only the order-query request code is handled. A parse failure is reported and treated like a
     * missing list, which sends the user to ScanLandingActivity as an expired login.
     */
    @Override
    public void onSuccess(String result, int requestCode) {
        switch (requestCode) {
            case DataInterface.request_query_shop_rscoin_swipe_pay_info_mark:
                OrderEntity orderList;
                try {
                    orderList = JsonParserUtil.getSingleBean(result, OrderEntity.class);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Toast.makeText(this, "转换异常", Toast.LENGTH_LONG).show();
                    orderList = null;
                }
                try {
                    if (orderList != null && orderList.getList() != null) {
                        // allCount is the server's total record count; the load-more runnable
                        // compares it with the pages already shown to decide when to stop.
                        allCount = orderList.getCount();
                        total.setText("共收到 " + orderList.getTotalAmount());

                        // The adapter is created only on the first successful reply, so the
                        // listeners below are attached once.
                        if (orderAdapter == null) {
                            isRefresh = false;
                            mSwipeRefreshLayout.setRefreshing(false);
                            mOrderList.addAll(orderList.getList());
                            orderAdapter = new OrderAdapter(R.layout.order_item, mOrderList);
                            mRVOrderListView.setAdapter(orderAdapter);
                            LinearLayoutManager layoutManager = new LinearLayoutManager(this);
                            orderAdapter.isFirstOnly(true);
                            mRVOrderListView.setLayoutManager(layoutManager);

                            orderAdapter.setOnLoadMoreListener(new BaseQuickAdapter.RequestLoadMoreListener() {
                                @Override
                                public void onLoadMoreRequested() {

                                    // The 500 ms delay runs before the decision; the counters are
                                    // only changed inside the runnable.
                                    mRVOrderListView.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            LogUtil.e("上拉加载测试");
                                            // mLoadedPageCount counts pages already shown. With allCount 25 and a
                                            // page size of 10, pages 2 and 3 load, and the
                                            // next request ends loading because 3*10 >= 25.
                                            mLoadedPageCount++;
                                            if (mLoadedPageCount * mPageSize < allCount) {
                                                mPageNum++;
                                                // Page 1 asks for offset 10, page 2 for offset 20,
                                                // each with mPageSize rows.
                                                DataInterface.queryOrder(DataSelectActivity.this, mPageSize * mPageNum, mPageSize, mCStarDate, mCEndDate, mCPhone);
                                            } else {
                                                orderAdapter.loadMoreEnd();
                                            }
                                        }
                                    }, 500);
                                }
                            }, mRVOrderListView);
                            orderAdapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
                                @Override
                                public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                                    // Stored in a field because the dialog callback reads it
                                    // later, and the builder is reused across taps, so each tap
                                    // rebuilds its content and positive action.
                                    phone = orderAdapter.getItem(position).getPhone();
                                    if (phone != null && !phone.equals("")) {

                                        if (mCallPhoneDialogBuilder == null) {
                                            mCallPhoneDialogBuilder = new MaterialDialog.Builder(DataSelectActivity.this);
                                        }
                                        mCallPhoneDialogBuilder
                                                .content("确定要联系用户么？")
                                                .positiveText("确定")
                                                .negativeText("取消")
                                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                                    @Override
                                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                        callPhone(phone);
                                                    }
                                                })
                                                .contentColor(Color.parseColor("#000000"))
                                                .show();
                                    }
                                }
                            });

                        } else {
                            // A refresh replaces the list rather than adding the first page a
                            // second time after the old rows.
                            if (isRefresh) {
                                mOrderList.clear();
                                isRefresh = false;
                                mSwipeRefreshLayout.setRefreshing(false);
                            }
                            mOrderList.addAll(orderList.getList());
                            orderAdapter.notifyDataSetChanged();
                            // Clears the footer's loading state so the adapter can request the
                            // next page.
                            orderAdapter.loadMoreComplete();
                        }
                        // A zero total hides the amount line, shows the empty view and turns off
                        // load-more. This is checked after either branch, so it also covers a
                        // refresh that returns nothing.
                        if (allCount == 0 && orderAdapter != null) {
                            total.setVisibility(View.GONE);
                            orderAdapter.setEmptyView(mNoDataView);
                            orderAdapter.loadMoreEnd();
                        }
                    } else {

                        // Reached when the reply has no list (or failed to parse); the app treats
                        // this as a lapsed login.
                        Toast.makeText(DataSelectActivity.this, "登录过期，请重新登录", Toast.LENGTH_LONG).show();
                        startActivity(new Intent(DataSelectActivity.this, ScanLandingActivity.class));
                        DataSelectActivity.this.finish();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
        }
    }

    /**
     * ACTION_DIAL only opens the dialer with the number filled in and does not place the call.
     */
    private void callPhone(String phone) {
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Stops the refresh spinner in every case; the error view and the paging rollback apply only
     * once the adapter exists.
     */
    @Override
    public void onError(Throwable ex, int requestCode) {
        Toast.makeText(this, "dng", Toast.LENGTH_SHORT).show();
        mSwipeRefreshLayout.setRefreshing(false);
        if (orderAdapter != null) {
            orderAdapter.setEmptyView(mErrorView);
            // A failed page is asked for again when the footer is tapped.
            if (!isRefresh) {
                // Undoes the increments the load-more runnable made, so a retry asks for the same
                // offset. Example: mPageNum 2 fails, goes back to 1, and the retry raises it to 2
                // again and requests offset 20.
                mLoadedPageCount--;
                mPageNum--;
                orderAdapter.loadMoreFail();
            }
        }
    }

    @Override
    public void onCancelled(int requestCode) {

    }

    private MaterialDialog.Builder mCallPhoneDialogBuilder;
    /**
     * The server's total count from the latest successful reply.
     */
    private int allCount;
    /**
     * The number of pages shown so far, less one; only the load-more runnable raises it, onError
     * lowers it and onRefresh resets it.
     */
    private int mLoadedPageCount = 0;
    private String phone;

    /**
     * Resets all paging state and asks for offset 0; isRefresh tells onSuccess to replace the list
     * instead of appending.
     */
    @Override
    public void onRefresh() {
        isRefresh = true;
        mPageSize = 10;
        mPageNum = 0;
        mLoadedPageCount = 0;
        DataInterface.queryOrder(this, 0, mPageSize, mCStarDate, mCEndDate, mCPhone);
    }


}
