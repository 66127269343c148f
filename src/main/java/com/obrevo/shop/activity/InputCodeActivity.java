/*
 * Finishes the SMS-code login: the phone from the extras is shown, the keyboard opens on a numeric
 * row of cells, and a full row sends the login request. A resend link reuses the same phone and is
 * blocked while its countdown runs; that countdown starts as soon as the screen opens. Replies
 * come back through onSuccess and onError, which route them by request code. A successful login
 * stores the session, notifies other screens and moves to HomeActivity, while any failure clears
 * the cells for another try.
 */
package com.obrevo.shop.activity;

import android.content.Intent;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.chuanglan.shanyan_sdk.OneKeyLoginManager;
import com.obrevo.shop.R;
import com.obrevo.shop.entity.MessageNotice;
import com.obrevo.shop.entity.NewLoginEntity;
import com.obrevo.shop.entity.VerifyCodeEntity;
import com.obrevo.shop.http.DataInterface;
import com.obrevo.shop.http.HttpCenter;
import com.obrevo.shop.util.JsonParserUtil;
import com.obrevo.shop.util.KeyboardUtil;
import com.obrevo.shop.util.SPUtil;
import com.obrevo.shop.util.ToastUtil;
import com.obrevo.shop.view.CountDownTextView;
import com.obrevo.shop.view.verifyEditText.VerifyEditText;

import org.greenrobot.eventbus.EventBus;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

/**
 * Second step of the SMS-code login: the code sent by SecondLoginActivity is typed into a row of
 * cells and sent to /loginCode as soon as the row is full. Extras: "phone" (no spaces) and
 * "source" (2 = DataInterface.TYPE_NEW_QUICK_LOGIN, the only flow that opens this screen).
 */
@ContentView(R.layout.activity_input_code)
public class InputCodeActivity extends BaseActivity implements View.OnClickListener, HttpCenter.XCallBack {
    @ViewInject(R.id.act_input_code_tv_back)
    private TextView mTVBack;
    @ViewInject(R.id.act_input_code_tv_phone)
    private TextView mTVPhone;
    @ViewInject(R.id.act_input_code_ve_code)
    private VerifyEditText mVerifyEditText;
    @ViewInject(R.id.act_input_code_tv_resend)
    private CountDownTextView mTVResend;

    /**
     * Read once from the extras; it is null when the extra is missing, which the phone checks
     * below treat as invalid.
     */
    private String mPhone;

    @Override
    protected void doInit() {
        mPhone = getIntent().getStringExtra("phone");
        // A null phone shows the prefix alone rather than the text "null".
        mTVPhone.setText("验证码已发送至 " + (mPhone == null ? "" : mPhone));
        mTVBack.setOnClickListener(this);
        mTVResend.setOnClickListener(this);
        // Asks for a numeric keyboard for the cells.
        mVerifyEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
        mVerifyEditText.setInputCompleteListener(new VerifyEditText.inputCompleteListener() {
            @Override
            public void inputComplete(VerifyEditText v, String content) {
                KeyboardUtil.hideSoftInput(InputCodeActivity.this, mVerifyEditText);
                quickLogin(content);
            }

            @Override
            public void inputContent(String content) {

            }
        });
        // Focus plus the visible soft-input mode opens the keyboard on arrival, so the code can be
        // typed at once.
        mVerifyEditText.requestFocus();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    @Override
    protected void doBusiness() {
        // The code has just been sent by the previous screen, so resending waits for the countdown.
        mTVResend.countDown();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.act_input_code_tv_back:
                finish();
                break;
            case R.id.act_input_code_tv_resend:
                resendCode();
                break;
        }
    }

    private void quickLogin(String code) {
        // The code is not checked here because this runs only from inputComplete, when the row is
        // full; the phone must still have 11 or more characters.
        if (mPhone == null || mPhone.length() < 11) {
            ToastUtil.show(this, "手机号码格式不正确");
            return;
        }
        DataInterface.newQuickLogin(this, mPhone, code);
    }

    private void resendCode() {
        // Taps during the countdown are ignored without a toast.
        if (mTVResend.isCountDown()) {
            return;
        }
        if (mPhone == null || mPhone.length() < 11) {
            ToastUtil.show(this, "手机号码格式不正确");
            return;
        }
        // Disabled until parseVerifyCode or onError answers, which prevents duplicate sends.
        mTVResend.setEnabled(false);
        // The reply comes back under request_new_get_code_mark and is handled in parseVerifyCode.
        DataInterface.newGetCode(this, mPhone, DataInterface.CODE_NEW_TYPE_SMS);
    }

    @Override
    public void onSuccess(String result, int requestCode) {
        switch (requestCode) {
            case DataInterface.request_new_quick_login_mark:
                parseQuickLogin(result);
                break;
            case DataInterface.request_new_get_code_mark:
                parseVerifyCode(result);
                break;
        }
    }

    private void parseQuickLogin(String result) {
        try {
            NewLoginEntity entity = JsonParserUtil.getSingleBean(result, NewLoginEntity.class);
            if (entity.getCode() == DataInterface.CODE_SUCCESS_0) {
                // The raw reply is stored before HomeActivity is started, so the session is saved
                // by the time the next screen opens.
                SPUtil.saveNewLoginInfo(this, result);
                // The parsed entity travels as the notice data for subscribers of type 0.
                MessageNotice messageNotice = new MessageNotice(0);
                messageNotice.setData(entity);
                SPUtil.saveLoginType(this, SPUtil.SP_LOGIN_TYPE_QUICK);//验证码登录
                // Type 0 closes SecondLoginActivity.
                EventBus.getDefault().post(messageNotice);
                startActivity(new Intent(this, HomeActivity.class));
                // Closes any one-key login screen that may still be open.
                OneKeyLoginManager.getInstance().finishAuthActivity();
                // Called only after the login reply has been saved above.
                DataInterface.updateUserPushId(this);
                // Finishing last removes this screen, so back from HomeActivity does not return to
                // the code entry.
                finish();
            } else {
                ToastUtil.show(this, entity.getMsg());
                // Clearing the cells lets a new full row send another login; the phone is kept.
                mVerifyEditText.clearContent();
            }
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtil.show(this, "登录失败");
            mVerifyEditText.clearContent();
        }
    }

    private void parseVerifyCode(String result) {
        try {
            VerifyCodeEntity entity = JsonParserUtil.getSingleBean(result, VerifyCodeEntity.class);
            if (entity.getCode() == DataInterface.CODE_SUCCESS_0) {
                ToastUtil.show(this, "验证码发送成功");
                mTVResend.countDown();
            } else {
                ToastUtil.show(this, entity.getMsg());
                mTVResend.setEnabled(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtil.show(this, "发送失败，重新发送");
            mTVResend.setEnabled(true);
        }
    }

    @Override
    public void onError(Throwable ex, int requestCode) {
        // Network failures mirror the failed-reply handling for each request.
        switch (requestCode) {
            case DataInterface.request_new_quick_login_mark:
                ToastUtil.show(this, "登录失败");
                mVerifyEditText.clearContent();
                break;
            case DataInterface.request_new_get_code_mark:
                ToastUtil.show(this, "发送失败，重新发送");
                mTVResend.setEnabled(true);
                break;
        }
    }

    @Override
    public void onCancelled(int requestCode) {

    }

    @Override
    protected void onDestroy() {
        // Hides the keyboard opened in doInit before the activity goes away.
        KeyboardUtil.hideSoftInput(this);
        super.onDestroy();
    }
}
