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
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.chuanglan.shanyan_sdk.OneKeyLoginManager;
import com.chuanglan.shanyan_sdk.listener.OneKeyLoginListener;
import com.chuanglan.shanyan_sdk.tool.ShanYanUIConfig;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Auth page, built in code from the manager's ShanYanUIConfig: a title bar (back button, nav
 * text), the device's masked number, the login button, the privacy line, the custom views and
 * the loading view. Login reports 1000 with {"token": "sim:<line 1 number>"}; back reports 1011.
 */
public class ShanYanOneKeyActivity extends Activity {

    private static final String TERMS_NAME = "认证服务条款";

    private OneKeyLoginManager mManager;
    private ShanYanUIConfig mConfig;
    private CheckBox mPrivacyCheck;
    private TextView mNumberView;
    private Button mLoginButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        mManager = OneKeyLoginManager.getInstance();
        mConfig = mManager.getAuthThemeConfig();
        if (mConfig == null) {
            mConfig = new ShanYanUIConfig.Builder().build();
        }
        if (mConfig.isFullScreen() || mConfig.isStatusBarHidden()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        getWindow().setDimAmount(mConfig.getDialogDimAmount());
        setContentView(buildPage());
        playOpenAnimation();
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
        if (!mConfig.isCheckBoxHidden() && !mPrivacyCheck.isChecked()) {
            Toast.makeText(this, mConfig.getPrivacyCustomToastText(), Toast.LENGTH_SHORT).show();
            return;
        }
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
        if (mManager.isFinishAfterLogin()) {
            finish();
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
    public static String readLine1Number(Context context) {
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
    public static String maskNumber(String number) {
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

        RelativeLayout nav = buildNavBar();
        column.addView(nav, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(50)));

        RelativeLayout body = new RelativeLayout(this);
        if (mConfig.getAuthBGImgPath() != null) {
            body.setBackground(mConfig.getAuthBGImgPath());
        }
        column.addView(body, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        mNumberView = new TextView(this);
        mNumberView.setGravity(Gravity.CENTER);
        mNumberView.setTextColor(mConfig.getNumberColor());
        mNumberView.setTextSize(TypedValue.COMPLEX_UNIT_SP, mConfig.getNumberSize());
        mNumberView.setText(maskNumber(readLine1Number(this)));
        RelativeLayout.LayoutParams numberParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                mConfig.getNumFieldHeight() > 0 ? dp(mConfig.getNumFieldHeight()) : ViewGroup.LayoutParams.WRAP_CONTENT);
        numberParams.topMargin = dp(mConfig.getNumFieldOffsetY());
        body.addView(mNumberView, numberParams);

        mLoginButton = new Button(this);
        mLoginButton.setId(View.generateViewId());
        mLoginButton.setText(mConfig.getLogBtnText());
        mLoginButton.setTextColor(mConfig.getLogBtnTextColor());
        mLoginButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, mConfig.getLogBtnTextSize());
        mLoginButton.setAllCaps(false);
        if (mConfig.getLogBtnImgPath() != null) {
            mLoginButton.setBackground(mConfig.getLogBtnImgPath());
        }
        RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(
                mConfig.getLogBtnWidth() > 0 ? dp(mConfig.getLogBtnWidth()) : ViewGroup.LayoutParams.MATCH_PARENT,
                dp(mConfig.getLogBtnHeight()));
        buttonParams.topMargin = dp(mConfig.getLogBtnOffsetY());
        if (mConfig.getLogBtnWidth() <= 0) {
            buttonParams.leftMargin = dp(30);
            buttonParams.rightMargin = dp(30);
        }
        buttonParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        body.addView(mLoginButton, buttonParams);
        mLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });

        addSlogans(body);
        body.addView(buildPrivacyLine(), privacyParams());

        for (ShanYanUIConfig.CustomView custom : mConfig.getCustomViews()) {
            addCustomView(custom, custom.inNavBar ? nav : body);
        }

        // The loading view covers the whole page; it keeps the visibility it was given.
        View loading = mConfig.getLoadingView();
        if (loading == null) {
            return column;
        }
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
        if (mConfig.getNavReturnImgPath() != null) {
            back.setImageDrawable(mConfig.getNavReturnImgPath());
        }
        RelativeLayout.LayoutParams backParams = new RelativeLayout.LayoutParams(
                dp(mConfig.getNavReturnBtnWidth()), dp(mConfig.getNavReturnBtnHeight()));
        backParams.leftMargin = dp(mConfig.getNavReturnBtnOffsetX());
        if (mConfig.getNavReturnBtnOffsetY() >= 0) {
            backParams.topMargin = dp(mConfig.getNavReturnBtnOffsetY());
        } else {
            backParams.addRule(RelativeLayout.CENTER_VERTICAL);
        }
        nav.addView(back, backParams);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });

        TextView title = new TextView(this);
        title.setText(mConfig.getNavText());
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        title.setTextColor(Color.BLACK);
        RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        nav.addView(title, titleParams);
        return nav;
    }

    private void addSlogans(RelativeLayout body) {
        LinearLayout slogans = new LinearLayout(this);
        slogans.setOrientation(LinearLayout.VERTICAL);
        slogans.setGravity(Gravity.CENTER_HORIZONTAL);
        if (!mConfig.isSloganHidden()) {
            slogans.addView(smallText("认证服务由运营商提供"));
        }
        if (!mConfig.isShanYanSloganHidden()) {
            slogans.addView(smallText("闪验提供技术支持"));
        }
        if (slogans.getChildCount() == 0) {
            return;
        }
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.BELOW, mLoginButton.getId());
        params.topMargin = dp(10);
        body.addView(slogans, params);
    }

    private TextView smallText(String text) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextColor(Color.GRAY);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        return view;
    }

    /** Check box + "<before>《认证服务条款》<after>" in the configured colours. */
    private View buildPrivacyLine() {
        LinearLayout line = new LinearLayout(this);
        line.setOrientation(LinearLayout.HORIZONTAL);
        line.setGravity((mConfig.isPrivacyOffsetGravityLeft() ? Gravity.START : Gravity.CENTER_HORIZONTAL)
                | Gravity.CENTER_VERTICAL);
        line.setPadding(dp(16), 0, dp(16), 0);

        mPrivacyCheck = new CheckBox(this);
        mPrivacyCheck.setChecked(mConfig.isPrivacyState());
        mPrivacyCheck.setVisibility(mConfig.isCheckBoxHidden() ? View.GONE : View.VISIBLE);
        line.addView(mPrivacyCheck);

        String[] parts = mConfig.getPrivacyText();
        String name = mConfig.isPrivacySmhHidden() ? TERMS_NAME : "《" + TERMS_NAME + "》";
        SpannableStringBuilder text = new SpannableStringBuilder();
        text.append(parts[0] == null ? "" : parts[0]);
        int start = text.length();
        text.append(name);
        text.setSpan(new ForegroundColorSpan(mConfig.getPrivacyNameColor()), start, text.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (mConfig.isPrivacyNameUnderline()) {
            text.setSpan(new UnderlineSpan(), start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        text.append(parts[4] == null ? "" : parts[4]);

        TextView privacy = new TextView(this);
        privacy.setText(text);
        privacy.setTextColor(mConfig.getPrivacyBaseColor());
        privacy.setTextSize(TypedValue.COMPLEX_UNIT_SP, mConfig.getPrivacyTextSize());
        line.addView(privacy);
        return line;
    }

    private RelativeLayout.LayoutParams privacyParams() {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.bottomMargin = dp(mConfig.getPrivacyOffsetBottomY());
        return params;
    }

    private void addCustomView(final ShanYanUIConfig.CustomView custom, RelativeLayout parent) {
        View view = custom.view;
        detach(view);
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        RelativeLayout.LayoutParams params;
        if (lp instanceof RelativeLayout.LayoutParams) {
            params = (RelativeLayout.LayoutParams) lp;
        } else if (lp instanceof ViewGroup.MarginLayoutParams) {
            params = new RelativeLayout.LayoutParams((ViewGroup.MarginLayoutParams) lp);
        } else if (lp != null) {
            params = new RelativeLayout.LayoutParams(lp);
        } else {
            params = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        parent.addView(view, params);
        if (custom.listener != null || custom.finishOnClick) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (custom.listener != null) {
                        custom.listener.onClick(ShanYanOneKeyActivity.this, v);
                    }
                    if (custom.finishOnClick) {
                        finish();
                    }
                }
            });
        }
    }

    private static void detach(View view) {
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    private void playOpenAnimation() {
        String enter = mConfig.getEnterAnim();
        String exit = mConfig.getExitAnim();
        if (enter == null || exit == null) {
            return;
        }
        int enterId = getResources().getIdentifier(enter, "anim", getPackageName());
        int exitId = getResources().getIdentifier(exit, "anim", getPackageName());
        if (enterId != 0 && exitId != 0) {
            overridePendingTransition(enterId, exitId);
        }
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
