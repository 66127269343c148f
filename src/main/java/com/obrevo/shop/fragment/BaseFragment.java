/*
 * Base for fragments that bind their layout and views with xUtils annotations and then run two
 * subclass hooks. onCreateView inflates and injects, and onViewCreated injects again only if that
 * did not happen. onActivityCreated then calls doInit before doBusiness, so subclasses set up
 * views before loading data. Two static click guards share one timestamp to throttle repeated taps
 * across fragments.
 */
package com.obrevo.shop.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.xutils.x;

public abstract class BaseFragment extends Fragment {
    /**
     * Set by onCreateView; lets doInject skip a second injection, and inject the existing view
     * instead when a subclass overrides onCreateView without calling super.
     */
    private boolean injected = false;
    private static final int FAST_DOUBLE_CLICK_TIME = 2000;
    private static final int FAST_INTERFACE_CLICK_TIME = 1200;

    /**
     * Static, so all fragments and both guards share one timestamp: a click allowed through either
     * guard restarts the window for the other.
     */
    private static long lastClickTime;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        injected = true;
        return x.view().inject(this, inflater, container);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        doInit();
        doBusiness();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        doInject();
    }

    /**
     * 注入
     */
    private void doInject() {
        if (!injected) {
            x.view().inject(this, this.getView());
        }
    }

    /**
     * 防止连续点击
     *
     * @return true可以点击，false不能点击
     */
    public static boolean isClickAllowed() {
        long time = System.currentTimeMillis();
        long timeD = time - lastClickTime;
        // Example: last allowed click at 10000 ms, now 11500, so timeD is 1500, which is under
        // 2000, and the method returns false. lastClickTime stays 10000, so the window counts from
        // the last allowed click. A gap of 0 or a negative gap passes, and so does the first call,
        // since lastClickTime starts at 0.
        if (0 < timeD && timeD < FAST_DOUBLE_CLICK_TIME) {
            return false;
        }
        lastClickTime = time;
        return true;
    }

    /**
     * 防止接口连续点击
     *
     * @return true可以点击，false不能点击
     */
    public static boolean isInterfaceClickAllowed() {
        long time = System.currentTimeMillis();
        long timeD = time - lastClickTime;
        // Same rule with a 1200 ms window, so a tap 1500 ms after the last allowed click passes
        // here but would fail isClickAllowed.
        if (0 < timeD && timeD < FAST_INTERFACE_CLICK_TIME) {
            return false;
        }
        lastClickTime = time;
        return true;
    }

    /**
     * 初始化
     */
    protected abstract void doInit();

    /**
     * 业务逻辑
     */
    protected abstract void doBusiness();


}
