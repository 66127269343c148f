/*
 * Shows the logged-in user's phone number and offers two actions: going back, and logging out. The
 * screen listens on the default EventBus from doInit until onDestroy, and closes itself when a
 * MessageNotice of type 2 arrives on the main thread. Logging out clears three stored SPUtil
 * entries and hands off to LoginUtils.jumpOneKeyLogin. It then shows a progress dialog that the
 * user cannot dismiss.
 */
package com.obrevo.shop.activity;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.obrevo.shop.R;
import com.obrevo.shop.app.MyApplication;
import com.obrevo.shop.entity.MessageNotice;
import com.obrevo.shop.util.LoginUtils;
import com.obrevo.shop.util.SPUtil;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_mine)
public class MineActivity extends BaseActivity implements View.OnClickListener {

    @ViewInject(R.id.act_mine_back)
    private ImageView mIVBack;

    @ViewInject(R.id.act_mine_btn_logout)
    private Button mBtnLogOut;

    @ViewInject(R.id.act_mine_tv_phone)
    private TextView mTVPhone;


    @Override
    protected void doInit() {

        initListener();

        initEventBus();

        initLoginInfo();
    }

    /**
     * Reads the stored login info through SPUtil, but the returned value is not kept; the phone
     * text comes from MyApplication instead.
     */
    private void initLoginInfo() {
        SPUtil.getNewLoginInfo(this);
    }

    @Override
    protected void doBusiness() {

        // The phone is taken from the static MyApplication.phone field, not from SPUtil, so it
        // shows whatever value that field holds when this runs.
        mTVPhone.setText(MyApplication.phone);
    }

    private void initEventBus() {
        // Registration is needed for receiveMessageNotice to be called, and it is undone in
        // onDestroy so the bus does not keep a destroyed activity.
        EventBus.getDefault().register(this);
    }

    private void initListener() {
        mIVBack.setOnClickListener(this);
        mBtnLogOut.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.act_mine_back:
                finish();
                break;

            case R.id.act_mine_btn_logout:
                logOut();
                break;
        }
    }

    private void logOut() {

        // The three stored entries are cleared before the login hand-off, so the next screen finds
        // no saved login data.
        SPUtil.clearLoginInfo(this);

        SPUtil.clearNewLoginInfo(this);

        SPUtil.clearFunctionType(this);

        LoginUtils.getInstance(MineActivity.this).jumpOneKeyLogin(this);

        showLogOut();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes the registration made in initEventBus, after the base class has run its own
        // teardown.
        EventBus.getDefault().unregister(this);
    }

    /**
     * MAIN delivery runs finish() on the UI thread even when the notice is posted from a
     * background thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void receiveMessageNotice(MessageNotice messageNotice) {

        // Only type 2 is acted on; any other notice type is ignored.
        switch (messageNotice.getType()) {

            // logout notice
            case 2:
                finish();
                break;

        }
    }

    private void showLogOut() {

        // Any exception while building or showing the dialog is printed and swallowed, so logOut
        // still completes.
        try {
            MaterialProgressBar mpb = new MaterialProgressBar(this);
            new MaterialDialog.Builder(this).title("正在退出请稍后...")
                    .titleColorRes(R.color.color_333333)
                    .titleGravity(GravityEnum.CENTER)
                    .backgroundColorRes(R.color.white)
                    .customView(mpb, false)
                    .canceledOnTouchOutside(false)
                    .cancelable(false)
                    .show();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
