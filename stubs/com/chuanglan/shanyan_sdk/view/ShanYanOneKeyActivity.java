/*
 * Stand-in for the Chuanglan Shanyan one-key login SDK (com.chuanglan.shanyan_sdk, not served by
 * any registry): a plain stand-in of the sign-in service's auth page. The token handed out on
 * login is a stand-in carrier token, "sim:" + the device's line 1 number, which a server
 * stand-in can resolve back to the phone number.
 */
package com.chuanglan.shanyan_sdk.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.chuanglan.shanyan_sdk.OneKeyLoginManager;
import com.chuanglan.shanyan_sdk.listener.OneKeyLoginListener;
import com.chuanglan.shanyan_sdk.tool.ShanYanUIConfig;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Auth page, built in code from the manager's ShanYanUIConfig: a title bar (back button), the
 * device's masked number, the login button, the privacy line, the custom views and the loading
 * view. Login reports 1000 with {"token": "sim:<line 1 number>"}; back reports 1011.
 */
public class ShanYanOneKeyActivity extends Activity {

    private static final String TERMS_NAME = "认证服务条款";

    private OneKeyLoginManager mManager;
    private ShanYanUIConfig mConfig;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        mManager = OneKeyLoginManager.getInstance();
        mConfig = mManager.getAuthThemeConfig();
        setContentView(buildPage());
        mManager.onAuthActivityCreated(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mManager.onAuthActivityDestroyed(this);
    }

    @Override
    public void onBackPressed() {
        cancel();
    }

    /** The user left the page: 1011. */
    private void cancel() {
        OneKeyLoginListener listener = mManager.getOneKeyLoginListener();
        if (listener != null) {
            listener.getOneKeyLoginStatus(OneKeyLoginManager.CODE_USER_CANCEL, message("用户取消登录"));
        }
        finish();
    }

    /** Login tapped: hands out the token made from the line 1 number. */
    private void login() {
        OneKeyLoginListener listener = mManager.getOneKeyLoginListener();
        String number = readLine1Number(this);
        if (TextUtils.isEmpty(number)) {
            if (listener != null) {
                listener.getOneKeyLoginStatus(OneKeyLoginManager.CODE_UNUSABLE, message("无法获取本机号码"));
            }
            return;
        }
        mManager.setLoadingVisibility(true);
        String result;
        try {
            result = new JSONObject().put("token", "sim:" + number).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        if (listener != null) {
            listener.getOneKeyLoginStatus(OneKeyLoginManager.CODE_SUCCESS, result);
        }
    }

    private static String message(String text) {
        try {
            return new JSONObject().put("message", text).toString();
        } catch (JSONException e) {
            return text;
        }
    }

    /** The device's line 1 number, or null when there is none or it may not be read. */
    private static String readLine1Number(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) {
            return null;
        }
        try {
            return tm.getLine1Number();
        } catch (SecurityException e) {
            return null;
        }
    }

    /** 13812341234 or +8613812341234 -> 138****1234; numbers shorter than 7 digits are shown as is. */
    private static String maskNumber(String number) {
        if (number == null) {
            return "";
        }
        String digits = number.replaceAll("[^0-9]", "");
        if (digits.length() == 13 && digits.startsWith("86")) {
            digits = digits.substring(2);
        }
        if (digits.length() < 7) {
            return digits;
        }
        return digits.substring(0, 3) + "****" + digits.substring(digits.length() - 4);
    }

    // ---- page -------------------------------------------------------------------------------

    private View buildPage() {
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setBackgroundColor(Color.WHITE);

        column.addView(buildNavBar(), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(50)));

        RelativeLayout body = new RelativeLayout(this);
        body.setBackground(mConfig.getAuthBGImgPath());
        column.addView(body, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        TextView numberView = new TextView(this);
        numberView.setGravity(Gravity.CENTER);
        numberView.setTextColor(mConfig.getNumberColor());
        numberView.setTextSize(TypedValue.COMPLEX_UNIT_SP, mConfig.getNumberSize());
        numberView.setText(maskNumber(readLine1Number(this)));
        RelativeLayout.LayoutParams numberParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(mConfig.getNumFieldHeight()));
        numberParams.topMargin = dp(mConfig.getNumFieldOffsetY());
        body.addView(numberView, numberParams);

        Button loginButton = new Button(this);
        loginButton.setText(mConfig.getLogBtnText());
        loginButton.setTextColor(mConfig.getLogBtnTextColor());
        loginButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, mConfig.getLogBtnTextSize());
        loginButton.setAllCaps(false);
        loginButton.setBackground(mConfig.getLogBtnImgPath());
        RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(
                dp(mConfig.getLogBtnWidth()), dp(mConfig.getLogBtnHeight()));
        buttonParams.topMargin = dp(mConfig.getLogBtnOffsetY());
        buttonParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        body.addView(loginButton, buttonParams);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });

        body.addView(buildPrivacyLine(), privacyParams());

        for (ShanYanUIConfig.CustomView custom : mConfig.getCustomViews()) {
            addCustomView(custom, body);
        }

        // The loading view covers the whole page; it keeps the visibility it was given.
        View loading = mConfig.getLoadingView();
        RelativeLayout root = new RelativeLayout(this);
        root.addView(column, new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        detach(loading);
        root.addView(loading, new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return root;
    }

    private RelativeLayout buildNavBar() {
        RelativeLayout nav = new RelativeLayout(this);
        nav.setBackgroundColor(mConfig.getNavColor());

        ImageView back = new ImageView(this);
        back.setScaleType(ImageView.ScaleType.FIT_CENTER);
        back.setContentDescription("返回");
        back.setImageDrawable(mConfig.getNavReturnImgPath());
        RelativeLayout.LayoutParams backParams = new RelativeLayout.LayoutParams(
                dp(mConfig.getNavReturnBtnWidth()), dp(mConfig.getNavReturnBtnHeight()));
        backParams.leftMargin = dp(mConfig.getNavReturnBtnOffsetX());
        backParams.topMargin = dp(mConfig.getNavReturnBtnOffsetY());
        nav.addView(back, backParams);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });
        return nav;
    }

    /** "<before>《认证服务条款》<after>" in the configured colours. */
    private View buildPrivacyLine() {
        String name = "《" + TERMS_NAME + "》";
        SpannableStringBuilder text = new SpannableStringBuilder();
        text.append(mConfig.getPrivacyBefore() == null ? "" : mConfig.getPrivacyBefore());
        int start = text.length();
        text.append(name);
        text.setSpan(new ForegroundColorSpan(mConfig.getPrivacyNameColor()), start, text.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (mConfig.isPrivacyNameUnderline()) {
            text.setSpan(new UnderlineSpan(), start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        text.append(mConfig.getPrivacyAfter() == null ? "" : mConfig.getPrivacyAfter());

        TextView privacy = new TextView(this);
        privacy.setGravity(Gravity.CENTER_HORIZONTAL);
        privacy.setPadding(dp(16), 0, dp(16), 0);
        privacy.setText(text);
        privacy.setTextColor(mConfig.getPrivacyBaseColor());
        privacy.setTextSize(TypedValue.COMPLEX_UNIT_SP, mConfig.getPrivacyTextSize());
        return privacy;
    }

    private RelativeLayout.LayoutParams privacyParams() {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.bottomMargin = dp(mConfig.getPrivacyOffsetBottomY());
        return params;
    }

    /** Adds the view with its own (RelativeLayout) params. */
    private void addCustomView(final ShanYanUIConfig.CustomView custom, RelativeLayout parent) {
        detach(custom.view);
        parent.addView(custom.view);
        if (custom.listener != null) {
            custom.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    custom.listener.onClick(ShanYanOneKeyActivity.this, v);
                }
            });
        }
    }

    /** A page recreated from the same config takes its views over from the old one. */
    private static void detach(View view) {
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
