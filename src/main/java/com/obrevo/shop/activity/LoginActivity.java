/*
 * Signs a merchant in with a password against a scanned code. The intent extras fill in the code
 * and merchant names and supply the code id. The login button sends the code id and password, and
 * the single reply either opens the next screen or restores the button. The button's label and
 * enabled state carry the whole request state between login, parseLogin and onError.
 */
package com.obrevo.shop.activity;

import android.content.Intent;
import android.os.Build;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.TextView;

import com.obrevo.shop.R;
import com.obrevo.shop.entity.LoginEntity;
import com.obrevo.shop.http.DataInterface;
import com.obrevo.shop.http.HttpCenter;
import com.obrevo.shop.util.JsonParserUtil;
import com.obrevo.shop.util.KeyboardUtil;
import com.obrevo.shop.util.ModelUtils;
import com.obrevo.shop.util.SPUtil;
import com.obrevo.shop.util.ToastUtil;
import com.obrevo.shop.view.PasswordEditText;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

/**
 * Legacy ("hotel") merchant login for a scanned payment code. ScanLandingActivity passes
 * "codeName", "merchName" and "result" (the scanned code id); the password goes with the code id
 * to /sxtx/loginApp/. Status 200 saves the code id and the login, then opens NavigationActivity.
 */
@ContentView(R.layout.activity_login)
public class LoginActivity extends BaseActivity implements View.OnClickListener, HttpCenter.XCallBack {
    @ViewInject(R.id.act_login_tv_back)
    private TextView mTVBack;
    @ViewInject(R.id.act_login_tv_code_name)
    private TextView mTVCodeName;
    @ViewInject(R.id.act_login_tv_merch_name)
    private TextView mTVMerchName;
    @ViewInject(R.id.act_login_pet_password)
    private PasswordEditText mPETPassword;
    @ViewInject(R.id.act_login_tv_login)
    private TextView mTVLogin;

    /**
     * Taken from the "result" extra and sent unchanged; a missing extra leaves it null.
     */
    private String mCodeId;

    @Override
    protected void doInit() {
        mCodeId = getIntent().getStringExtra("result");
        mTVCodeName.setText(getIntent().getStringExtra("codeName"));
        mTVMerchName.setText(getIntent().getStringExtra("merchName"));
        mTVBack.setOnClickListener(this);
        mTVLogin.setOnClickListener(this);
        changeSafeEditText();
    }

    private void changeSafeEditText() {
        // Same EMUI workaround as SecondLoginActivity.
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
            case R.id.act_login_tv_back:
                finish();
                break;
            case R.id.act_login_tv_login:
                login();
                break;
        }
    }

    private void login() {
        // Only an empty password is refused; the code id is not checked before sending.
        if (mPETPassword.getText().toString().length() > 0) {
            mTVLogin.setText("登录中...");
            // Stays disabled until the reply or an error resets it.
            mTVLogin.setEnabled(false);
            DataInterface.login(this, mCodeId, mPETPassword.getText().toString());
        } else {
            ToastUtil.show(this, "密码不能为空");
        }
    }

    @Override
    public void onSuccess(String result, int requestCode) {
        // Other request codes are ignored.
        if (requestCode == DataInterface.request_shop_get_login_info_mark) {
            parseLogin(result);
        }
    }

    private void parseLogin(String result) {
        try {
            LoginEntity entity = JsonParserUtil.getSingleBean(result, LoginEntity.class);
            // Success here is status 200, not the code 0 used by the newer logins.
            if (entity.getStatus() == DataInterface.CODE_SUCCESS_200) {
                // NavigationActivity reads both: the code id for the QR detail, the login for the
                // token and the merchant header.
                SPUtil.saveCodeId(this, "codeId", mCodeId);
                SPUtil.saveLoginInfo(this, result);
                startActivity(new Intent(this, NavigationActivity.class));
                // Finishing removes the login screen from the back stack, so back from
                // NavigationActivity does not return here.
                finish();
            } else {
                ToastUtil.show(this, entity.getMsg());
                // A refused login puts back the plain label; only an exception or a network
                // failure shows the retry label.
                mTVLogin.setText("登录");
                mTVLogin.setEnabled(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtil.show(this, "登录失败");
            // A parse failure shows the same retry label that onError uses.
            mTVLogin.setText("登录失败，重新登录");
            mTVLogin.setEnabled(true);
        }
    }

    @Override
    public void onError(Throwable ex, int requestCode) {
        // Resets the button for any request code, since this screen sends only the login.
        mTVLogin.setText("登录失败，重新登录");
        mTVLogin.setEnabled(true);
    }

    @Override
    public void onCancelled(int requestCode) {

    }

    @Override
    protected void onDestroy() {
        // The keyboard may be open over the password field, so it is hidden before teardown.
        KeyboardUtil.hideSoftInput(this);
        super.onDestroy();
    }
}
