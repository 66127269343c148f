package com.obrevo.shop.util;

import android.app.Activity;
import android.support.annotation.NonNull;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.obrevo.shop.R;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

/**
 * Shows a single logout prompt at a time; the static dialog blocks repeat prompts while one is
 * showing on a living activity.
 */
public class LogOutUtil {
    private static MaterialDialog mMaterialDialog;

    public static void logOut(Activity context){
        // A second expired-session call is ignored while the first dialog is still unconfirmed, so
        // parallel failing requests raise only one prompt. A prompt whose activity was destroyed
        // before it was confirmed no longer counts.
        if(mMaterialDialog==null || mMaterialDialog.getOwnerActivity().isDestroyed()){
            mMaterialDialog = new MaterialDialog.Builder(context)
                    .title("温馨提示")
                    .titleGravity(GravityEnum.CENTER)
                    .content("登录信息失效，请重新登录！")
                    .cancelable(false)
                    .positiveText("确定")
                    .positiveColorRes(R.color.appTheme)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        // Order matters: clear stored login data before opening login so the login
                        // page does not see the old session.
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            //清除登录信息
                            SPUtil.clearLoginInfo(context);
                            SPUtil.clearNewLoginInfo(context);
                            SPUtil.clearFunctionType(context);
                            //跳转登录页面
                            LoginUtils.getInstance(context).jumpOneKeyLogin(context);

                            // The progress dialog hangs off the activity that is about to finish
                            // and never dismisses itself, so it goes away with that activity.
                            showLogOut(context);

                            //finish当前Activity并释放资源
                            context.finish();
                            // Cleared on confirm; the dialog cannot be cancelled.
                            mMaterialDialog=null;
                        }
                    })
                    .build();
            mMaterialDialog.setOwnerActivity(context);
            mMaterialDialog.show();
        }

    }

    /**
     * Shows a non-cancelable spinner while the activity closes; errors such as a finishing window
     * are only printed.
     */
    private static void showLogOut(Activity activity) {
        try {
            MaterialProgressBar progress = new MaterialProgressBar(activity);
            new MaterialDialog.Builder(activity)
                    .title("登录过期正在退出请稍后...")
                    .titleColorRes(R.color.color_333333)
                    .titleGravity(GravityEnum.CENTER)
                    .backgroundColorRes(R.color.white)
                    .customView(progress, false)
                    .canceledOnTouchOutside(false)
                    .cancelable(false)
                    .show();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
