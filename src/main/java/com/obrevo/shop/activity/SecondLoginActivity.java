/*
 * Second login screen with two panels: a quick panel that requests an SMS verification code and a
 * password panel that logs in with phone and password. It also offers a route to QR login through
 * ScanLandingActivity. doInit wires every click to onClick, which dispatches on view id. Requests
 * go through DataInterface with this activity as callback; onSuccess and onError tell them apart
 * by request code and restore the button that was disabled while waiting. EventBus is registered
 * in doInit and unregistered in onDestroy, and a MessageNotice of type 0 closes the screen.
 */
package com.obrevo.shop.activity;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.chuanglan.shanyan_sdk.OneKeyLoginManager;
import com.obrevo.shop.R;
import com.obrevo.shop.entity.MessageNotice;
import com.obrevo.shop.entity.NewLoginEntity;
import com.obrevo.shop.entity.VerifyCodeEntity;
import com.obrevo.shop.http.DataInterface;
import com.obrevo.shop.http.HttpCenter;
import com.obrevo.shop.util.JsonParserUtil;
import com.obrevo.shop.util.KeyboardUtil;
import com.obrevo.shop.util.ModelUtils;
import com.obrevo.shop.util.SPUtil;
import com.obrevo.shop.util.ToastUtil;
import com.obrevo.shop.view.ClearEditText;
import com.obrevo.shop.view.PasswordEditText;
import com.obrevo.shop.view.verifyEditText.VerifyEditText;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.second_login)
public class SecondLoginActivity extends BaseActivity implements View.OnClickListener, HttpCenter.XCallBack {
    @ViewInject(R.id.second_login_ll_back)
    private LinearLayout mLLBack;
    @ViewInject(R.id.second_login_ll_password_content)
    private LinearLayout mLLPasswordContent;
    @ViewInject(R.id.second_login_quick_content)
    private LinearLayout mLLQuickContent;
    @ViewInject(R.id.second_login_tv_user_private)
    private TextView mTVPrivate;
    @ViewInject(R.id.second_login_tv_user_agreement)
    private TextView mTVAgreement;
    /**
     * Captcha dialog built by showCode; it is kept in a field so the input-complete listener can
     * dismiss it.
     */
    private MaterialDialog mMaterialDialog;
    /**
     * Spin animation for the captcha refresh icon; each tap replaces it with a new animator.
     */
    private ObjectAnimator mRotateAnimator;
    private ImageView mIVCodeImage;
    @ViewInject(R.id.swipe_login_rl_button)
    private RelativeLayout mRLSwipeLogin;
    @ViewInject(R.id.act_second_login_ect_phone)
    private ClearEditText mCETPhone;
    @ViewInject(R.id.act_second_login_ect_password_phone)
    private ClearEditText mCETPasswordPhone;
    @ViewInject(R.id.act_second_login_password_pet_password)
    private PasswordEditText mPETPassword;
    @ViewInject(R.id.act_second_login_tv_get_code)
    private TextView mTVGetCode;
    @ViewInject(R.id.act_second_login_tv_choice_password_login)
    private TextView mTVChoicePasswordLogin;
    @ViewInject(R.id.act_second_login_tv_password_choice_quick_login)
    private TextView mTVChoiceQuickLogin;
    @ViewInject(R.id.act_second_login_password_tv_login)
    private TextView mTVPasswordLogin;
    @ViewInject(R.id.act_second_login_tv_password_forget_password)
    private TextView mTVForgetPassword;

    @Override
    protected void doInit() {
        // Paired with unregister in onDestroy; without it neither receiveMessageNotice nor the
        // type 0 notice posted after a password login would reach this screen.
        EventBus.getDefault().register(this);
        initListener();
        changeSafeEditText();
    }

    private void changeSafeEditText() {
        // On EMUI devices at API 27 or higher the password field switches to a plain text input
        // class. PasswordTransformationMethod is set after it so the typed characters still show
        // masked.
        if (ModelUtils.isEMUI() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            mPETPassword.setInputType(InputType.TYPE_CLASS_TEXT);
            mPETPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
    }

    private void initListener() {
        mLLBack.setOnClickListener(this);
        mTVPrivate.setOnClickListener(this);
        mTVAgreement.setOnClickListener(this);
        mRLSwipeLogin.setOnClickListener(this);
        mTVGetCode.setOnClickListener(this);
        mTVChoicePasswordLogin.setOnClickListener(this);
        mTVChoiceQuickLogin.setOnClickListener(this);
        mTVPasswordLogin.setOnClickListener(this);
        mTVForgetPassword.setOnClickListener(this);
    }

    @Override
    protected void doBusiness() {

    }

    @Override
    public void onClick(View v) {
        // Dispatches on view id; an id with no case, such as the privacy text's, does nothing.
        switch (v.getId()) {
            case R.id.act_second_login_tv_password_forget_password:
                forgetPassword();
                break;
            case R.id.act_second_login_tv_password_choice_quick_login:
                choiceQuickLogin();
                break;
            case R.id.act_second_login_tv_choice_password_login:
                choicePasswordLogin();
                break;
            case R.id.swipe_login_rl_button:
                swipeLogin();
                break;
            case R.id.second_login_ll_back:
                finish();
                break;
            case R.id.second_login_tv_user_agreement:
                goToWebView();
                break;
            case R.id.act_second_login_tv_get_code:
                getCode();
                break;
            case R.id.act_second_login_password_tv_login:
                passwordLogin();
                break;
        }
    }

    private void swipeLogin() {
        Intent intent = new Intent(this, ScanLandingActivity.class);
        // Opens the QR login path; this screen is not finished here.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);

    }

    private void getCode() {
        // At least 11 characters are needed, spaces included; sendVerifyCode strips spaces later,
        // so "123 4567 8901" (13 characters) passes and is sent as 11 digits. The button stays
        // disabled until parseVerifyCode or onError restores it, which blocks a second request
        // while one is pending.
        if (mCETPhone.getText() != null && mCETPhone.getText().toString().length() >= 11) {
            mTVGetCode.setEnabled(false);
            mTVGetCode.setText("正在发送验证码...");
            sendVerifyCode(DataInterface.CODE_NEW_TYPE_SMS);
        } else {
            mTVGetCode.setEnabled(true);
            ToastUtil.show(this, "手机号码格式不正确");
        }
    }

    private void choicePasswordLogin() {
        mLLPasswordContent.setVisibility(View.VISIBLE);
        mLLQuickContent.setVisibility(View.GONE);
        // Copies the number from the quick panel into the password panel and puts the cursor at
        // its end, so switching panels keeps the phone number.
        mCETPasswordPhone.setText(mCETPhone.getText().toString());
        mCETPasswordPhone.setSelection(mCETPasswordPhone.getText().toString().length());
    }

    private void choiceQuickLogin() {
        mLLPasswordContent.setVisibility(View.GONE);
        mLLQuickContent.setVisibility(View.VISIBLE);
        // The reverse of choicePasswordLogin: the number moves back from the password panel.
        mCETPhone.setText(mCETPasswordPhone.getText().toString());
        mCETPhone.setSelection(mCETPhone.getText().toString().length());
    }

    private void passwordLogin() {
        // Needs a phone of at least 11 characters and a non-empty password; unlike the SMS path,
        // spaces are not removed before the number is sent.
        if (mCETPasswordPhone.getText().toString().length() > 0 && mCETPasswordPhone.getText().toString().length() >= 11) {
            if (mPETPassword.getText().toString().length() > 0) {
                mTVPasswordLogin.setText("登录中...");
                // Stays disabled until parsePasswordLogin or onError restores it, so a second tap
                // cannot start another login in parallel.
                mTVPasswordLogin.setEnabled(false);
                DataInterface.passwordLogin(this, mCETPasswordPhone.getText().toString(), mPETPassword.getText().toString());
            } else {
                ToastUtil.show(this, "密码不能为空");
            }
        } else {
            ToastUtil.show(this, "手机号码格式不正确");
        }
    }

    private void forgetPassword() {
        Intent intent = new Intent(this, ForgetPasswordActivity.class);
        startActivity(intent);
    }

    private void sendVerifyCode(int type) {
        // Spaces are removed only here; the length check in getCode ran on the unstripped text.
        DataInterface.newGetCode(this, mCETPhone.getText().toString().replaceAll(" ", ""), type);
    }

    private void goToWebView() {
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("url", "https://agreement-h5.example/sst_user_protocol.html");
        startActivity(intent);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void receiveMessageNotice(final MessageNotice messageNotice) {
        switch (messageNotice.getType()) {
            // Type 0 is also what parsePasswordLogin posts on success, so this screen closes along
            // with any other subscriber.
            case 0://关闭所有activity
                finish();
                break;
        }
    }

    @Override
    public void onSuccess(String result, int requestCode) {
        switch (requestCode) {
            case DataInterface.request_password_login_mark:
                parsePasswordLogin(result);
                break;
            case DataInterface.request_new_get_code_mark:
                parseVerifyCode(result);
                break;
        }
    }

    private void parsePasswordLogin(String result) {
        // A null result is ignored, and the login button stays disabled with its waiting text.
        if (result != null) {
            try {
                NewLoginEntity entity = JsonParserUtil.getSingleBean(result, NewLoginEntity.class);
                // A null entity throws here and lands in the outer catch, which resets the button
                // to the failure text.
                if (entity.getCode() == DataInterface.CODE_SUCCESS_0) {
                    // The login data is saved and the login type recorded as 3 before the notice
                    // is posted and HomeActivity started, so both are stored before other screens
                    // react.
                    SPUtil.saveNewLoginInfo(this, result);
                    MessageNotice messageNotice = new MessageNotice(0);
                    messageNotice.setData(entity);
                    SPUtil.saveLoginType(this, 3);//密码登录
                    // This activity is itself subscribed, so the type 0 notice reaches its own
                    // receiveMessageNotice as well as other open screens.
                    EventBus.getDefault().post(messageNotice);
                    startActivity(new Intent(this, HomeActivity.class));
                    // Closes the one-key login authorization page, then sends updateUserPushId for
                    // the user who is now logged in.
                    OneKeyLoginManager.getInstance().finishAuthActivity();
                    DataInterface.updateUserPushId(this);
                    mTVPasswordLogin.setText("登录成功");
                    mTVPasswordLogin.setEnabled(true);
                    finish();
                    // Kept in its own try so a failure while hiding the keyboard cannot reach the
                    // outer catch, which would show a failure toast after a successful login.
                    try {
                        KeyboardUtil.hideSoftInput(SecondLoginActivity.this);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    ToastUtil.show(this, entity.getMsg());
                    mTVPasswordLogin.setText("登录");
                    mTVPasswordLogin.setEnabled(true);
                }
            } catch (Exception e) {
                ToastUtil.show(this, "登录失败");
                mTVPasswordLogin.setText("登录失败，重新登录");
                mTVPasswordLogin.setEnabled(true);
            }
        }
    }

    private void parseVerifyCode(String result) {
        try {
            VerifyCodeEntity entity = JsonParserUtil.getSingleBean(result, VerifyCodeEntity.class);
            // On success, InputCodeActivity gets the stripped phone number and source 2. The send
            // button is restored so another code can be requested after the user comes back.
            if (entity.getCode() == DataInterface.CODE_SUCCESS_0) {
                Intent intent = new Intent(this, InputCodeActivity.class);
                intent.putExtra("phone", mCETPhone.getText().toString().replaceAll(" ", ""));
                intent.putExtra("source", 2);
                startActivity(intent);
                mTVGetCode.setEnabled(true);
                mTVGetCode.setText("获取短信验证码");
                ToastUtil.show(this, "验证码发送成功");
            } else {
                mTVGetCode.setText("发送失败，重新发送");
                mTVGetCode.setEnabled(true);
                ToastUtil.show(this, entity.getMsg());
            }
        } catch (Exception e) {
            // A parse failure restores the button as a non-zero code does, but shows no toast.
            mTVGetCode.setText("发送失败，重新发送");
            mTVGetCode.setEnabled(true);
            e.printStackTrace();
        }
    }

    @Override
    public void onError(Throwable ex, int requestCode) {
        // Only the button of the request that failed is restored; other request codes are ignored.
        switch (requestCode) {
            case DataInterface.request_password_login_mark:
                mTVPasswordLogin.setText("登录失败，重新登录");
                mTVPasswordLogin.setEnabled(true);
                break;
            case DataInterface.request_new_get_code_mark:
                mTVGetCode.setText("发送失败，重新发送");
                mTVGetCode.setEnabled(true);
                break;
        }
    }

    @Override
    public void onCancelled(int requestCode) {

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Unregistered before super.onDestroy so no notice is delivered to an activity being torn
        // down.
        EventBus.getDefault().unregister(this);
        KeyboardUtil.hideSoftInput(this);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Builds and shows a captcha dialog around the given bitmap, with a refresh icon and a code
     * input field.
     */
    private void showCode(Bitmap codeBitmap) {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
        View view = LayoutInflater.from(SecondLoginActivity.this).inflate(R.layout.user_code_layout, null);
        final VerifyEditText verifyEditText = view.findViewById(R.id.act_input_code_ve_code);
        final ImageView refreshCode = view.findViewById(R.id.user_code_layout_iv_refresh_code);
        mIVCodeImage = view.findViewById(R.id.user_code_layout_iv_code);
        mIVCodeImage.setImageBitmap(codeBitmap);
        refreshCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap makes a new animator that turns the icon 360 degrees every 200 ms and
                // repeats indefinitely; the field then points to the newest one.
                mRotateAnimator = ObjectAnimator.ofFloat(refreshCode, "rotation", 0f, 360f);
                mRotateAnimator.setDuration(200);
                mRotateAnimator.setRepeatCount(ObjectAnimator.INFINITE);
                mRotateAnimator.start();

            }
        });
        // mMaterialDialog is assigned further down, but this listener uses it only once input is
        // complete, after show() has returned.
        verifyEditText.setInputCompleteListener(new VerifyEditText.inputCompleteListener() {
            @Override
            public void inputComplete(VerifyEditText inputEdt, String code) {
                KeyboardUtil.hideSoftInput(SecondLoginActivity.this, verifyEditText);
                mMaterialDialog.dismiss();

            }

            @Override
            public void inputContent(String s) {

            }
        });
        // With canceledOnTouchOutside false and cancelable true, taps outside the dialog leave it
        // open but the back key closes it.
        mMaterialDialog = builder.title("请输入验证码").titleColor(Color.parseColor("#2a2a2a")).titleGravity(GravityEnum.CENTER)
                .customView(view, true)
                .backgroundColorRes(R.color.white)
                .canceledOnTouchOutside(false)
                .cancelable(true)
                .show();
        // Opens the keyboard after the dialog is shown so the code can be typed at once.
        KeyboardUtil.showSoftInput(this);
    }
}
