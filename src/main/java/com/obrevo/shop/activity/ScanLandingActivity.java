/*
 * Lets a user start login by scanning a QR code. The scan button asks for the camera permission
 * and then opens NewCaptureActivity under request code 1008. onActivityResult accepts only text
 * that parses as a long, shows the progress bar and sends the text with
 * DataInterface.userInformation. The reply goes through onSuccess into dimensionalCode, which on
 * status 200 opens LoginActivity with the code name, the merchant name and the scanned text, then
 * finishes this screen. The scanned text waits in the result field from the scan until the reply.
 */
package com.obrevo.shop.activity;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;
import com.obrevo.shop.R;
import com.obrevo.shop.entity.CodeEntity;
import com.obrevo.shop.http.DataInterface;
import com.obrevo.shop.http.HttpCenter;
import com.obrevo.shop.util.JsonParserUtil;
import com.obrevo.shop.util.LogUtil;
import com.obrevo.shop.util.ToastUtil;
import com.xys.libzxing.zxing.activity.NewCaptureActivity;

import java.util.List;

public class ScanLandingActivity extends AppCompatActivity implements View.OnClickListener, HttpCenter.XCallBack {
    private Button btn_scan;
    private String result;//二维码数据
    private ProgressBar progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_landing);
        btn_scan = findViewById(R.id.bt_scan);
        progress = findViewById(R.id.progress);
        btn_scan.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        XXPermissions.with(this).permission(Manifest.permission.CAMERA)
                .request(new OnPermissionCallback() {
                    @Override
                    public void onGranted(List<String> permissions, boolean all) {
                        //跳转到扫码界面扫码
                        Intent intent = new Intent(ScanLandingActivity.this, NewCaptureActivity.class);
                        // Request code 1008 is matched again in onActivityResult to pick out this
                        // scan's answer.
                        startActivityForResult(intent, 1008);
                    }

                    @Override
                    public void onDenied(List<String> permissions, boolean never) {
                        // never is true only for a permanent denial; then the system permission
                        // settings page is opened. Otherwise a toast asks the user to grant access
                        // on the next tap.
                        if (never) {
                            LogUtil.d("被永久拒绝授权，请手动授予相机权限");
                            ToastUtil.show(ScanLandingActivity.this, "请手动授予相机权限");
                            // 如果是被拒绝的，那么就跳转到应用权限系统设置页面
                            XXPermissions.startPermissionActivity(ScanLandingActivity.this, permissions);
                        } else {
                            LogUtil.d("获取相机权限失败");
                            ToastUtil.show(ScanLandingActivity.this, "获取相机权限失败，请授权");
                        }
                    }
                });
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1008) {
            if (data != null) {
                // Stored in the field rather than a local because dimensionalCode later forwards
                // it to LoginActivity.
                result = data.getStringExtra("result");

                if (result.equals("")) {
                    Toast.makeText(this, "二维码错误,请重试", Toast.LENGTH_SHORT).show();
                } else {
                    boolean isNumeric = isValidLong(result);//判断二维码是否是数字

                    if (isNumeric) {
                        progress.setVisibility(View.VISIBLE);

                        DataInterface.userInformation(this, result);

                    } else {
                        Toast.makeText(this, "二维码错误,请重试", Toast.LENGTH_SHORT).show();
                    }

                }
            }
        }
    }
    /**
     * Returns true when Long.parseLong accepts the text. "4821" and "-7" pass, while "12ab", an
     * empty string or a 20-digit number beyond the long range throw NumberFormatException and give
     * false.
     */
    public boolean isValidLong(String code){
        try{
            Long.parseLong(code);
        }catch (NumberFormatException e){
            return false;
        }
        return true;
    }

    @Override
    public void onSuccess(String result, int requestCode) {
        if (requestCode == DataInterface.request_shop_get_scan_info_mark) {

            dimensionalCode(result);

        }
    }

    /**
     * 二维码
     *
     */

    private void dimensionalCode(String json) {
        try {
            // Hidden before parsing so the progress bar goes away even when parsing throws.
            progress.setVisibility(View.GONE);
            CodeEntity entity = JsonParserUtil.getSingleBean(json, CodeEntity.class);

            // A null entity shows no message at all; a status other than 200 shows the server's
            // msg and keeps this screen open for another scan.
            if (entity != null) {
                if (entity.getStatus() == DataInterface.CODE_SUCCESS_200) {
                    String codeName = entity.getData().getCodeName();
                    String merchName = entity.getData().getMerchName();
                    Intent intent = new Intent(ScanLandingActivity.this, LoginActivity.class);
                    intent.putExtra("codeName",codeName);
                    intent.putExtra("merchName",merchName);
                    // The reply here is the parameter json, so result is the field holding the
                    // scanned code, not the server reply.
                    intent.putExtra("result",result);

                    startActivity(intent);
                    finish();
                } else {
                    Toast.makeText(this, entity.getMsg(), Toast.LENGTH_SHORT).show();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onError(Throwable ex, int requestCode) {
        // Hides the progress bar so a failed request leaves no spinner behind, and the user can
        // scan again.
        progress.setVisibility(View.GONE);
    }

    @Override
    public void onCancelled(int requestCode) {

    }
}
