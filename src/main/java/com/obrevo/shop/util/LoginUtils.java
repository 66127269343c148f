/*
 * Runs the one-key login flow. When SPUtil allows it, jumpOneKeyLogin applies the ConfigUtils auth
 * page config and opens the SDK auth page; otherwise, or when opening or fetching a token fails,
 * it falls back to SecondLoginActivity. A token returned by the SDK is posted to
 * DataInterface.newV2OneKeyLogin with this object as the HTTP callback. The reply comes back
 * through onSuccess, and parseOneKeyLogin saves the login, notifies subscribers over EventBus,
 * starts HomeActivity and closes the auth page.
 */
package com.obrevo.shop.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.chuanglan.shanyan_sdk.OneKeyLoginManager;
import com.chuanglan.shanyan_sdk.listener.OneKeyLoginListener;
import com.chuanglan.shanyan_sdk.listener.OpenLoginAuthListener;
import com.obrevo.shop.activity.HomeActivity;
import com.obrevo.shop.activity.SecondLoginActivity;
import com.obrevo.shop.entity.MessageNotice;
import com.obrevo.shop.entity.NewLoginEntity;
import com.obrevo.shop.http.DataInterface;
import com.obrevo.shop.http.HttpCenter;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginUtils implements HttpCenter.XCallBack {
    /**
     * Holds the context from the first getInstance call; that context is used to save preferences,
     * start HomeActivity and hide the keyboard.
     */
    private Context mContext;
    private static LoginUtils instance;

    public LoginUtils(Context mContext) {
        this.mContext = mContext;
    }

    /**
     * 用于获取单例
     *
     * @param context
     * @return
     */
    public static LoginUtils getInstance(Context context) {
        // Created lazily on first use; the context argument of every later call is ignored.
        if (instance == null) {
            instance = new LoginUtils(context);
        }
        return instance;
    }

    //默认登录页二次验证页面
    private static void jumpDefaultSecondLogin(Activity activity) {
        Intent intent = new Intent(activity, SecondLoginActivity.class);
        activity.startActivity(intent);
    }


    public void jumpOneKeyLogin(Activity activity) {
        // If SPUtil reports that one-key login cannot be used, the SDK is skipped entirely and the
        // default second login page opens.
        if(SPUtil.isCanUseOnekeyLogin(activity)){
            OneKeyLoginManager.getInstance().setAuthThemeConfig(ConfigUtils.getCJSConfig(activity, ConfigUtils.TYPE_OTHER_LOGIN), null);
            openLoginActivity(activity, 0 ,null, null, null, null);
        }else {
            jumpDefaultSecondLogin(activity);
        }
    }

    /**
     * 唤起一键登录授权页
     *
     * @param activity
     */
    private void openLoginActivity(Activity activity, int authPageScreenOrientation, String authPageOut, String authPageIn, String operatorPrivacyAtLast, String privacyState) {

        // Two listeners report back: the first when the auth page opens or fails to open, the
        // second when the user acts on the page.
        OneKeyLoginManager.getInstance().openLoginAuth(false, new OpenLoginAuthListener() {
            @Override
            public void getOpenLoginAuthStatus(int code, String result) {
                // Only code 1000 counts as opened; any other code falls back to
                // SecondLoginActivity. In both cases MessageNotice 13 and then 2 are posted.
                if (1000 == code) {
                    Log.e("VVV", "拉起授权页成功： _code==" + code + "   _result==" + result);
                } else {
                    Log.e("VVV", "拉起授权页失败： _code==" + code + "   _result==" + result);
                    //拉取失败唤起用户默认二次登录页
                    jumpDefaultSecondLogin(activity);
                }
                EventBus.getDefault().post(new MessageNotice(13));
                EventBus.getDefault().post(new MessageNotice(2));
            }
        },
                new OneKeyLoginListener() {
                    @Override
                    public void getOneKeyLoginStatus(int code, String result) {
                        // Code 1011 is only logged. It falls outside the else branch, so no notice
                        // is posted and no request is made.
                        if (1011 == code) {
                            Log.e("VVV", "用户点击授权页返回： _code==" + code + "   _result==" + result);
                        } else {
                            //一键登录接口调用

                            if (1000 == code) {
                                // The SDK result is parsed as JSON and an appId field is added
                                // before it is sent. If the result is not valid JSON, the stack
                                // trace is printed and no request is sent, but the loading view is
                                // still hidden.
                                JSONObject sdkParams = null;
                                try {
                                    sdkParams = new JSONObject(result);
                                    sdkParams.put("appId", "YOUR_APP_ID");
                                    DataInterface.newV2OneKeyLogin(LoginUtils.this,sdkParams);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                Log.e("VVV", "用户点击登录获取token成功： _code==" + code);
                                OneKeyLoginManager.getInstance().setLoadingVisibility(false);
                            } else {
                                //二次验证页面
                                //默认登录页
                                jumpDefaultSecondLogin(activity);
                                Log.e("VVV", "用户点击登录获取token失败： _code==" + code + "   _result==" + result);
                            }

                            // Posted after both a successful and a failed token fetch.
                            EventBus.getDefault().post(new MessageNotice(13));
                        }

                    }
                });
    }


    @Override
    public void onSuccess(String result, int tag) {
       // Responses to other requests are ignored.
       if(tag==DataInterface.request_new_v2_one_key_login_mark){
            parseOneKeyLogin(result);
        }
    }

    /**
     * A null result is ignored. A non-zero code shows the server message as a toast, and any
     * parsing exception is only printed.
     */
    private void parseOneKeyLogin(String result) {
        if(result!=null){
            try {
                NewLoginEntity loginEntity = JsonParserUtil.getSingleBean(result, NewLoginEntity.class);
                if(loginEntity.getCode()==DataInterface.CODE_SUCCESS_0){
                    //登录成功保存用户信息
                    SPUtil.saveNewLoginInfo(mContext,result);

                    MessageNotice message=new MessageNotice(0);
                    message.setData(loginEntity);
                    EventBus.getDefault().post(message);

                    // The login info and login type are saved before HomeActivity starts and
                    // before the SDK auth page is finished.
                    SPUtil.saveLoginType(mContext, SPUtil.SP_LOGIN_TYPE_ONE_KEY);
                    Intent intent = new Intent(mContext, HomeActivity.class);
                    mContext.startActivity(intent);
                    //销毁页面
                    OneKeyLoginManager.getInstance().finishAuthActivity();

                    //更新用户PID
                    DataInterface.updateUserPushId(LoginUtils.this);

                    try {
                        // The cast throws if the stored context is not an Activity. It is caught
                        // here so the success path still finishes.
                        KeyboardUtil.hideSoftInput((Activity)mContext);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }else {
                    ToastUtil.show(mContext, loginEntity.getMsg());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Failed or cancelled requests do nothing, so the auth page stays open with its loading view
     * already hidden.
     */
    @Override
    public void onError(Throwable ex, int tag) {

    }

    @Override
    public void onCancelled(int tag) {

    }
}
