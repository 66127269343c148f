/*
 * Decides where the app goes after launch. On the first run it shows a consent dialog that cannot
 * be dismissed, and its agree button routes at once. On later runs routing is posted on a Handler
 * after a 500 ms delay. Routing reads the saved function type and login flags from SPUtil, then
 * starts the hotel or supplier home screen or the one-key login flow. The activity registers with
 * EventBus in doInit, unregisters in onDestroy, and finishes itself only when a matching
 * MessageNotice arrives.
 */
package com.obrevo.shop.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.obrevo.shop.R;
import com.obrevo.shop.entity.MessageNotice;
import com.obrevo.shop.util.LoginUtils;
import com.obrevo.shop.util.SPUtil;
import com.obrevo.shop.view.ShowClickableSpan;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.xutils.view.annotation.ContentView;

@ContentView(R.layout.activity_splash)
public class SplashActivity extends BaseActivity {

    /**
     * Delay in milliseconds before routing, used only on launches after the first.
     */
    private static final int DELAY_TIME = 500;

    private final Handler mRouteHandler = new Handler();
    /**
     * One shared Runnable, so removeCallbacks can cancel exactly the route that jump() posted.
     */
    private final Runnable mRouteRunnable = () -> routeByFunctionType();

    @Override
    protected void doInit() {
        //初始化EventBus
        initEventBus();
    }

    private void initEventBus() {
        EventBus.getDefault().register(this);
    }

    @Override
    protected void doBusiness() {

    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Only the dialog's agree button clears the first-run flag, so the dialog comes back on
        // every launch until the user agrees.
        if (SPUtil.getIsFirstRun(SplashActivity.this)) {
            showUserProtocol();
        } else {
            jump(DELAY_TIME);
        }
    }

    /**
     * The hotel and supplier types each check their own login flag; any other saved type goes
     * straight to one-key login.
     */
    private void routeByFunctionType() {
        // 按功能类型跳转
        int type = SPUtil.getFunctionType(this);
        switch (type) {
            case SPUtil.SP_FUNCTION_HOTEL:
                goHotel();
                break;
            case SPUtil.SP_FUNCTION_SUPPLIER:
                goSupplier();
                break;
            default:
                LoginUtils.getInstance(SplashActivity.this).jumpOneKeyLogin(SplashActivity.this);
                break;
        }
    }

    private void goHotel() {
        // Hotel routing checks SPUtil.isLogin, while supplier routing checks isNewLogin; the two
        // flags are separate.
        if (SPUtil.isLogin(this)) {
            startActivity(new Intent(SplashActivity.this, NavigationActivity.class));
        } else {
            LoginUtils.getInstance(SplashActivity.this).jumpOneKeyLogin(SplashActivity.this);
        }
    }

    private void goSupplier() {
        if (SPUtil.isNewLogin(this)) {
            startActivity(new Intent(SplashActivity.this, HomeActivity.class));
        } else {
            LoginUtils.getInstance(SplashActivity.this).jumpOneKeyLogin(SplashActivity.this);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void receiveMessage(MessageNotice message) {
        // Only type 13 finishes this activity, and every other type is ignored. This is the one
        // place the class calls finish(), so routing by itself does not close the splash.
        switch (message.getType()) {
            case 13:
                finish();
                break;
        }
    }

    private void jump(int delayTime) {
        // Cancelling first keeps at most one route pending, so a repeated call restarts the delay
        // instead of routing twice.
        mRouteHandler.removeCallbacks(mRouteRunnable);
        mRouteHandler.postDelayed(mRouteRunnable, delayTime);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A route still pending when the user leaves is dropped.
        mRouteHandler.removeCallbacks(mRouteRunnable);
        // Pairs with the register in initEventBus; without it the bus would keep a reference to
        // this destroyed activity.
        EventBus.getDefault().unregister(this);
    }

    /**
     * 显示用户协议和隐私政策
     */
    private void showUserProtocol() {
        View contentView = LayoutInflater.from(SplashActivity.this).inflate(R.layout.user_private_protocol, null);
        String content = "《盛商通用户协议》";
        SpannableString agreementLink = new SpannableString(content);
        // The span covers the whole agreement title, and the LinkMovementMethod set below is what
        // lets taps reach it.
        ShowClickableSpan clickableSpan = new ShowClickableSpan(content, SplashActivity.this);
        agreementLink.setSpan(clickableSpan, 0, content.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        TextView contentTv = contentView.findViewById(R.id.user_private_protocol_tv_content);
        contentTv.setText("为了更好的保障您的个人权益，请您在使用我们的产品前，认真仔细阅读");
        contentTv.append(agreementLink);
        contentTv.append("中的全部内容，同意并接受全部条款后，开始使用我们的产品和服务。");
        contentTv.setMovementMethod(LinkMovementMethod.getInstance());
        // Back presses and outside taps cannot dismiss the dialog, so the user must pick a button.
        // Refusing calls System.exit(0) and ends the process.
        new MaterialDialog.Builder(SplashActivity.this)
                .title("用户隐私保护政策")
                .titleColor(Color.parseColor("#2a2a2a"))
                .titleGravity(GravityEnum.CENTER)
                .customView(contentView, true)
                .positiveText("同意")
                .positiveColorRes(R.color.appTheme)
                .backgroundColorRes(R.color.white)
                .canceledOnTouchOutside(false)
                .cancelable(false)
                .negativeText("不同意，退出")
                .negativeColorRes(R.color.color_dddddd)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        try {
                            dialog.dismiss();
                            // On the first run, routing happens without the 500 ms delay used on
                            // later launches.
                            routeByFunctionType();
                            // The first-run flag is saved after routing. If routeByFunctionType() throws, the
                            // flag stays set and the dialog shows again on the next launch.
                            SPUtil.saveIsFirstRun(SplashActivity.this, false);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                })
                .onNegative((dialog, which) -> System.exit(0))
                .show();
    }
}
