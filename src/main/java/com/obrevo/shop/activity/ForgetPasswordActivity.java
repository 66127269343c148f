/*
 * Drives the forgotten-password screen with two requests that share the phone field. The get-code
 * tap sends a reset code, and the confirm tap sends the phone, the new password and the code. Both
 * go out through DataInterface with this activity as the callback, and onSuccess or onError routes
 * each reply by its request code to the parser or reset for that button. Each button is disabled
 * while its request runs and enabled again on any failure, so a tap cannot send a second copy.
 */
package com.obrevo.shop.activity;

import android.os.Build;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.TextView;

import com.obrevo.shop.R;
import com.obrevo.shop.entity.ResultEntity;
import com.obrevo.shop.entity.VerifyCodeEntity;
import com.obrevo.shop.http.DataInterface;
import com.obrevo.shop.http.HttpCenter;
import com.obrevo.shop.util.JsonParserUtil;
import com.obrevo.shop.util.KeyboardUtil;
import com.obrevo.shop.util.ModelUtils;
import com.obrevo.shop.util.ToastUtil;
import com.obrevo.shop.view.ClearEditText;
import com.obrevo.shop.view.CountDownTextView;
import com.obrevo.shop.view.PasswordEditText;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

/**
 * Resets the password of a supplier account: an SMS reset code is sent to the phone
 * (/sendCode, templateId 2), then phone, code and the new password go to /updatePw. Code 0
 * closes the screen.
 */
@ContentView(R.layout.activity_forget_password)
public class ForgetPasswordActivity extends BaseActivity implements View.OnClickListener, HttpCenter.XCallBack {
    @ViewInject(R.id.act_forget_password_tv_back)
    private TextView mTVBack;
    @ViewInject(R.id.act_forget_password_cet_phone)
    private ClearEditText mCETPhone;
    /**
     * Its enabled state is the guard against duplicate code requests; a running countdown also
     * blocks taps.
     */
    @ViewInject(R.id.act_forget_password_cdtv_get_code)
    private CountDownTextView mTVGetCode;
    @ViewInject(R.id.act_forget_password_cet_code)
    private ClearEditText mCETCode;
    @ViewInject(R.id.act_forget_password_pet_password)
    private PasswordEditText mPETPassword;
    /**
     * Its text turns to a progress label while the reset request runs and goes back to the confirm
     * label on any failure.
     */
    @ViewInject(R.id.act_forget_password_tv_confirm)
    private TextView mTVConfirm;

    @Override
    protected void doInit() {
        mTVBack.setOnClickListener(this);
        mTVGetCode.setOnClickListener(this);
        mTVConfirm.setOnClickListener(this);
        changeSafeEditText();
    }

    private void changeSafeEditText() {
        // Same EMUI workaround as the login screen: plain text input with a masking
        // transformation.
        if (ModelUtils.isEMUI() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            mPETPassword.setInputType(InputType.TYPE_CLASS_TEXT);
            mPETPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
    }

    @Override
    protected void doBusiness() {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.act_forget_password_tv_back:
                finish();
                break;
            case R.id.act_forget_password_cdtv_get_code:
                getCode();
                break;
            case R.id.act_forget_password_tv_confirm:
                resetPassword();
                break;
        }
    }

    private String getPhone() {
        // Spaces are stripped before any check, so "138 0013 8000" becomes "13800138000" with
        // length 11; a null text counts as empty.
        return mCETPhone.getText() == null ? "" : mCETPhone.getText().toString().replaceAll(" ", "");
    }

    private void getCode() {
        // A tap during the countdown does nothing and shows no toast.
        if (mTVGetCode.isCountDown()) {
            return;
        }
        // Only the length is checked: 11 or more characters pass, so "1380013800" (length 10)
        // shows the format toast and sends nothing.
        if (getPhone().length() >= 11) {
            // Disabled until parseVerifyCode or onError answers, which prevents duplicate sends.
            mTVGetCode.setEnabled(false);
            // The reply arrives through onSuccess or onError under
            // request_send_reset_password_code_mark.
            DataInterface.sendResetPasswordCode(this, getPhone(), DataInterface.CODE_NEW_TYPE_SMS);
        } else {
            ToastUtil.show(this, "手机号码格式不正确");
        }
    }

    private void resetPassword() {
        // Checks run in the order phone, code, password, and only the first failing one shows its
        // toast; nothing is sent unless all three pass.
        if (getPhone().length() >= 11) {
            if (mCETCode.getText().toString().length() > 0) {
                if (mPETPassword.getText().toString().length() > 0) {
                    mTVConfirm.setText("提交中...");
                    mTVConfirm.setEnabled(false);
                    // The arguments go in the order phone, password, code, unlike the order of the
                    // fields on screen.
                    DataInterface.resetPassword(this, getPhone(), mPETPassword.getText().toString(),
                            mCETCode.getText().toString());
                } else {
                    ToastUtil.show(this, "密码不能为空");
                }
            } else {
                ToastUtil.show(this, "验证码不能为空");
            }
        } else {
            ToastUtil.show(this, "手机号码格式不正确");
        }
    }

    @Override
    public void onSuccess(String result, int requestCode) {
        // Replies with any other request code are ignored.
        switch (requestCode) {
            case DataInterface.request_send_reset_password_code_mark:
                parseVerifyCode(result);
                break;
            case DataInterface.request_reset_password_mark:
                parseResetPassword(result);
                break;
        }
    }

    private void parseVerifyCode(String result) {
        try {
            VerifyCodeEntity entity = JsonParserUtil.getSingleBean(result, VerifyCodeEntity.class);
            // Only code 0 starts the countdown; any other code shows the server's msg and enables
            // the button at once for another try.
            if (entity.getCode() == DataInterface.CODE_SUCCESS_0) {
                ToastUtil.show(this, "验证码发送成功");
                mTVGetCode.countDown();
            } else {
                ToastUtil.show(this, entity.getMsg());
                mTVGetCode.setEnabled(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtil.show(this, "发送失败，重新发送");
            mTVGetCode.setEnabled(true);
        }
    }

    private void parseResetPassword(String result) {
        try {
            ResultEntity entity = JsonParserUtil.getSingleBean(result, ResultEntity.class);
            if (entity.getCode() == DataInterface.CODE_SUCCESS_0) {
                ToastUtil.show(this, "密码重置成功，请重新登录");
                // On success the screen closes and returns to whatever screen opened it; the new
                // password is not stored here.
                finish();
            } else {
                ToastUtil.show(this, entity.getMsg());
                // Restores the label changed in resetPassword so the user can submit again.
                mTVConfirm.setText("确定");
                mTVConfirm.setEnabled(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtil.show(this, "重置密码失败");
            mTVConfirm.setText("确定");
            mTVConfirm.setEnabled(true);
        }
    }

    @Override
    public void onError(Throwable ex, int requestCode) {
        // Network failures restore the same button state as a failed reply, matched by request
        // code.
        switch (requestCode) {
            case DataInterface.request_send_reset_password_code_mark:
                ToastUtil.show(this, "发送失败，重新发送");
                mTVGetCode.setEnabled(true);
                break;
            case DataInterface.request_reset_password_mark:
                ToastUtil.show(this, "重置密码失败");
                mTVConfirm.setText("确定");
                mTVConfirm.setEnabled(true);
                break;
        }
    }

    @Override
    public void onCancelled(int requestCode) {

    }

    @Override
    protected void onDestroy() {
        // The keyboard is hidden before super.onDestroy so it does not stay open over the next
        // screen.
        KeyboardUtil.hideSoftInput(this);
        super.onDestroy();
    }
}
