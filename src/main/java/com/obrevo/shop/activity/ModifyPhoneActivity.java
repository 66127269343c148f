/*
 * Lets the user change their login phone number in three server steps. Taps on SMS or voice first
 * fetch a captcha image. The digits typed into the captcha dialog are checked together with mToken
 * and mGetCodeType, and a successful check starts the matching countdown. Confirm then submits the
 * new phone and the received code, along with the supplierId and id read from the intent. Every
 * server reply comes back through onSuccess, which routes it by request code. The fields
 * mGetCodeType, mToken, mMaterialDialog and mIVCodeImage carry state between these steps, and a
 * captcha refresh reuses the open dialog.
 */
package com.obrevo.shop.activity;

import android.animation.ObjectAnimator;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.obrevo.shop.R;
import com.obrevo.shop.entity.PicCodeCheckEntity;
import com.obrevo.shop.entity.PicCodeEntity;
import com.obrevo.shop.entity.ResultEntity;
import com.obrevo.shop.http.DataInterface;
import com.obrevo.shop.http.HttpCenter;
import com.obrevo.shop.util.DESUtil;
import com.obrevo.shop.util.JsonParserUtil;
import com.obrevo.shop.util.KeyboardUtil;
import com.obrevo.shop.util.LogOutUtil;
import com.obrevo.shop.util.SPUtil;
import com.obrevo.shop.util.ToastUtil;
import com.obrevo.shop.view.ClearEditText;
import com.obrevo.shop.view.CountDownButtonView;
import com.obrevo.shop.view.CountDownTextView;
import com.obrevo.shop.view.verifyEditText.VerifyEditText;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_modify_phone)
public class ModifyPhoneActivity extends BaseActivity implements View.OnClickListener, HttpCenter.XCallBack {

    @ViewInject(R.id.act_modify_phone_iv_back)
    private ImageView mIVBack;

    @ViewInject(R.id.act_modify_phone_cet_phone)
    private ClearEditText mCETPhone;

    @ViewInject(R.id.act_modify_phone_cet_code)
    private ClearEditText mCETCode;

    @ViewInject(R.id.act_modify_phone_cdbv_send)
    private CountDownButtonView mCDBVSmsButton;

    @ViewInject(R.id.act_modify_phone_tv_voice_code)
    private CountDownTextView mCDTVVoiceCode;

    @ViewInject(R.id.act_modify_phone_btn_confirm)
    private Button mBtnConfirm;

    /**
     * Set by sendSMS or sendVoice before the captcha request. It is later passed to
     * checkPicVerifyCode and picks which countdown parseCheckPicVerifyCode starts.
     */
    private int mGetCodeType;

    /**
     * Token from the latest captcha reply, sent with the typed captcha. Each refresh replaces it,
     * so the token always matches the image on screen.
     */
    private String mToken;

    /**
     * The captcha dialog. parseGetPicVerifyCode reuses it while it is showing instead of opening a
     * second one.
     */
    private MaterialDialog mMaterialDialog;

    /**
     * Image view inside the current captcha dialog. showCode rebinds it each time a dialog is
     * built.
     */
    private ImageView mIVCodeImage;

    /**
     * Phone number stored at login, shown in the result dialog as the number to keep using until
     * the change is approved.
     */
    private String mOldPhone;

    /**
     * Intent extra forwarded to modifyPhone. getStringExtra gives null when the extra is absent.
     */
    private String mSupplierId;

    private String mId;

    /**
     * Created on each refresh tap, which cancels the one before, and cancelled once a new captcha
     * image arrives or a request fails. It repeats forever until then.
     */
    private ObjectAnimator mRotateAnimator;

    /**
     * initIntentData must run before any request, since modifyPhone sends mSupplierId and mId.
     */
    @Override
    protected void doInit() {
        initIntentData();
        initOldPhone();
        initComponent();
        initListener();
    }

    /**
     * Intent extras are copied once here; the "supplierId" and "id" keys must match what the
     * launching screen puts in.
     */
    private void initIntentData() {
        mSupplierId = getIntent().getStringExtra("supplierId");
        mId = getIntent().getStringExtra("id");
    }

    private void initOldPhone() {
        // Read once at startup from the stored new-login info, so a later change to that store is
        // not reflected on this screen.
        mOldPhone = SPUtil.getNewLoginInfo(this).getData().getPhone();
    }

    @Override
    protected void doBusiness() {

    }


    private void initComponent() {

        // Confirm and both send buttons start disabled and greyed until the phone field reaches 11
        // characters.
        mBtnConfirm.setEnabled(false);

        mCDBVSmsButton.setTextColor(Color.parseColor("#b1b1b1"));
        mCDBVSmsButton.setEnabled(false);

        mCDTVVoiceCode.setTextColor(Color.parseColor("#b1b1b1"));
        mCDTVVoiceCode.setEnabled(false);

        mCETPhone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Confirm turns on only when the phone field has at least 11 characters and the
                // code field at least 6. For example, an 11-char phone with a 5-char code leaves
                // it off.
                if (s != null && s.toString().length() >= 11 && mCETCode.getText().toString().length() >= 6) {
                    mBtnConfirm.setBackgroundResource(R.drawable.login_comfirm_button_clicked);
                    mBtnConfirm.setEnabled(true);
                } else {
                    mBtnConfirm.setBackgroundResource(R.drawable.login_comfirm_button_unclicked);
                    mBtnConfirm.setEnabled(false);

                    // While either countdown runs, the send buttons are left as the countdown
                    // views set them, so typing cannot re-enable a button that is counting down.
                    if (mCDBVSmsButton.isCountDown() || mCDTVVoiceCode.isCountDown()) {

                    } else {
                        // Sending needs exactly 11 characters, while confirm accepts 11 or more.
                        // So a 12-char entry greys the send buttons, and confirm still turns on
                        // once the code has 6 characters.
                        if (s.toString().length() == 11) {
                            mCDBVSmsButton.setEnabled(true);
                            mCDBVSmsButton.setTextColor(getResources().getColor(R.color.colorAccent));
                            mCDTVVoiceCode.setEnabled(true);
                            mCDTVVoiceCode.setTextColor(getResources().getColor(R.color.colorAccent));

                        } else {
                            mCDBVSmsButton.setTextColor(Color.parseColor("#b1b1b1"));
                            mCDBVSmsButton.setEnabled(false);
                            mCDTVVoiceCode.setTextColor(Color.parseColor("#b1b1b1"));
                            mCDTVVoiceCode.setEnabled(false);

                        }
                    }

                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        mCETCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // This watcher only toggles confirm; the send buttons depend on the phone field
                // alone.
                if (s != null && s.toString().length() >= 6 && mCETPhone.getText().toString().length() >= 11) {
                    mBtnConfirm.setBackgroundResource(R.drawable.login_comfirm_button_clicked);
                    mBtnConfirm.setEnabled(true);

                } else {
                    mBtnConfirm.setBackgroundResource(R.drawable.login_comfirm_button_unclicked);
                    mBtnConfirm.setEnabled(false);

                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

    }

    private void initListener() {
        mIVBack.setOnClickListener(this);
        mCDBVSmsButton.setOnClickListener(this);
        mCDTVVoiceCode.setOnClickListener(this);
        mBtnConfirm.setOnClickListener(this);
        mIVBack.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.act_modify_phone_iv_back:
                finish();
                break;

            case R.id.act_modify_phone_cdbv_send:
                sendSMS();
                break;

            case R.id.act_modify_phone_tv_voice_code:
                sendVoice();
                break;

            case R.id.act_modify_phone_btn_confirm:
                confirmModify();
                break;
        }
    }

    /**
     * Refused while a voice code countdown is running, so only one code channel is pending at a
     * time. The request is sent only when isClickAllowed() returns true.
     */
    private void sendSMS() {
        if (mCDTVVoiceCode.isCountDown()) {
            ToastUtil.show(this, "请等待接收语音验证码");
        } else {
            // The length is checked first, then isNumeric. Both failures show the same toast.
            if (mCETPhone.getText().length() == 11) {
                if (isNumeric(mCETPhone.getText().toString())) {
                    // The channel is recorded before the captcha fetch, because the later check
                    // request and reply need to know whether SMS or voice was asked for.
                    mGetCodeType = DataInterface.CODE_NEW_TYPE_SMS;
                    if (isClickAllowed()) {
                        // This fetches a captcha image, not the code itself. The code is only
                        // requested when the typed captcha is checked.
                        DataInterface.getPicVerifyCode(this);
                    }

                } else {
                    ToastUtil.show(this, "手机号不正确");
                }
            } else {
                ToastUtil.show(this, "手机号不正确");
            }
        }

    }

    /**
     * Mirrors sendSMS for the voice channel, and is refused while the SMS countdown runs.
     */
    private void sendVoice() {
        if (mCDBVSmsButton.isCountDown()) {
            ToastUtil.show(this, "请等待接收短信验证码");
        } else {
            if (mCETPhone.getText().length() == 11) {
                if (isNumeric(mCETPhone.getText().toString())) {
                    mGetCodeType = DataInterface.CODE_NEW_TYPE_PHONE;
                    if (isClickAllowed()) {
                        DataInterface.getPicVerifyCode(this);
                    }

                } else {
                    ToastUtil.show(this, "手机号不正确");
                }
            } else {
                ToastUtil.show(this, "手机号不正确");
            }
        }

    }

    /**
     * The code's length is enforced only by the watchers that enable this button; here only the
     * phone is validated.
     */
    private void confirmModify() {

        if (mCETPhone.getText().length() == 11) {

            if (isNumeric(mCETPhone.getText().toString())) {

                if (isClickAllowed()) {
                    // Sends the new phone, the typed code, and the two intent values; the reply
                    // arrives as request_modify_phone_mark.
                    DataInterface.modifyPhone(this, mCETPhone.getText().toString(), mCETCode.getText().toString(),
                            mSupplierId, mId);
                }

            } else {
                ToastUtil.show(this, "手机号不正确");
            }

        } else {
            ToastUtil.show(this, "手机号不正确");
        }
    }

    private void parseModifyPhone(String result) {
        try {
            // On code 0 the result dialog is shown; otherwise the server's message is toasted.
            // Parse errors are printed and swallowed.
            ResultEntity resultEntity = JsonParserUtil.getSingleBean(result, ResultEntity.class);
            if (resultEntity.getCode() == DataInterface.CODE_SUCCESS_0) {
                showModifyResult(mOldPhone, mCETPhone.getText().toString());
            } else {
                ToastUtil.show(this, resultEntity.getMsg());
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Spaces are removed, then the whole string must match zero or more digits. So "12 34" gives
     * true, "12a" gives false, null gives false, and an all-space or empty string gives true,
     * because * allows no digits.
     */
    public static boolean isNumeric(String str) {
        if (str != null) {
            str = str.replace(" ", "");
            Pattern pattern = Pattern.compile("[0-9]*");
            Matcher isNum = pattern.matcher(str);
            if (isNum.matches()) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }


    @Override
    public void onSuccess(String result, int requestCode) {
        // Reply codes not listed here, such as one unknown to this screen, are ignored.
        switch (requestCode) {
            // get picture verify code
            case DataInterface.request_get_pic_verify_code_mark:
                parseGetPicVerifyCode(result);
                break;

            // check picture verify code
            case DataInterface.request_check_pic_verify_code_mark:
                parseCheckPicVerifyCode(result);
                break;

            // modify phone
            case DataInterface.request_modify_phone_mark:
                parseModifyPhone(result);
                break;
        }
    }

    private void parseGetPicVerifyCode(String result) {

        try {
            PicCodeEntity picCodeEntity = JsonParserUtil.getSingleBean(result, PicCodeEntity.class);

            if (picCodeEntity.getCode() == DataInterface.CODE_SUCCESS_0) {

                // Kept so the captcha typed later can be checked against this exact image.
                mToken = picCodeEntity.getData().getToken();

                // The captcha arrives DES-encrypted. Decryption yields Base64 text, which is
                // decoded to image bytes and then to a Bitmap.
                String captchaBase64 = DESUtil.decrypt("DES_KEY_PLACEHOLDER", picCodeEntity.getData().getCaptcha());
                byte[] imageBytes = Base64.decode(captchaBase64, Base64.DEFAULT);
                Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);

                // When the dialog is already open this reply came from a refresh, so only the
                // image is swapped and the spinning refresh icon is stopped; otherwise a new
                // dialog is built.
                if ((mMaterialDialog != null && mIVCodeImage != null && mMaterialDialog.isShowing())) {
                    mIVCodeImage.setImageBitmap(bitmap);

                    if (mRotateAnimator != null && mRotateAnimator.isRunning()) {
                        mRotateAnimator.cancel();
                    }

                } else {
                    showCode(bitmap);
                }

            } else if (picCodeEntity.getCode() == DataInterface.CODE_LOGIN_OVER_TIME) {
                // A login-timeout code logs the user out through LogOutUtil instead of showing an
                // error.
                LogOutUtil.logOut(this);

            } else {
                ToastUtil.show(this, picCodeEntity.getMsg());

            }

            // Runs after every parsed reply, whatever its code, so the SMS button label is reset
            // even on failure.
            mCDBVSmsButton.setText("发送验证码");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void parseCheckPicVerifyCode(String result) {

        try {
            PicCodeCheckEntity picCodeCheckEntity = JsonParserUtil.getSingleBean(result, PicCodeCheckEntity.class);

            if (picCodeCheckEntity.getCode() == DataInterface.CODE_SUCCESS_0) {

                ToastUtil.show(this, "验证码发送成功");

                // Any type other than SMS starts the voice countdown, and the countdown then
                // blocks the other channel in sendSMS or sendVoice.
                if (mGetCodeType == DataInterface.CODE_NEW_TYPE_SMS) {
                    mCDBVSmsButton.countDown();
                } else {
                    mCDTVVoiceCode.countDown();
                }


            } else {
                ToastUtil.show(this, picCodeCheckEntity.getMsg());
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCancelled(int requestCode) {
    }

    @Override
    public void onError(Throwable ex, int requestCode) {
        // A network failure stops the refresh spin, but an open captcha dialog stays up so the
        // user can tap refresh again.
        ToastUtil.show(this, "网络连接失败");
        if (mRotateAnimator != null) {
            mRotateAnimator.cancel();
        }
    }

    /**
     * Builds a fresh dialog view each call; mIVCodeImage is pointed at the new image view so later
     * refreshes update this dialog.
     */
    private void  showCode(Bitmap bitmap) {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
        View view = LayoutInflater.from(this).inflate(R.layout.user_code_layout, null);
        final VerifyEditText verifyEditText = view.findViewById(R.id.act_input_code_ve_code);
        verifyEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
        final ImageView refreshCode = view.findViewById(R.id.user_code_layout_iv_refresh_code);
        mIVCodeImage = view.findViewById(R.id.user_code_layout_iv_code);
        mIVCodeImage.setImageBitmap(bitmap);

        refreshCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (mRotateAnimator != null) {
                    mRotateAnimator.cancel();
                }
                // An endless 200 ms full turn gives a spinner until the refetched image or an
                // error stops it.
                mRotateAnimator = ObjectAnimator.ofFloat(refreshCode, "rotation", 0f, 360f);
                mRotateAnimator.setDuration(200);
                mRotateAnimator.setRepeatCount(ObjectAnimator.INFINITE);
                mRotateAnimator.start();

                // The refresh reuses the current mGetCodeType, so the channel chosen earlier is
                // kept.
                DataInterface.getPicVerifyCode(ModifyPhoneActivity.this);

            }
        });


        verifyEditText.setInputCompleteListener(new VerifyEditText.inputCompleteListener() {
            @Override
            public void inputComplete(VerifyEditText text, String content) {
                KeyboardUtil.hideSoftInput(ModifyPhoneActivity.this, verifyEditText);
                // The dialog closes before the check, so after a failed check the user must tap
                // send again to get a new captcha.
                mMaterialDialog.dismiss();

                // The check carries the phone as it is now, the typed digits, the token of the
                // shown image, and the channel.
                DataInterface.checkPicVerifyCode(ModifyPhoneActivity.this, mCETPhone.getText().toString(), content, mToken,
                        mGetCodeType);
            }

            @Override
            public void inputContent(String content) {

            }
        });

        // The dialog can be closed with back but not by touching outside it; the builder's result
        // is stored for reuse by parseGetPicVerifyCode.
        mMaterialDialog = builder.title("请输入验证码")
                .titleColor(Color.parseColor("#2a2a2a"))
                .titleGravity(GravityEnum.CENTER)
                .customView(view, true)
                .backgroundColorRes(R.color.white)
                .canceledOnTouchOutside(false)
                .cancelable(true)
                .show();

        // Opens the keyboard at once so the numeric captcha field can be typed into without a tap.
        KeyboardUtil.showSoftInput(ModifyPhoneActivity.this);

    }

    private void showModifyResult(String oldPhone, String newPhone) {

        // The message names both numbers, and its positive button finishes this activity.
        MaterialDialog dialog = new MaterialDialog.Builder(ModifyPhoneActivity.this)
                .title("温馨提示")
                .titleGravity(GravityEnum.CENTER)
                .positiveText("我知道了")
                .positiveColorRes(R.color.appTheme)
                .content("手机号变更将由开发商进行审核，在审核通过后，新手机号" + newPhone + "才可用来登录，审核前请用老手机号" + mOldPhone + "登录！")
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        finish();
                    }
                })
                .build();

        dialog.show();

    }
}
