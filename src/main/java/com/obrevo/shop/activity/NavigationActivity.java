/*
 * Shows a merchant's payment order list with pull-to-refresh and paged loading, plus a drawer for
 * profile, QR code, logout and a support call. onCreate finds the views and starts push and the
 * two services LCLocalService and LCRemoteService. It also runs a version check, then issues the
 * first order query with the stored login token. Every HTTP reply returns through onSuccess or
 * onError, keyed by request code; parseSwipeOrderInfo builds the adapter on the first order reply
 * and later appends to or replaces the shared mOrderList, while mPageNum and allCount drive
 * load-more. A "result" extra, at creation or through onNewIntent, plays a sound, speaks the
 * amount, refreshes and opens AnimActivity, while date-range and phone searches are handed to
 * DataSelectActivity.
 */
package com.obrevo.shop.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.borax12.materialdaterangepicker.date.DatePickerDialog;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chuanglan.shanyan_sdk.OneKeyLoginManager;
import com.valravel.updatelibrary.VersionUpdate;
import com.valravel.updatelibrary.entity.ResultEntity;
import com.obrevo.shop.R;
import com.obrevo.shop.adapter.OrderAdapter;
import com.obrevo.shop.app.MyApplication;
import com.obrevo.shop.entity.LoginEntity;
import com.obrevo.shop.entity.MessageNotice;
import com.obrevo.shop.entity.OrderEntity;
import com.obrevo.shop.http.DataInterface;
import com.obrevo.shop.http.HttpCenter;
import com.obrevo.shop.service.LCLocalService;
import com.obrevo.shop.service.LCRemoteService;
import com.obrevo.shop.util.JsonParserUtil;
import com.obrevo.shop.util.LogUtil;
import com.obrevo.shop.util.SPUtil;
import com.obrevo.shop.util.VoiceUtil;
import com.obrevo.shop.util.SnackbarUtils;
import com.obrevo.shop.util.Utils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Acts as its own listener for drawer items, HTTP callbacks, pull-to-refresh and the range date
 * picker, so all of those paths read and write the same fields below.
 */
public class NavigationActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, HttpCenter.XCallBack
        , SwipeRefreshLayout.OnRefreshListener, DatePickerDialog.OnDateSetListener {


    /**
     * Amount from the latest intent's "result" extra; it is read later by the sound's completion
     * listener and by startAnimActivity, so a newer intent replaces it before those run.
     */
    private String mAmount;
    private OrderAdapter orderAdapter;
    /**
     * Single list owned by the activity and handed to OrderAdapter; it is cleared and appended in
     * place so the adapter keeps seeing the same instance.
     */
    private List<OrderEntity.ListBean> mOrderList;
    private Toolbar mToolbar;
    private NavigationView mNavigationView;
    private RecyclerView mRVOrderListView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private DrawerLayout mDLdrawerLayout;
    private View mNoDataView;
    private View mErrorView;
    /**
     * Set by onRefresh and queryAllOrder; the next order reply then clears mOrderList before
     * appending, and onError uses it to tell a refresh failure from a load-more failure.
     */
    private boolean isRefresh;
    private TextView mTVMerchantName;
    private TextView mTVMerchantAddress;
    /**
     * Number of load-more steps taken; each load-more request sends mPageNum * mPageSize as its
     * first argument, and a refresh resets it to 0.
     */
    private int mPageNum;
    private int mPageSize;
    private String phone;
    /**
     * Time of the toolbar tap that opened the current double-tap window.
     */
    private long mLastToolbarTapTime;
    private MaterialDialog.Builder mCallPhoneDialogBuilder;
    private String mCStartDate;
    private String mCEndDate;
    private String mCPhone;
    /**
     * Time of the back press that opened the current exit window; 0 means no window is open yet.
     */
    private long mExitTime = 0;
    /**
     * Total order count from the latest reply; it bounds load-more and, when 0, makes the empty
     * view show.
     */
    private int allCount;
    /**
     * Player for the arrival sound; a new one is created per incoming amount and released by its
     * own completion listener.
     */
    private MediaPlayer music;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_navigation);
        // Paging starts at offset 0 with 10 rows per page; these are set before init so the first
        // query in initLogin uses them.
        mLastToolbarTapTime = 0;
        mPageNum = 0;
        mPageSize = 10;
        init();
    }

    private void init() {
        // initComponent has to run first because initListener, initLogin and initContent all use
        // the views it looks up.
        initComponent();
        initListener();
        initJPush();
        initProtectService();
        getVersion();
        initLogin();
        initContent();
        initPermission();
        initEventBus();
    }

    /**
     * 初始化EventBus
     */
    private void initEventBus() {
        // Registered here and unregistered in onDestroy, so onReceiveMessage gets notices only
        // while this activity exists.
        EventBus.getDefault().register(this);
        OneKeyLoginManager.getInstance().finishAuthActivity();
        // Posts a type 13 notice after registering; this activity's own handler acts only on type
        // 3.
        EventBus.getDefault().post(new MessageNotice(13));
    }


    /**
     * 检查版本信息
     */
    private void getVersion() {
        DataInterface.newCheckVersion(this);
    }

    /**
     * 初始化组件
     */
    private void initComponent() {
        mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        mSwipeRefreshLayout = findViewById(R.id.app_bar_navigation_swipeLayout);
        mSwipeRefreshLayout.setColorSchemeColors(Color.rgb(30, 170, 241));

        mDLdrawerLayout = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, mDLdrawerLayout, mToolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        mDLdrawerLayout.setDrawerListener(toggle);
        // syncState makes the toolbar's drawer icon match the drawer's current open or closed
        // state.
        toggle.syncState();
        mToolbar.setTitle("商户交易流水");

        mNavigationView = findViewById(R.id.activity_navigation_nav);
        mRVOrderListView = findViewById(R.id.app_bar_navigation_recyclerview);

        // The header is the first header view of the navigation view and holds the merchant name
        // and address fields that initLogin fills.
        LinearLayout headerView = (LinearLayout) mNavigationView.getHeaderView(0);
        mTVMerchantName = headerView.findViewById(R.id.nav_header_navigation_tv_merchant_name);
        mTVMerchantAddress = headerView.findViewById(R.id.nav_header_navigation_tv_merchant_address);

        mOrderList = new ArrayList<>();

        // Both views are inflated against the list's parent without attaching, so they get its
        // layout params and can later be set as the adapter's empty view.
        mNoDataView = getLayoutInflater().inflate(R.layout.empty_view,
                (ViewGroup) mRVOrderListView.getParent(), false);
        mErrorView = getLayoutInflater().inflate(R.layout.error_view,
                (ViewGroup) mRVOrderListView.getParent(), false);
        // Tapping the error view retries with a full refresh from the first page.
        mErrorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRefresh();
            }
        });
        mToolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap more than 2000 ms after the recorded one only records its time; a tap
                // within the window scrolls to the top without moving the window. Taps at t and
                // t+1500 ms scroll, while a tap at t+2600 ms opens a new window.
                if (System.currentTimeMillis() - mLastToolbarTapTime > 2000) {
                    mLastToolbarTapTime = System.currentTimeMillis();
                } else {
                    mRVOrderListView.smoothScrollToPosition(0);
                }
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // initContent reads getIntent(), so the stored intent must be replaced; without this the
        // new "result" extra would be missed and the old one replayed.
        setIntent(intent);
        initContent();
    }

    /**
     * 初始化监听
     */
    private void initListener() {
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mNavigationView.setNavigationItemSelectedListener(this);
    }

    private void initProtectService() {
        // Any Throwable from starting either service is only logged so startup continues; if the
        // first start throws, the second is not attempted.
        try {
            startService(new Intent(this, LCLocalService.class));
            startService(new Intent(this, LCRemoteService.class));
        } catch (Throwable e) {
            LogUtil.e("开启双进程保护失败");
        }
    }

    private void initJPush() {
        JPushInterface.init(this);
        JPushInterface.setDebugMode(true);
    }

    private void initLogin() {

        LoginEntity loginEntity = null;
        try {
            // Reads the saved login and copies its token to MyApplication.token before requesting
            // the first 10 unfiltered orders; the reply arrives in onSuccess.
            loginEntity = SPUtil.getLoginInfo(this);
            MyApplication.token = loginEntity.getData().getToken();
            DataInterface.queryOrder(this, mPageNum, mPageSize, "", "", "");
            // Without a stored login these throw too, and the header stays empty.
            mTVMerchantName.setText(loginEntity.getData().getMerchName());
            mTVMerchantAddress.setText(loginEntity.getData().getAddress());
        } catch (Exception e) {
            // A failure here is only printed; no login screen is opened from this method.
            e.printStackTrace();

        }


    }

    private void initContent() {
        Intent intent = getIntent();
        mAmount = intent.getStringExtra("result");
        // A null extra means no payment notice arrived, so nothing plays and the list is left as
        // it is.
        if (mAmount != null) {
            PlayMusic(R.raw.warning);
            // PlayMusic has just assigned music, so this listener is attached to the sound started
            // for this amount.
            music.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // The player is released first, then the amount is spoken, the list refreshed
                    // and the animation screen opened, all only after the sound has finished.
                    mp.release();
                    VoiceUtil.speakContent(NavigationActivity.this, "到账" + mAmount + "金叶币");
                    onRefresh();
                    startAnimActivity();

                }
            });
        }
    }


    private void PlayMusic(int resourcesId) {
        // A new player is created on each call; an earlier one is released only by its own
        // completion listener.
        music = MediaPlayer.create(this, resourcesId);
        music.start();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.navigation, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_calendar) {
            showCalendarDialog();
            return true;
        } else if (id == R.id.action_phone) {
            showInputDialog();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * 重新加载订单信息
     */
    private void queryAllOrder() {
        // Same reset as onRefresh: filters are cleared, paging goes back to offset 0 with 10 rows,
        // and isRefresh makes the reply replace the list.
        mCStartDate = "";
        mCEndDate = "";
        mCPhone = "";
        mPageSize = 10;
        mPageNum = 0;
        isRefresh = true;
        mToolbar.setTitle("商户交易流水");
        DataInterface.queryOrder(this, mPageNum, mPageSize, mCStartDate, mCEndDate, "");
    }

    /**
     * 显示日历dialog队话框
     */
    private void showCalendarDialog() {
        // The picker opens on today's date for both ends of the range; the chosen range comes back
        // through onDateSet.
        Calendar now = Calendar.getInstance();
        DatePickerDialog dateDlg = DatePickerDialog.newInstance(
                this,
                now.get(Calendar.YEAR),
                now.get(Calendar.MONTH),
                now.get(Calendar.DAY_OF_MONTH));
        dateDlg.setStartTitle("开始");
        dateDlg.setEndTitle("结束");
        dateDlg.getHighlightedDays();
        dateDlg.setAccentColor(Color.parseColor("#2196F3"));
        dateDlg.setAutoHighlight(true);
        dateDlg.show(getFragmentManager(), "Datepickerdialog");
    }

    /**
     * 显示除电话搜索交易订单的对话框
     */
    private void showInputDialog() {

        new MaterialDialog.Builder(this)
                .content("请输入您要搜索的手机号码")
                .contentColor(Color.parseColor("#000000"))
                .inputType(InputType.TYPE_CLASS_PHONE)
                .negativeText("取消")
                .negativeColorRes(R.color.colorPrimary)
                .input("输入手机号码", "", new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(MaterialDialog dialog, CharSequence input) {
                        // The raw input, spaces included, is kept as mCPhone and sent on
                        // unchanged.
                        mCPhone = input.toString();
                        // isNumeric ignores spaces but the length test counts them: "12 34" passes
                        // isNumeric, has length 5 and is rejected, and an empty input passes
                        // isNumeric but fails the length test.
                        if (isNumeric(mCPhone)) {
                            if (mCPhone.length() == 11) {
                                // A valid number opens DataSelectActivity with type "2"; the list
                                // on this screen keeps its rows and paging.
                                Intent intent = new Intent(NavigationActivity.this, DataSelectActivity.class);
                                intent.putExtra("type", "2");
                                intent.putExtra("isRefresh", false);
                                intent.putExtra("mCPhone", mCPhone);
                                startActivity(intent);
                            } else {
                                Toast.makeText(NavigationActivity.this, "手机号码不正确", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(NavigationActivity.this, "手机号码不正确", Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .show();


    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        if (id == R.id.nav_camera) {
            Intent intent = new Intent(this, MyInfoActivity.class);
            startActivity(intent);
        } else if (id == R.id.nav_gallery) {
            // The QR detail screen gets whatever code id SPUtil returns for the key "codeId".
            String codeId = SPUtil.getCodeId(this, "codeId");
            Intent intent = new Intent(this, QrcodeDetailActivity.class);
            intent.putExtra("codeId", codeId);
            startActivity(intent);
        } else if (id == R.id.nav_share) {
            //退出登录操作
            SPUtil.clearLoginInfo(this);
            SPUtil.clearCode(this, "codeId");
            Intent intent = new Intent(this, ScanLandingActivity.class);
            EventBus.getDefault().post(new MessageNotice(2));
            OneKeyLoginManager.getInstance().finishAuthActivity();
            startActivity(intent);
            finish();
        } else if (id == R.id.nav_send) {
            dialogPhone();
        }

        // Runs after every item, logout included, so the drawer is closed in each case.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    //联系客服对话框
    private void dialogPhone() {
        TextView title = new TextView(this);
        title.setText("客服电话");
        title.setPadding(10, 10, 10, 10);
        title.setGravity(Gravity.CENTER);
        title.setTextSize(23);
        TextView messageView = new TextView(this);
        messageView.setText("400-0000000");
        messageView.setPadding(10, 10, 10, 10);
        messageView.setGravity(Gravity.CENTER);
        messageView.setTextSize(18);
        // Confirm opens the dialer with the number filled in; ACTION_DIAL only prefills it and
        // does not place the call.
        new AlertDialog.Builder(this).setCustomTitle(title)
                .setView(messageView)
                .setCancelable(true)
                .setPositiveButton("确认", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + "400-0000000"));
                        // FLAG_ACTIVITY_NEW_TASK starts the dialer in its own task.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }


    @Override
    public void onSuccess(String result, int requestCode) {
        // Replies are routed by the request code the call was made with; any other code is
        // ignored.
        switch (requestCode) {
            case DataInterface.request_new_check_version_mark:
                parseVersionInfo(result);
                break;
            case DataInterface.request_query_shop_rscoin_swipe_pay_info_mark:
                parseSwipeOrderInfo(result);
                break;
            default:
                break;
        }
    }

    /**
     * 解析json信息并刷新界面
     *
     * @param result json信息
     */
    private void parseSwipeOrderInfo(String result) {
        OrderEntity orderEntity = null;
        try {
            // A parse failure leaves orderEntity null, so after the toast the expired-login branch
            // below runs.
            orderEntity = JsonParserUtil.getSingleBean(result, OrderEntity.class);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "转换异常", Toast.LENGTH_LONG).show();
        }
        try {
            if (orderEntity != null && orderEntity.getList() != null) {
                allCount =  orderEntity.getCount();
                // First usable reply: the adapter, layout manager and both listeners are created
                // once, and later replies take the else branch.
                if (orderAdapter == null) {
                    isRefresh = false;
                    mSwipeRefreshLayout.setRefreshing(false);
                    // Rows are added to mOrderList before the adapter wraps it, so the first page
                    // shows as soon as the adapter is set.
                    mOrderList.addAll(orderEntity.getList());
                    orderAdapter = new OrderAdapter(R.layout.order_item, mOrderList);
                    mRVOrderListView.setAdapter(orderAdapter);
                    LinearLayoutManager manager = new LinearLayoutManager(this);
                    orderAdapter.isFirstOnly(true);
                    mRVOrderListView.setLayoutManager(manager);
                    // Passing the RecyclerView binds the load-more footer to it; each request is
                    // posted on the view's queue 500 ms after the footer is reached.
                    orderAdapter.setOnLoadMoreListener(new BaseQuickAdapter.RequestLoadMoreListener() {
                        @Override
                        public void onLoadMoreRequested() {
                            mRVOrderListView.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    LogUtil.e("上拉加载测试");

                                    // The check runs before the step, with allCount 25 and 10 per
                                    // page. Steps at 0, 10 and 20 all pass and request 10, 20 and
                                    // 30 in turn. At 30 the check fails and loadMoreEnd shows the
                                    // end footer.
                                    if (mPageNum * mPageSize <= allCount) {
                                        mPageNum = mPageNum + 1;
                                        // The first argument is the product, not the page count:
                                        // with 10 per page the load-more requests send 10, 20, 30,
                                        // while initLogin and onRefresh send 0.
                                        DataInterface.queryOrder(NavigationActivity.this, mPageNum * mPageSize,
                                                mPageSize, "", "", "");
                                    } else {
                                        //数据全部加载完毕
                                        orderAdapter.loadMoreEnd();
                                    }
                                }
                            }, 500);

                        }
                    }, mRVOrderListView);
                    //根据不同的id进行不同的处理操作，此处使用子控件的id
                    orderAdapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
                        @Override
                        public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                            // The phone is read from the tapped row and kept in a field so the
                            // confirm callback dials that same number; an empty or null phone
                            // shows no dialog.
                            phone = orderAdapter.getItem(position).getPhone();
                            if (phone != null && !phone.equals("")) {
                                // The builder is created once and reused; each tap sets its
                                // content, buttons and callback again before showing.
                                if (mCallPhoneDialogBuilder == null) {
                                    mCallPhoneDialogBuilder = new MaterialDialog.Builder(NavigationActivity.this);
                                }
                                mCallPhoneDialogBuilder.content("确定要联系用户么？")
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
                    // After a refresh the old rows are dropped before the new page is appended;
                    // for load-more pages the rows accumulate.
                    if (isRefresh) {
                        mOrderList.clear();
                        isRefresh = false;
                        mSwipeRefreshLayout.setRefreshing(false);
                    }
                    mOrderList.addAll(orderEntity.getList());
                    orderAdapter.notifyDataSetChanged();
                    // loadMoreComplete resets the footer so the next scroll to the end can request
                    // again.
                    orderAdapter.loadMoreComplete();
                }

                // An empty total shows mNoDataView in place of rows and ends load-more so no
                // further page is requested.
                if (allCount == 0) {


                        if(orderAdapter!=null){
                            orderAdapter.setEmptyView(mNoDataView);
                            orderAdapter.loadMoreEnd();
                        }

                }
            } else {
                // A null body or list is treated as an expired session: the user is sent to
                // ScanLandingActivity and this screen finishes.
                Toast.makeText(this, "登录过期，请重新登录", Toast.LENGTH_LONG).show();
                startActivity(new Intent(NavigationActivity.this, ScanLandingActivity.class));
                finish();
            }
        } catch (Exception e) {
            // Exceptions while updating the list are printed and the list keeps its current state.
            e.printStackTrace();
        }
    }

    /**
     * 解析版本信息并提示升级
     *
     * @param result json 字符串
     */
    private void parseVersionInfo(String result) {
        try {
            ResultEntity resultEntity = JsonParserUtil.getSingleBean(result, ResultEntity.class);
            // An update prompt is shown only when the reply carries a download URL; a missing data
            // object throws and is printed.
            if (resultEntity.getData().getDownloadUrl() != null) {
                new VersionUpdate(this).update(resultEntity);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 打电话
     *
     * @param phone 手机号码
     */
    private void callPhone(String phone) {
        // Opens the dialer prefilled with the given number, as the support dialog does.
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    @Override
    public void onCancelled(int requestCode) {

    }

    @Override
    public void onError(Throwable ex, int requestCode) {

        // The error view replaces the list only once an adapter exists; before the first reply
        // only the spinner is stopped.
        if (orderAdapter != null) {
            orderAdapter.setEmptyView(mErrorView);
            // A failed page is asked for again when the footer is tapped.
            if (requestCode == DataInterface.request_query_shop_rscoin_swipe_pay_info_mark && !isRefresh) {
                // Undoing the load-more step lets the retry send the same offset; it is skipped on
                // refresh because mPageNum is already 0 then.
                mPageNum--;
                orderAdapter.loadMoreFail();
            }
        }
        // Stops the refresh spinner whichever request failed.
        mSwipeRefreshLayout.setRefreshing(false);
    }

    /**
     * 6.0以上动态权限适配
     */
    private void initPermission() {
        // Only permissions not yet granted are requested, together in one call with request code
        // 123; when all are granted no request is made.
        String permissions[] = {android.Manifest.permission.INTERNET,
                android.Manifest.permission.ACCESS_NETWORK_STATE,
                android.Manifest.permission.MODIFY_AUDIO_SETTINGS,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                android.Manifest.permission.CALL_PHONE,
                android.Manifest.permission.ACCESS_WIFI_STATE,
                android.Manifest.permission.CHANGE_WIFI_STATE,
        };

        ArrayList<String> toApplyList = new ArrayList<String>();

        for (String perm : permissions) {
            if (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(this, perm)) {
                toApplyList.add(perm);
                //进入到这里代表没有权限.
            }
        }
        String tmpList[] = new String[toApplyList.size()];
        if (!toApplyList.isEmpty()) {
            ActivityCompat.requestPermissions(this, toApplyList.toArray(tmpList), 123);
        }
    }


    @Override
    public void onBackPressed() {
        // An open drawer closes first; otherwise two presses within 2000 ms are needed to finish,
        // and the first only shows a Snackbar and records its time.
        if (mDLdrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mDLdrawerLayout.closeDrawers();
        } else {
            if ((System.currentTimeMillis() - mExitTime) > 2000) {
                mExitTime = System.currentTimeMillis();
                SnackbarUtils.show(this, "再按一下一次退出盛行扫码支付提示");
            } else {
                finish();
            }
        }


    }

    /**
     * Clears the date and phone filters and requests the first 10 rows at offset 0; because
     * isRefresh is set, the reply replaces mOrderList instead of appending.
     */
    @Override
    public void onRefresh() {
        //下拉刷新
        mCStartDate = "";
        mCEndDate = "";
        mCPhone = "";
        isRefresh = true;
        mPageSize = 10;
        mPageNum = 0;
        DataInterface.queryOrder(this, 0, mPageSize, "", "", "");
        mToolbar.setTitle("商户交易流水");
        mToolbar.setSubtitleTextColor(Color.parseColor("#ffffff"));
    }

    @Override
    public void onDateSet(DatePickerDialog view, int yearStart, int monthStart, int dayStart, int yearEnd, int monthEnd, int dayEnd) {

        LogUtil.e("开始时间：" + yearStart + "-" + monthStart + "-" + dayStart + "    结束时间：" + yearEnd + "-" + monthEnd + "-" + dayEnd);
        // Picker months are zero-based, so 1 is added; months and days are not zero-padded, which
        // SimpleDateFormat still parses in compare_date.
        mCStartDate = yearStart + "-" + (monthStart + 1) + "-" + dayStart;
        mCEndDate = yearEnd + "-" + (monthEnd + 1) + "-" + dayEnd;

        // compare_date gives 1, -1, 2 or 0. On 1 the ends are swapped so the start is earlier; 2,
        // the same day, leaves both equal. On -1 the same strings are rebuilt, and 0 from a parse
        // failure matches no case, so both stay as built.
        int flag = compare_date(mCStartDate, mCEndDate);
        if (flag != -1) {
            switch (flag) {
                case 1:
                    //开始时间晚于结束时间，置换
                    String temp = mCStartDate;
                    mCStartDate = mCEndDate;
                    mCEndDate = temp;
                    break;
                case 2:
                    mCStartDate = mCEndDate;
                    break;
            }
        } else {
            mCStartDate = yearStart + "-" + (monthStart + 1) + "-" + dayStart;
            mCEndDate = yearEnd + "-" + (monthEnd + 1) + "-" + dayEnd;
        }
        // The filter is not queried here; the dates go to DataSelectActivity, and this list keeps
        // its current contents and paging.
        toSelectData(mCStartDate, mCEndDate, isRefresh);

    }

    private void toSelectData(String cStartDate, String cEndDate, boolean isRefresh) {
        // Starts DataSelectActivity with type "1" and the range under "mCStarDate" and
        // "mCEndDate"; the values come from the fields, which onDateSet has just set to the same
        // strings as the arguments.
        Intent intent = new Intent(this, DataSelectActivity.class);
        intent.putExtra("type", "1");
        intent.putExtra("isRefresh", false);
        intent.putExtra("mCStarDate", mCStartDate);
        intent.putExtra("mCEndDate", mCEndDate);
        startActivity(intent);
    }

    private void startAnimActivity() {
        // Passes the amount from the latest "result" extra; scale_in is used for both the entering
        // and the leaving animation.
        Intent intent = new Intent(NavigationActivity.this, AnimActivity.class);
        intent.putExtra("amount", mAmount);
        startActivity(intent);
        overridePendingTransition(R.anim.scale_in, R.anim.scale_in);
    }

    /**
     * Strips spaces, then requires every remaining character to be a digit 0-9; an empty or
     * all-space string therefore returns true, and null returns false.
     */
    public static boolean isNumeric(String str) {
        if (str != null) {
            str = str.replace(" ", "");
            Pattern pattern = Pattern.compile("[0-9]*");
            java.util.regex.Matcher isNum = pattern.matcher(str);
            return isNum.matches();
        } else {
            return false;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }

    /**
     * 比较两个日期的先后
     *
     * @param startDate 开始的
     * @param endDate 结束的
     * @return 0 解析失败  1  1>2  -1  1<2  2  相等
     */
    public int compare_date(String startDate, String endDate) {
        // A new formatter is made on each call; both strings must parse or 0 is returned. A start
        // later than the end gives 1, and the same day gives 2.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        try {
            Date dt1 = df.parse(startDate);
            Date dt2 = df.parse(endDate);
            if (dt1.getTime() > dt2.getTime()) {
                return 1;
            } else if (dt1.getTime() < dt2.getTime()) {
                return -1;
            } else {
                return 2;
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return 0;
    }

    /**
     * 根据EvenyBus的消息类型更改UI
     *
     * @param messageNotice 接收的消息实体类
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReceiveMessage(MessageNotice messageNotice) {
        // ThreadMode.MAIN delivers on the main thread, so onRefresh may touch views here; notice
        // types other than 3 are ignored.
        switch (messageNotice.getType()) {
            case 3:
                // A type 3 notice reloads the unfiltered list from its first page.
                onRefresh();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Passes false while this activity is resumed and true from onPause, recording whether the
        // app is in front.
        Utils.setBackground(false);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Utils.setBackground(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the register in initEventBus so the bus drops its reference to the destroyed
        // activity.
        EventBus.getDefault().unregister(this);
    }

}
