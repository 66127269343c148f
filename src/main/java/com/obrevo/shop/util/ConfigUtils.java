/*
 * Builds the ShanYan one-key login auth page configuration that LoginUtils installs before opening
 * the SDK auth page. The SDK's own number field, login button and privacy bar are styled through
 * the builder, with the logo, slogans and checkbox hidden. Three views inflated or created here
 * are added on top: a centred text link that opens SecondLoginActivity, a white header with
 * welcome texts, and a bottom panel whose button opens ScanLandingActivity. A hidden loading
 * layout is passed as the SDK loading view.
 */
package com.obrevo.shop.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.chuanglan.shanyan_sdk.listener.ShanYanCustomInterface;
import com.chuanglan.shanyan_sdk.tool.ShanYanUIConfig;
import com.obrevo.shop.R;
import com.obrevo.shop.activity.ScanLandingActivity;
import com.obrevo.shop.activity.SecondLoginActivity;

public class ConfigUtils {
    public final static int TYPE_OTHER_LOGIN = 0;
    public final static int TYPE_OTHER_BIND_PHONE = 1;

    /**
     * TYPE_OTHER_LOGIN labels the link "更换账号"; any other value, including TYPE_OTHER_BIND_PHONE,
     * gives "绑定其他手机号". The link opens SecondLoginActivity for either type. Each call inflates new
     * views, so every returned config owns its own view instances.
     */
    public static ShanYanUIConfig getCJSConfig(Context context, int type) {

        // 登录按钮背景图片
        Drawable bgDrawable = context.getResources().getDrawable(
            R.drawable.shanyan_demo_auth_bt);

        // 授权页背景图片
        Drawable bgDrawableNoShade = context.getResources().getDrawable(
            R.drawable.shanyan_demo_auth_no_bg);

        // 授权页标题栏返回按钮图片
        Drawable backDrawable = context.getResources().getDrawable(
            R.drawable.left_back);

        TextView textView = new TextView(context);//可在此处进行动态修改文字内容和样式

        textView.setText(type == TYPE_OTHER_LOGIN ? "更换账号" : "绑定其他手机号");
        // ARGB constant, so the alpha byte 0xff makes the text fully opaque.
        textView.setTextColor(0xff3a404c);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The top margin is converted from 330dp to pixels so the link sits at the same
        // density-independent height on every screen.
        layoutParams.setMargins(0, DensityUtil.dp2px(context, 330), 0, 0);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        // setPadding takes raw pixels, not dp, so this 10px padding gives a slightly larger touch
        // area that shrinks on denser screens.
        textView.setPadding(10, 10, 10, 10);
        textView.setLayoutParams(layoutParams);
        // Inflating with a null parent drops the layout's root layout_ attributes, which is why
        // match-parent params are set by hand on the next statement.
        RelativeLayout relativeLayout = (RelativeLayout) LayoutInflater.from(context)
                .inflate(R.layout.app_loading_layout, null);
        relativeLayout.setLayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));
        // The loading layout starts hidden; LoginUtils hides the SDK loading view again after a
        // token is received.
        relativeLayout.setVisibility(View.GONE);

        View view = LayoutInflater.from(context).inflate(R.layout.one_key_login_top, null);

        TextView textViewTop = view.findViewById(R.id.one_key_login_top_tv_title);
        TextView textViewInfoTop = view.findViewById(R.id.one_key_login_top_tv_info);

        textViewTop.setText("欢迎加入盛商通");
        textViewInfoTop.setText("未注册手机号验证后自动创建盛商通账号");

        view.setBackgroundColor(Color.WHITE);
        // Full width with wrap-content height and no margin keeps the header at the top of the
        // auth page.
        RelativeLayout.LayoutParams layoutParamsTop = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParamsTop.setMargins(0, DensityUtil.dp2px(context, 0), 0, 0);
        view.setLayoutParams(layoutParamsTop);


        // Like the loading layout, this is inflated without a parent, so its RelativeLayout params
        // are set explicitly: pinned to the bottom with a 120dp gap above the screen edge.
        View swipeView = LayoutInflater.from(context).inflate(R.layout.swipe_login_layout, null);
        RelativeLayout.LayoutParams layoutParamsLower = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParamsLower.setMargins(0, 0, 0, DensityUtil.dp2px(context, 120));
        layoutParamsLower.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        swipeView.setLayoutParams(layoutParamsLower);
        RelativeLayout relativeLayoutLower = swipeView.findViewById(R.id.swipe_login_rl_button);
        // The click listener is set on the inner button layout rather than the whole panel. For
        // this reason the panel is added to the SDK with a null ShanYanCustomInterface.
        relativeLayoutLower.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //跳转到扫码登录页面
                Intent intent=new Intent(context,ScanLandingActivity.class);
                // The captured context may not be an Activity, and starting an activity from a
                // non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        });


        // The login button width is the screen width from DensityUtil minus 50. The custom views
        // are added in this order: the text link with an SDK click callback, then the header and
        // the swipe panel without one. Entry and exit animations are given by resource names as
        // strings.
        return new ShanYanUIConfig.Builder()
                // 导航栏
                .setNavColor(Color.parseColor("#2a2a2a"))//设置导航栏颜色
                .setNavText("")//设置导航栏标题
                .setNavReturnBtnWidth(10)//单位dp
                .setNavReturnBtnHeight(18)//单位dp
                .setNavReturnBtnOffsetY(8)//单位dp
                .setNavReturnBtnOffsetX(12)//单位dp默认状态栏左侧
                .setNavColor(Color.parseColor("#ff0000"))      //设置导航栏颜色
                .setAuthBGImgPath(bgDrawableNoShade)//设置背景图片

                // logo
                .setLogoHidden(true)

                // 号码栏
                .setNumberColor(Color.parseColor("#2a2a2a"))//设置号码栏的字体颜色
                .setNumberSize(17)//设置字体大小，单位sp
                .setNumFieldOffsetY(210)//设置号码栏相对于状态栏下边缘y偏移量,单位dp
                .setNumFieldHeight(50)

                // 登录按钮
                .setLogBtnText("本号一键登录")//设置登录按钮文字
                .setLogBtnTextColor(Color.WHITE)
                .setLogBtnImgPath(bgDrawable)//设置登录按钮背景图片

                .setLogBtnTextSize(16)//设置登录按钮文字大小
                .setLogBtnHeight(42)
                .setLogBtnOffsetY(270)//设置登录按钮相对于标题栏下边缘的y偏移,单位dp
                .setLogBtnWidth(DensityUtil.getScreenWidth(context, true) - 50)

                // 隐私栏
                .setAppPrivacyColor(Color.parseColor("#2a2a2a"), Color.parseColor("#317ce6"))//设置隐私条款基色,隐私条款标识颜色
                .setPrivacyText("同意", "和", "、", "、", "并授权盛商通获取本机号码")//设置隐私栏的文字
                .setPrivacyOffsetBottomY(20)//设置隐私栏相对于屏幕底部y偏移,单位dp
                .setPrivacyState(true)
                .setPrivacyTextSize(11)//设置协议文字字体大小
                .setPrivacyCustomToastText("请勾选授权协议")//设置协议未勾选时的自定义toast文案
                .setPrivacySmhHidden(false)  //设置闪验隐私条款不隐藏

                // 选择框
                .setCheckBoxHidden(true)

                .setSloganHidden(true)

                .setPrivacyNameUnderline(true)

                .setShanYanSloganHidden(true)
                .setPrivacyOffsetGravityLeft(false)
                .setLoadingView(relativeLayout)
                .addCustomView(textView, false, false, new ShanYanCustomInterface() {
                    // This context is supplied by the SDK at click time and shadows the
                    // getCJSConfig parameter. The new-task flag is kept because that context's
                    // type is not fixed.
                    @Override
                    public void onClick(Context context, View view) {
                        //点击跳转到二次验证页面
                        Intent intent=new Intent(context,SecondLoginActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    }
                })
                .addCustomView(view, false, false, null)
                .addCustomView(swipeView, false, false, null)
                .setDialogDimAmount(0f)//设置授权页背景变暗程度
                .setNavReturnImgPath(backDrawable)
                .setFullScreen(false)//非全屏
                .setStatusBarHidden(false)
                .setActivityTranslateAnim("in_from_right", "out_from_left")//设置入场出场动画

                .build();

    }
}
