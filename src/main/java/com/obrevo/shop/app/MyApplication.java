/*
 * Sets up the app process. attachBaseContext first installs MultiDex and hooks the Mysoft library;
 * onCreate then initializes xUtils, JPush push, one-key login, Mysoft and Baidu statistics, in
 * that order. The public static fields hold the logged-in user's details and the user's chosen
 * community, house and ids as process-wide state that any class can read or write.
 */
package com.obrevo.shop.app;

import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDex;

import cn.jpush.android.api.JPushInterface;

import com.baidu.mobstat.StatService;
import com.chuanglan.shanyan_sdk.OneKeyLoginManager;
import com.chuanglan.shanyan_sdk.listener.InitListener;
import com.zalrevio.mysoftlib.MysoftCaller;
import com.obrevo.shop.util.LogUtil;
import com.obrevo.shop.util.SPUtil;

import org.xutils.x;

public class MyApplication extends Application {
    /*******登录返回信息**********/
    public static boolean isLogin = false;
    public static String nickName;
    public static String token;
    public static String phone;
    public static String userName;
    public static String headImage;
    public static String idCard;
    public static String userCode;
    public static String accountId;

    /**************用户选择信息**********/
    public static int communityId = 0;
    public static String communityName;
    public static String password;
    public static String houseId;
    public static String userId;

    @Override
    public void onCreate() {
        super.onCreate();
        initX();
        initJPush();
        initOneKeyLogin();
        initMySoft();
        initBaiDu();
    }

    //初始化X框架
    private void initX() {
        x.Ext.init(this);
    }

    //初始化极光推送
    private void initJPush() {
        JPushInterface.init(this);
    }

    //初始化一键登录
    private void initOneKeyLogin() {
        OneKeyLoginManager.getInstance().setDebug(true);
        // Init is asynchronous. The listener stores the result code through SPUtil, so the stored
        // value exists only after this callback has run.
        OneKeyLoginManager.getInstance().init(getApplicationContext(), "YOUR_SHANYAN_APP_ID", new InitListener() {

            @Override
            public void getInitStatus(final int code, final String result) {
                LogUtil.e("预取号code=" + code + "result=" + result);
                SPUtil.saveIsCanUseOnkeyLogin(getApplicationContext(), code);
            }
        });
    }

    //初始化Mysoft库
    private void initMySoft() {
        MysoftCaller.onCreate(this);
    }

    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex must be installed here, before onCreate, so that classes in secondary dex files
        // can load; the Mysoft hook runs after it.
        MultiDex.install(this);
        MysoftCaller.attachBaseContext(this);
    }

    //初始化百度统计
    private void initBaiDu() {
        // Any exception from the Baidu setup is caught and printed, so a statistics failure does
        // not stop app startup.
        try {
            StatService.setDebugOn(false);
            StatService.autoTrace(this, true, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
