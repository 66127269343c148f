/*
 * Shows the signed-in user's phone number on the profile screen and handles taps on the log-out
 * button and the team row. doInit runs three setup steps in order: it moves the top bar below any
 * display cutout, wires the click listeners and reloads the saved login data. doBusiness then
 * copies MyApplication.phone into the phone label. Logging out clears three groups of stored
 * preferences, hands over to the one-key login flow and shows a progress dialog the user cannot
 * dismiss. As an HttpCenter.XCallBack it acts only on replies tagged request_get_supplier_mark,
 * opening the team screen when the reply lists at least one supplier.
 */
package com.obrevo.shop.fragment;

import android.content.Intent;
import android.graphics.Rect;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.smarx.notchlib.INotchScreen;
import com.smarx.notchlib.NotchScreenManager;
import com.obrevo.shop.R;
import com.obrevo.shop.activity.MyTeamActivity;
import com.obrevo.shop.app.MyApplication;
import com.obrevo.shop.entity.SwitchSupplierInfoEntity;
import com.obrevo.shop.http.DataInterface;
import com.obrevo.shop.http.HttpCenter;
import com.obrevo.shop.util.DensityUtil;
import com.obrevo.shop.util.JsonParserUtil;
import com.obrevo.shop.util.LogOutUtil;
import com.obrevo.shop.util.LoginUtils;
import com.obrevo.shop.util.SPUtil;
import com.obrevo.shop.util.ToastUtil;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

/**
 * @function 我的Fragment
 */

@ContentView(R.layout.fragment_my)
public class MyFragment extends BaseFragment implements View.OnClickListener, HttpCenter.XCallBack {

    @ViewInject(R.id.frag_mine_rl_our_team)
    private RelativeLayout mRLOurTeam;

    @ViewInject(R.id.frag_mine_btn_logout)
    private Button mBtnLogOut;

    @ViewInject(R.id.frag_mine_tv_phone)
    private TextView mTVPhone;


    @ViewInject(R.id.frag_mine_iv_header)
    private ImageView mIVHeader;

    /**
     * Top container whose top margin initNotch rewrites, so the header does not sit under the
     * status bar or a cutout.
     */
    @ViewInject(R.id.frag_my_ll_top)
    private LinearLayout mLLTop;

    @Override
    protected void doInit() {
        initNotch();
        initListener();
        initLoginInfo();
    }

    /**
     * The result arrives through a callback, so the margin is applied only when NotchScreenManager
     * reports back. The cast to LinearLayout.LayoutParams holds only while mLLTop's parent is a
     * LinearLayout; any other parent would throw a ClassCastException here.
     */
    private void initNotch() {

        NotchScreenManager.getInstance().getNotchInfo(getActivity(), new INotchScreen.NotchScreenCallback() {

            @Override
            public void onResult(INotchScreen.NotchScreenInfo notchScreenInfo) {
                if (notchScreenInfo.hasNotch) {
                    // Each pass overwrites the same topMargin, so when several cutout rects are
                    // reported the last rect's bottom edge wins. For example, one rect with bottom
                    // 80 px gives an 80 px margin.
                    for (Rect rect : notchScreenInfo.notchRects) {
                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mLLTop.getLayoutParams();
                        params.topMargin = rect.bottom;
                        mLLTop.setLayoutParams(params);
                    }
                } else {
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mLLTop.getLayoutParams();
                    // With no cutout, a fixed 24 dp offset is turned into pixels for this device
                    // by DensityUtil before it becomes the margin.
                    params.topMargin = DensityUtil.dp2px(getActivity(), 24f);
                    mLLTop.setLayoutParams(params);
                }
            }
        });
    }

    /**
     * The return value of SPUtil.getNewLoginInfo is not kept here; only the call's own side
     * effects matter.
     */
    private void initLoginInfo() {
        SPUtil.getNewLoginInfo(getActivity());
    }

    @Override
    protected void doBusiness() {
        // The label takes the static MyApplication.phone as it stands when doBusiness runs; later
        // changes to that field do not update the label by themselves.
        mTVPhone.setText(MyApplication.phone);
    }

    private void initListener() {
        mBtnLogOut.setOnClickListener(this);
        mRLOurTeam.setOnClickListener(this);
        mIVHeader.setOnClickListener(this);
    }


    @Override
    public void onClick(View view) {
        // Dispatch is by view id; an id with no case falls through with no action.
        switch (view.getId()) {
            case R.id.frag_mine_btn_logout:
                logOut();
                break;
            case R.id.frag_mine_rl_our_team:
                goToOurTeam();
                break;
        }
    }

    private void goToOurTeam() {
        startActivity(new Intent(getActivity(), MyTeamActivity.class));
    }


    /**
     * 退出登陆
     */
    private void logOut() {
        // All three stores are cleared before the login hand-off below, so the next screen starts
        // without the old login data or function type.
        SPUtil.clearLoginInfo(getActivity());
        SPUtil.clearNewLoginInfo(getActivity());
        SPUtil.clearFunctionType(getActivity());

        LoginUtils.getInstance(getActivity()).jumpOneKeyLogin(getActivity());
        // The dialog is shown after LoginUtils has been asked to open one-key login; it stays up
        // because it has no dismiss path of its own.
        showLogOut();
    }

    private void showLogOut() {
        try {
            MaterialProgressBar progressBar = new MaterialProgressBar(getActivity());
            // Turning off both cancelable and canceledOnTouchOutside means neither the back key
            // nor a tap outside closes the dialog. An exception while building or showing it is
            // printed and swallowed, so the log-out steps already done still stand.
            new MaterialDialog.Builder(getActivity())
                    .title("正在退出请稍后...")
                    .titleColorRes(R.color.color_333333)
                    .titleGravity(GravityEnum.CENTER)
                    .backgroundColorRes(R.color.white)
                    .customView(progressBar, false)
                    .canceledOnTouchOutside(false)
                    .cancelable(false)
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSuccess(String result, int requestCode) {
        // Only request_get_supplier_mark is handled; a reply with any other request code is
        // ignored.
        switch (requestCode) {
            case DataInterface.request_get_supplier_mark:
                parseSupplierInfo(result);
                break;
        }
    }

    /**
     * 解析供应商信息（切换供应商页面）
     *
     * @param result
     */
    private void parseSupplierInfo(String result) {
        try {
            SwitchSupplierInfoEntity entity = JsonParserUtil.getSingleBean(result, SwitchSupplierInfoEntity.class);
            // For this reply, success is code 0 (CODE_SUCCESS_0), not 10000 or 200. Even on
            // success, the team screen opens only when data is present and its supplier list has
            // at least one entry.
            if (entity.getCode() == DataInterface.CODE_SUCCESS_0) {
                if (entity.getData() != null && entity.getData().getSuppliers().size() > 0) {
                    startActivity(new Intent(getActivity(), MyTeamActivity.class));
                }
            } else if (entity.getCode() == DataInterface.CODE_LOGIN_OVER_TIME) {
                // Code 50001 means the login has expired, and the session is ended through
                // LogOutUtil instead of showing a message.
                LogOutUtil.logOut(getActivity());
            } else if (entity.getCode() == DataInterface.CODE_SUPPLIER_INFO_NOT_EXIST) {
                // The two supplier-specific codes and every other code all do the same thing: they
                // toast the server's msg. A parsing or null-access exception is printed and
                // otherwise ignored.
                ToastUtil.show(getActivity(), entity.getMsg());
            } else if (entity.getCode() == DataInterface.CODE_NOT_SUPPLIER_MEMBER) {
                ToastUtil.show(getActivity(), entity.getMsg());
            } else {
                ToastUtil.show(getActivity(), entity.getMsg());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }




    /**
     * Cancelled and failed requests are dropped, so a network error leaves the screen as it is and
     * shows no message.
     */
    @Override
    public void onCancelled(int requestCode) {

    }

    @Override
    public void onError(Throwable ex, int requestCode) {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }


}
