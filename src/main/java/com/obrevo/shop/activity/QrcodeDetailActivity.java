/*
 * Fetches a shop code record by the "codeId" Intent extra and shows its name, its discount and a
 * QR image of its id. onCreate wires the views and toolbar back button, reads codeId, then calls
 * DataInterface.codeInformation. The reply arrives in onSuccess, which stores id, name and
 * discount and only then draws the QR code, because generateQrcode encodes the id set there.
 * Status 5003 or 5004 toasts the server message and moves to ScanLandingActivity. Any other result
 * shows a generic toast.
 */
package com.obrevo.shop.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obrevo.shop.R;
import com.obrevo.shop.entity.CodeInformation;
import com.obrevo.shop.http.DataInterface;
import com.obrevo.shop.http.HttpCenter;
import com.obrevo.shop.util.JsonParserUtil;
import com.xys.libzxing.zxing.encoding.EncodingUtils;

/**
 * 生成的qrcode界面
 */

public class QrcodeDetailActivity extends AppCompatActivity implements HttpCenter.XCallBack {

    private Toolbar toolbar;
    private String id;
    private String name;
    private String discount;
    /**
     * This is the key sent to the server. The value actually encoded in the QR image is the id
     * returned in the reply.
     */
    private String codeId;//二维码对应的ID

    //组件
    private ImageView mIVQrcode;
    private TextView mTVQrcodeName;
    private TextView mTVQrcodeDiscount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gen_qrcode);
        init();
    }

    private void init() {
        // Views are found before the request goes out so the reply can fill them, and codeId is
        // read before getDataFromNet uses it.
        initComponent();
        initData();
        getDataFromNet();
    }

    private void getDataFromNet() {
        DataInterface.codeInformation(QrcodeDetailActivity.this, codeId);
    }

    private void initComponent() {
        mIVQrcode = findViewById(R.id.act_gen_qrcode_iv);
        mTVQrcodeName = findViewById(R.id.act_gen_qrcode_name);
        mTVQrcodeDiscount = findViewById(R.id.act_gen_qrcode_discount);

        //拿到Toolbar对象
        Toolbar toolbar = findViewById(R.id.toolbar);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void initData() {
        codeId = getIntent().getStringExtra("codeId");
    }

    //生成二维码
    private void generateQrcode() {
        // Must run after onSuccess has set id, since id is the text encoded into the 700 by 700
        // pixel bitmap.
        Bitmap qrCodeBitmap = EncodingUtils.createQRCode(id, 700, 700, null);

        mIVQrcode.setImageBitmap(qrCodeBitmap);
    }

    @Override
    public void onSuccess(String result, int requestCode) {

        if (requestCode == DataInterface.request_shop_code_information_info_mark) {
            // Starting from null lets a parse exception fall through to the generic "未知的异常" toast.
            CodeInformation codeInformation = null;
            try {
                codeInformation = JsonParserUtil.getSingleBean(result,CodeInformation.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (codeInformation != null && codeInformation.getStatus() == DataInterface.CODE_SUCCESS_200) {
                id = codeInformation.getData().getId();
                name = codeInformation.getData().getName();
                discount = codeInformation.getData().getDiscount();


                mTVQrcodeName.setText(name);
                // The comparison is by string. "1" or "1.0" shows "无折扣", while any other value,
                // e.g. "0.8" or "1.00", is shown as it is.
                mTVQrcodeDiscount.setText(discount.equals("1")||discount.equals("1.0") ? "无折扣" : discount);

                generateQrcode();
            } else if (codeInformation != null && codeInformation.getStatus() == 5003) {

                //code异常
                Toast.makeText(this, codeInformation.getMsg(), Toast.LENGTH_LONG).show();
                // Opens ScanLandingActivity and finishes this screen, so back does not return to
                // the rejected code.
                startActivity(new Intent(QrcodeDetailActivity.this, ScanLandingActivity.class));
                finish();
            } else if (codeInformation != null && codeInformation.getStatus() == 5004) {

                //不可用
                Toast.makeText(this, "" + codeInformation.getMsg(), Toast.LENGTH_LONG).show();
                startActivity(new Intent(QrcodeDetailActivity.this, ScanLandingActivity.class));
                finish();
            } else {
                // For an unrecognised status or an unparseable reply, the screen stays open with
                // no QR image.
                Toast.makeText(this, "未知的异常", Toast.LENGTH_SHORT).show();
            }

        }

    }

    @Override
    public void onError(Throwable ex, int requestCode) {
        // The "" prefix makes a null exception message display as "null" instead of being passed
        // to the toast as a null argument.
        Toast.makeText(this, "" + ex.getMessage(), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onCancelled(int requestCode) {

    }
}
