/*
 * Shows one supplier member's profile and, depending on Intent flags and a permission list, offers
 * delete, hand-over-admin and change-phone actions. initData reads memberId, supplierId, a
 * comma-separated permissionList, isAdmin, isMe and userId from the Intent and sets each action's
 * visibility. doBusiness then requests the member detail. All three network replies come back
 * through onSuccess, keyed by request code. Each parser handles three outcomes: success, a login
 * timeout (logs the user out), and any other code (toasts the message). A successful delete or
 * admin change posts MessageNotice(16) and closes the screen.
 */
package com.obrevo.shop.activity;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.obrevo.shop.R;
import com.obrevo.shop.entity.MessageNotice;
import com.obrevo.shop.entity.PersonEntity;
import com.obrevo.shop.entity.ResultEntity;
import com.obrevo.shop.http.DataInterface;
import com.obrevo.shop.http.HttpCenter;
import com.obrevo.shop.util.CircleImageView;
import com.obrevo.shop.util.JsonParserUtil;
import com.obrevo.shop.util.LogOutUtil;
import com.obrevo.shop.util.ToastUtil;

import org.greenrobot.eventbus.EventBus;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_person_info)
public class PersonInfoActivity extends BaseActivity implements View.OnClickListener, HttpCenter.XCallBack {

    /**
     * These codes are compared as exact strings against the split permissionList entries. For
     * example, "5,7" allows delete and admin change but not phone change.
     */
    private static final String PERMISSION_MODIFY_PHONE = "8";//修改手机号码权限
    private static final String PERMISSION_DELETE_USER = "5";//删除用户权限
    private static final String PERMISSION_CHANGE_ADMIN = "7";//更换管理员权限

    /**
     * Both constants equal 1, but they are compared against different extras, mIsMe and mIsAdmin.
     */
    private static final int IS_ME = 1;//1代表用户本人
    private static final int IS_ADMIN = 1;//1代表管理员

    @ViewInject(R.id.act_person_info_iv_back)
    private ImageView mIVBack;
    @ViewInject(R.id.act_person_info_tv_name)
    private TextView mTVName;
    @ViewInject(R.id.act_person_info_tv_phone)
    private TextView mTVPhone;
    @ViewInject(R.id.act_person_info_tv_position)
    private TextView mTVPosition;
    @ViewInject(R.id.act_person_info_tv_email)
    private TextView mTVEmail;
    @ViewInject(R.id.act_person_info_tv_contact_type)
    private TextView mTVContactType;
    @ViewInject(R.id.act_person_info_tv_inner_account)
    private TextView mTVInnerAccount;
    @ViewInject(R.id.act_person_info_tv_remark)
    private TextView mTVRemark;

    @ViewInject(R.id.act_person_info_iv_head_image)
    private CircleImageView mCIVHeaderImage;//头像

    @ViewInject(R.id.act_person_info_btn_delete_user)
    private Button mBtnDeleteUser;//删除用户按钮

    @ViewInject(R.id.act_person_info_btn_change_admin)
    private Button mBtnChangeAdmin;//更换管理员按钮

    @ViewInject(R.id.act_modify_phone_tv_modify)
    private TextView mTVModifyPhone;//更改手机号码按钮

    /**
     * Stays null when no permissionList extra is given, in which case hasPermission returns false
     * for every code.
     */
    private String[] mStrPermissionList;//权限列表

    private PersonEntity mPersonEntity;//personinfo实体类
    private int mIsMe;//是否是本人：1为本人
    private int mIsAdmin;//是否是管理员：1为管理员
    private String mMemberId;//用户Id
    private String mSupplierId;//供应商Id
    private String mStrPermission;//权限String类型
    /**
     * The change-admin request sends this id, while the delete request sends mMemberId.
     */
    private String mUserId;//更换管理员时使用该id


    @Override
    protected void doInit() {

        initData();

        initListener();
    }

    @Override
    protected void doBusiness() {

        //请求个人信息
        DataInterface.getSupplierMemberDetailInfo(this, mMemberId);

    }

    private void initData() {

        mMemberId = getIntent().getStringExtra("memberId");
        mSupplierId = getIntent().getStringExtra("supplierId");
        mStrPermission = getIntent().getStringExtra("permissionList");
        // A missing isAdmin or isMe extra defaults to 0, which hides every action because each one
        // needs isAdmin equal to 1.
        mIsAdmin = getIntent().getIntExtra("isAdmin", 0);
        mIsMe = getIntent().getIntExtra("isMe", 0);
        mUserId = getIntent().getStringExtra("userId");//更换管理员时使用

        if (mStrPermission != null) {
            // Entries are matched verbatim, so codes must appear without surrounding spaces, e.g.
            // "5,7" rather than "5, 7".
            mStrPermissionList = mStrPermission.split(",");
        }

        //是否显示删除用户按钮
        if (mIsAdmin == IS_ADMIN && mIsMe != IS_ME && hasPermission(PERMISSION_DELETE_USER)) {
            mBtnDeleteUser.setVisibility(View.VISIBLE);
        } else {
            mBtnDeleteUser.setVisibility(View.GONE);
        }

        //是否显示更换管理员按钮
        if (mIsAdmin == IS_ADMIN && mIsMe != IS_ME && hasPermission(PERMISSION_CHANGE_ADMIN)) {
            mBtnChangeAdmin.setVisibility(View.VISIBLE);
        } else {
            mBtnChangeAdmin.setVisibility(View.GONE);
        }

        //是否显示更改手机号码按钮
        if (mIsAdmin == IS_ADMIN &&hasPermission(PERMISSION_MODIFY_PHONE)) {
            mTVModifyPhone.setVisibility(View.VISIBLE);
        } else {
            mTVModifyPhone.setVisibility(View.GONE);

        }
    }

    private void initListener() {

        mCIVHeaderImage.setOnClickListener(this);
        mIVBack.setOnClickListener(this);
        mBtnDeleteUser.setOnClickListener(this);
        mBtnChangeAdmin.setOnClickListener(this);
        mTVModifyPhone.setOnClickListener(this);
    }

    /**
     * 判断某个权限是否拥有
     */
    private boolean hasPermission(String value) {
        // A linear scan over the split entries, returning true at the first exact match.
        if (mStrPermissionList != null) {
            for (int i = 0; i < mStrPermissionList.length; i++) {
                if (value.equals(mStrPermissionList[i])) {
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.act_person_info_iv_back:
                finish();
                break;
            case R.id.act_person_info_btn_delete_user:

                //弹出删除Alert
                showDeleteAlert();

                break;

            case R.id.act_person_info_btn_change_admin:

                //弹出更换管理员Alert
                showChangeAlert();

                break;
            case R.id.act_modify_phone_tv_modify:
                modifyPhone();//点击修改手机号码
                break;

        }
    }

    /**
     * 修改手机号码
     */
    private void modifyPhone() {

        // The admin flag is checked again before launching. supplierId and the member id (under
        // the key "id") are passed on.
        if (mIsAdmin == IS_ADMIN) {
            Intent intent = new Intent(this, ModifyPhoneActivity.class);
            intent.putExtra("supplierId", mSupplierId);
            intent.putExtra("id", mMemberId);
            startActivity(intent);
        }
    }

    @Override
    public void onSuccess(String result, int requestCode) {

        // Every request from this screen shares one callback, so routing relies on each
        // DataInterface call reporting its own request code.
        switch (requestCode) {
            case DataInterface.request_get_supplier_member_info_mark://人员信息
                parseMemberInfo(result);
                break;
            case DataInterface.request_delete_supplier_member_mark://删除供应商组员
                parseDeleteSupplierMember(result);
                break;
            case DataInterface.request_change_supplier_admin_mark://更改管理员
                parseChangeSupplierMember(result);
                break;
        }

    }

    /**
     * Network failures are not reported here, and the screen keeps whatever it already shows.
     */
    @Override
    public void onError(Throwable ex, int requestCode) {


    }

    @Override
    public void onCancelled(int requestCode) {

    }

    /**
     * 删除供应商组员
     */
    private void parseDeleteSupplierMember(String result) {
        try {
            ResultEntity resultEntity = JsonParserUtil.getSingleBean(result, ResultEntity.class);
            // Success on this screen is CODE_SUCCESS_0, whereas the scan-login screen checks a 200
            // code.
            if (resultEntity.getCode() == DataInterface.CODE_SUCCESS_0) {
                ToastUtil.show(this, resultEntity.getMsg());
                // The notice is posted before finish so other subscribers can react to the
                // removal. This activity has no subscriber methods of its own.
                EventBus.getDefault().post(new MessageNotice(16));
                finish();
            } else if (resultEntity.getCode() == DataInterface.CODE_LOGIN_OVER_TIME) {
                // A login timeout ends the session through LogOutUtil instead of showing the
                // server message.
                LogOutUtil.logOut(this);
            } else {
                ToastUtil.show(this, resultEntity.getMsg());
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 更换超级管理员
     */
    private void parseChangeSupplierMember(String result) {
        try {
            ResultEntity resultEntity = JsonParserUtil.getSingleBean(result, ResultEntity.class);
            // Same three outcomes as the delete reply, including the same MessageNotice(16) on
            // success.
            if (resultEntity.getCode() == DataInterface.CODE_SUCCESS_0) {
                ToastUtil.show(this, resultEntity.getMsg());
                EventBus.getDefault().post(new MessageNotice(16));
                finish();
            } else if (resultEntity.getCode() == DataInterface.CODE_LOGIN_OVER_TIME) {
                LogOutUtil.logOut(this);
            } else {
                ToastUtil.show(this, resultEntity.getMsg());
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    //解析数据
    private void parseMemberInfo(String result) {

        try {
            mPersonEntity = JsonParserUtil.getSingleBean(result, PersonEntity.class);
            // mPersonEntity is kept as a field, but only the views below are filled from it here.
            if (mPersonEntity.getCode() == DataInterface.CODE_SUCCESS_0) {

                //名字
                if (!TextUtils.isEmpty(mPersonEntity.getData().getNickName())) {
                    mTVName.setText(mPersonEntity.getData().getNickName());
                } else {
                    mTVName.setText("未设置");
                }

                //手机号码
                if (!TextUtils.isEmpty(mPersonEntity.getData().getPhone())) {
                    mTVPhone.setText(mPersonEntity.getData().getPhone());
                } else {
                    mTVPhone.setText("未设置");
                }

                //职位
                if (!TextUtils.isEmpty(mPersonEntity.getData().getPost())) {
                    mTVPosition.setText(mPersonEntity.getData().getPost());
                } else {
                    mTVPosition.setText("未设置");
                }

                //邮箱
                if (!TextUtils.isEmpty(mPersonEntity.getData().getEmail())) {
                    mTVEmail.setText(mPersonEntity.getData().getEmail());
                } else {
                    mTVEmail.setText("未设置");
                }

                //联系方式
                if (!TextUtils.isEmpty(mPersonEntity.getData().getLinkType())) {
                    mTVContactType.setText(mPersonEntity.getData().getLinkType());
                } else {
                    mTVContactType.setText("未设置");
                }

                //内部账号
                if (!TextUtils.isEmpty(mPersonEntity.getData().getInnerAccount())) {
                    mTVInnerAccount.setText(mPersonEntity.getData().getInnerAccount());
                } else {
                    mTVInnerAccount.setText("未设置");
                }

                //备注
                if (!TextUtils.isEmpty(mPersonEntity.getData().getRemark())) {
                    mTVRemark.setText(mPersonEntity.getData().getRemark());
                } else {
                    mTVRemark.setText("未设置");
                }
            } else if (mPersonEntity.getCode() == DataInterface.CODE_LOGIN_OVER_TIME) {
                LogOutUtil.logOut(this);
            } else {
                ToastUtil.show(this, mPersonEntity.getMsg());
            }

        } catch (Exception e) {
            // A parse failure leaves the profile fields as laid out, with no message to the user.
            e.printStackTrace();
        }

    }


    //回调数据
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // No result is handled; the call only passes through to the superclass.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        // Unregisters before super.onDestroy so the bus releases this activity.
        EventBus.getDefault().unregister(this);//反注册
        super.onDestroy();
    }

    /**
     * 弹出确定删除Alert
     */
    private void showDeleteAlert() {
        // The dialog cannot be cancelled, so only its two buttons close it. Only the positive
        // button sends the delete request with mMemberId and mSupplierId, and its reply arrives in
        // onSuccess.
        new MaterialDialog.Builder(this)
                .title("温馨提示")
                .titleGravity(GravityEnum.CENTER)
                .content("确定要移除该用户？")
                .positiveText("确定")
                .positiveColorRes(R.color.appTheme)
                .negativeText("取消")
                .cancelable(false)
                .negativeColorRes(R.color.appTheme)
                .onPositive((dialog, which) -> {
                    DataInterface.deleteSupplierMember(PersonInfoActivity.this, mMemberId, mSupplierId);
                }).build().show();

    }

    /**
     * 弹出更换超级管理员Alert
     */
    private void showChangeAlert() {
        new MaterialDialog.Builder(this)
                .title("温馨提示")
                .titleGravity(GravityEnum.CENTER)
                .content("确认移交给新管理员？")
                .positiveText("确定")
                .positiveColorRes(R.color.appTheme)
                .negativeText("取消")
                .cancelable(false)
                .negativeColorRes(R.color.appTheme)
                .onPositive((dialog, which) -> {
                    // Sends mUserId rather than mMemberId, together with the supplier id.
                    DataInterface.changeSupplierMember(PersonInfoActivity.this, mUserId, mSupplierId);
                }).build().show();
    }
}
