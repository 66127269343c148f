/*
 * Confirms a desktop web login from a scanned QR code whose id arrives in the "qCode" Intent
 * extra. doBusiness checks the id with JWTUtils.isPcLoginQrcode and, if the check fails, turns the
 * screen into an error message. The login button sends the id and MyApplication.token through
 * DataInterface.pcScanLogin. The HttpCenter callback routes the reply by request code to
 * onLoginResult, which finishes the screen on a 200 code and otherwise falls into loginFailure.
 * Back and cancel both just close the screen.
 */
package com.obrevo.shop.activity;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.obrevo.shop.R;
import com.obrevo.shop.app.MyApplication;
import com.obrevo.shop.entity.VerifyCodeEntity;
import com.obrevo.shop.http.DataInterface;
import com.obrevo.shop.http.HttpCenter;
import com.obrevo.shop.util.JWTUtils;
import com.obrevo.shop.util.JsonParserUtil;
import com.obrevo.shop.util.LogUtil;
import com.obrevo.shop.util.ToastUtil;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_pc_scan_login)
public class PcScanLoginActivity extends BaseActivity implements View.OnClickListener, HttpCenter.XCallBack {

    @ViewInject(R.id.act_iv_back)
    private ImageView mIVBack;

    @ViewInject(R.id.act_tv_login_tip)
    private TextView mTVLoginTip;//web端登录确认提示

    @ViewInject(R.id.act_tv_login_error_tip)
    private TextView mTVLoginErrorTip;//web端登录错误提示

    @ViewInject(R.id.act_login_btn)
    private Button mBtnLogin;//确认登录Web端

    @ViewInject(R.id.act_tv_login_cancel)
    private TextView mTVLoginCancel;//取消按钮

    @Override
    protected void doInit() {

        initListener();
    }

    @Override
    protected void doBusiness() {

        String qrCodeId = getIntent().getStringExtra("qCode");
        // When the check fails, the confirm and cancel controls become invisible, so login()
        // cannot be reached for this code.
        if (!JWTUtils.isPcLoginQrcode(qrCodeId)) {
            onInvalidQrCode();
            return;//登录的不是pc端Qrcode
        }

    }

    private void initListener() {
        mIVBack.setOnClickListener(this);
        mBtnLogin.setOnClickListener(this);
        mTVLoginCancel.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.act_iv_back:
                finish();
                break;
            case R.id.act_tv_login_cancel:
                finish();
                break;
            case R.id.act_login_btn:
                //Login
                login();
                break;
        }
    }

    private void login() {
        // The id is read from the Intent again here, because nothing is stored from the check in
        // doBusiness.
        String id = getIntent().getStringExtra("qCode");
        LogUtil.d("pc login qrCodeId = "+getIntent().getStringExtra("qCode"));
        DataInterface.pcScanLogin(this, id, MyApplication.token);
    }

    @Override
    public void onSuccess(String result, int requestCode) {
        switch (requestCode) {
            // The scan-login reply is the only request code this screen acts on, for both success
            // and error.
            case DataInterface.request_pc_scan_login_mark:
                onLoginResult(result);
                break;
        }
    }

    @Override
    public void onError(Throwable ex, int requestCode) {

        switch (requestCode) {
            case DataInterface.request_pc_scan_login_mark:
                loginFailure();
                break;
        }

    }

    @Override
    public void onCancelled(int requestCode) {

    }

    private void onLoginResult(String result) {
        try {

            VerifyCodeEntity verifyCodeEntity = JsonParserUtil.getSingleBean(result, VerifyCodeEntity.class);
            // Only CODE_SUCCESS_200 counts as success. Any other code shows the server message as
            // a toast and then switches to the error state.
            if (verifyCodeEntity.getCode() == DataInterface.CODE_SUCCESS_200) {
                ToastUtil.show(this, "pc端登录成功");
                finish();
            } else {
                ToastUtil.show(this, verifyCodeEntity.getMsg());
                loginFailure();
            }


        } catch (Exception e) {
            // Any exception while parsing or reading the reply is treated the same as a rejected
            // login.
            loginFailure();
            e.printStackTrace();
        }
    }

    private void loginFailure() {

        // Swapping the tip for the error text and disabling the button leaves only back or cancel,
        // so a failed attempt cannot be retried on this screen instance.
        mTVLoginTip.setVisibility(View.GONE);
        mTVLoginErrorTip.setVisibility(View.VISIBLE);
        mBtnLogin.setEnabled(false);
    }

    /**
     * Unlike loginFailure, this also hides the cancel text, which leaves the back icon as the only
     * way out.
     */
    private void onInvalidQrCode() {
        mBtnLogin.setVisibility(View.INVISIBLE);
        mTVLoginCancel.setVisibility(View.INVISIBLE);
        mTVLoginTip.setVisibility(View.GONE);
        mTVLoginErrorTip.setVisibility(View.VISIBLE);
        mTVLoginErrorTip.setText("未检测到登录二维码！\n当前扫一扫功能仅用于示例平台门户登录使用。");
    }
}
