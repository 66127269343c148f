/*
 * A base for fragment activities that fixes the startup order: xUtils view injection, then status
 * and navigation bar styling, then the subclass's doInit and doBusiness, in that order. It also
 * offers two static double-click guards. Both guards read and write the same lastClickTime, so an
 * accepted click through one also blocks the other for its window.
 */
package com.obrevo.shop.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.gyf.barlibrary.ImmersionBar;
import com.obrevo.shop.R;

import org.xutils.x;

public abstract class BaseActivity extends FragmentActivity {

    protected ImmersionBar mImmersionBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Injection runs before doInit, so fields bound by xUtils are ready when the subclass
        // initialises.
        x.view().inject(this);
        initImmersionBar();

        doInit();
        doBusiness();
    }

    protected abstract void doInit();

    protected abstract void doBusiness();

    /**
     * Requests dark status-bar text and a white navigation bar; any exception is printed, and the
     * activity carries on with the default bars.
     */
    protected void initImmersionBar() {
        try {
            //在BaseActivity里初始化
            mImmersionBar = ImmersionBar.with(this);
            mImmersionBar.statusBarDarkFont(true, 0.2f);
            mImmersionBar.statusBarDarkFont(true);
            mImmersionBar.navigationBarColor(R.color.white);
            mImmersionBar.init();   //所有子类都将继承这些相同的属性
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 双击处理
     */

    private static long lastClickTime;

    /**
     * Accepts a click only if at least 3000 ms have passed since the last accepted one. Example:
     * accepted at 10000, then a call at 11500 gives timeD 1500 and is refused; a call at 13000
     * gives 3000 and is accepted.
     */
    public static boolean isClickAllowed() {
        long time = System.currentTimeMillis();
        long timeD = time - lastClickTime;
        System.out.println(lastClickTime + "_=====" + timeD);
        // A timeD of zero or less (same millisecond, or the clock moved back) is accepted, and the
        // first call passes because lastClickTime starts at 0.
        if (0 < timeD && timeD < 3000) {
            return false;

        }
        // Only accepted clicks move the timestamp, so refused clicks do not extend the window.
        lastClickTime = time;
        System.out.println(lastClickTime + "_=====" + time);
        return true;
    }

    /**
     * Same rule as isClickAllowed, with a 1200 ms window.
     */
    public static boolean isInterfaceClickAllowed() {
        // Shares lastClickTime with isClickAllowed, so a click accepted there also counts against
        // this 1200 ms window.
        long time = System.currentTimeMillis();
        long timeD = time - lastClickTime;
        System.out.println(lastClickTime + "_=====" + timeD);
        if (0 < timeD && timeD < 1200) {
            return false;

        }
        lastClickTime = time;
        System.out.println(lastClickTime + "_=====" + time);
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
