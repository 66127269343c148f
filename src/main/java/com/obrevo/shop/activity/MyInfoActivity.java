/*
 * Read-only screen listing the merchant's stored profile. It loads the login data once through
 * SPUtil.getLoginInfo in onCreate and copies seven fields from its data into text views. It
 * extends AppCompatActivity directly, so views are found by hand and the toolbar's navigation
 * action closes the screen.
 */
package com.obrevo.shop.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.obrevo.shop.R;
import com.obrevo.shop.entity.LoginEntity;
import com.obrevo.shop.util.SPUtil;

public class MyInfoActivity extends AppCompatActivity {

    // 标题
    private Toolbar mToolbar;
    // 商户号
    private TextView mTVMerchantId;
    // 商户简称
    private TextView mTVMerchantShortName;
    // 商户名称
    private TextView mTVMerchantName;
    // 联系人
    private TextView mTVPerson;
    // 联系电话
    private TextView mTVPhone;
    // 联系邮箱
    private TextView mTVEmail;
    // 联系地址
    private TextView mTVAddress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initComponent, or every findViewById there returns null.
        setContentView(R.layout.activity_my_info);

        init();
    }

    private void init() {

        initComponent();

        initData();
    }

    private void initComponent() {

        mToolbar = findViewById(R.id.toolbar);
        mToolbar.setTitle("我的信息");
        // The toolbar navigation icon acts as the back action and simply finishes the screen.
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mTVMerchantId = findViewById(R.id.act_my_info_tv_merchant_id);
        mTVMerchantShortName = findViewById(R.id.act_my_info_tv_merchant_short_name);
        mTVMerchantName = findViewById(R.id.act_my_info_tv_merchant_name);
        mTVPerson = findViewById(R.id.act_my_info_tv_person);
        mTVPhone = findViewById(R.id.act_my_info_tv_phone);
        mTVEmail = findViewById(R.id.act_my_info_tv_email);
        mTVAddress = findViewById(R.id.act_my_info_tv_address);
    }

    private void initData() {
        // With no stored login the method returns without touching the views, so each keeps the
        // text from the layout.
        LoginEntity loginEntity = SPUtil.getLoginInfo(this);
        if (loginEntity != null) {
            // Each text view receives one field of getData() in order: merchant id, short name,
            // name, contact, phone, email and address.
            mTVMerchantId.setText(loginEntity.getData().getMerchId());
            mTVMerchantShortName.setText(loginEntity.getData().getMerchShort());
            mTVMerchantName.setText(loginEntity.getData().getMerchName());
            mTVPerson.setText(loginEntity.getData().getLinkMan());
            mTVPhone.setText(loginEntity.getData().getLinkTel());
            mTVEmail.setText(loginEntity.getData().getEmail());
            mTVAddress.setText(loginEntity.getData().getAddress());
        }

    }
}
