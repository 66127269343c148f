/*
 * Shows the members of one supplier team and lets the user switch which supplier's team is shown.
 * doBusiness requests the team data for mSupplierId, and onSuccess hands the parsed response to
 * parseSupplierInfo. The same parser also runs on EventBus messages of type 14's sibling type 15.
 * parseSupplierInfo sets the company label, mSupplierId, mIsAdmin and mStrPermissionList, then
 * refills the list adapter. A CompanyPopFragment kept in the container is shown or hidden by
 * tapping the label or the container. A tapped member opens PersonInfoActivity with that member's
 * ids plus the team-wide admin flag and permission string.
 */
package com.obrevo.shop.activity;

import android.content.Intent;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.obrevo.shop.R;
import com.obrevo.shop.adapter.SupplierMemberInfoAdapter;
import com.obrevo.shop.entity.MessageNotice;
import com.obrevo.shop.entity.SwitchSupplierInfoEntity;
import com.obrevo.shop.fragment.CompanyPopFragment;
import com.obrevo.shop.http.DataInterface;
import com.obrevo.shop.http.HttpCenter;
import com.obrevo.shop.util.JsonParserUtil;
import com.obrevo.shop.util.LogOutUtil;
import com.obrevo.shop.util.ToastUtil;
import com.obrevo.shop.view.LoadingLayout;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_my_team)
public class MyTeamActivity extends BaseActivity implements View.OnClickListener, HttpCenter.XCallBack {

    @ViewInject(R.id.act_my_team_iv_back)
    private ImageView mIVBack;
    @ViewInject(R.id.act_my_team_rv_list)
    private RecyclerView mRVList;
    @ViewInject(R.id.act_my_team_rl_container)
    private RelativeLayout mRLContainer;
    @ViewInject(R.id.act_my_team_tv_company)
    private TextView mTVCompany;
    @ViewInject(R.id.act_my_team_iv_bottom_arrow)
    private ImageView mIVBottomArrow;
    @ViewInject(R.id.act_my_team_btn_modify_phone)
    private Button mBtnModifyPhone;
    @ViewInject(R.id.act_my_team_loading_layout)
    private LoadingLayout mLoadingLayout;
    private SupplierMemberInfoAdapter mSupplierMemberInfoAdapter;
    private FragmentManager mFragmentManager;
    private CompanyPopFragment mCompanyPopFragment;
    /**
     * True until the first successful non-empty response; it decides whether the label comes from
     * the first supplier or from the selected one.
     */
    private boolean isFirstIn = true;
    /**
     * Sent with every request; replaced by parseSupplierInfo or by a type 14 event.
     */
    private String mSupplierId = "0";
    /**
     * Comma-joined permission ids; stays null until a response carries permissions, and is passed
     * unchanged to every opened member.
     */
    private String mStrPermissionList;
    /**
     * Taken from the member row flagged isMe; stays 0 until such a row arrives.
     */
    private int mIsAdmin;

    @Override
    protected void doInit() {
        // initFragmentManager must run before initFragment, which uses mFragmentManager. The
        // adapter must exist before any response is parsed into it.
        initListener();
        initFragmentManager();
        initEvent();
        initAdapter();
        initLoadingLayout();
        initFragment();
    }

    private void initLoadingLayout() {
        // The screen starts in the loading state, and a reload tap re-sends the same request with
        // the current mSupplierId.
        mLoadingLayout.setStatus(LoadingLayout.STATUS_LOADING);
        mLoadingLayout.setOnReloadListener(new LoadingLayout.OnReloadListener() {
            @Override
            public void onReload(View v) {
                mLoadingLayout.setStatus(LoadingLayout.STATUS_LOADING);
                doBusiness();
            }
        });
    }

    @Override
    protected void doBusiness() {
        // Passes this activity along; the reply is handled in onSuccess when its request code
        // matches request_get_supplier_mark.
        DataInterface.getSupplierInfo(this, mSupplierId);//人员列表、公司列表接口
    }

    private void initEvent() {
        // Paired with the unregister in onDestroy; without it onReceiveMessage is never called.
        EventBus.getDefault().register(this);
    }

    private void initAdapter() {
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        mSupplierMemberInfoAdapter = new SupplierMemberInfoAdapter(R.layout.item_team_person, new ArrayList<>());
        mRVList.setLayoutManager(linearLayoutManager);
        mRVList.setAdapter(mSupplierMemberInfoAdapter);
        // position indexes the adapter's current data, so after setNewData the extras reflect the
        // latest list.
        mSupplierMemberInfoAdapter.setOnItemClickListener((adapter, view, position) -> {
            Intent intent = new Intent(MyTeamActivity.this, PersonInfoActivity.class);
            intent.putExtra("supplierId", mSupplierMemberInfoAdapter.getData().get(position).getSupplierId());
            intent.putExtra("memberId", mSupplierMemberInfoAdapter.getData().get(position).getId());
            intent.putExtra("userId", mSupplierMemberInfoAdapter.getData().get(position).getUserId());
            // The permission string and admin flag are the viewer's own values for the whole team,
            // not values of the tapped member.
            intent.putExtra("permissionList", mStrPermissionList);
            intent.putExtra("isMe", mSupplierMemberInfoAdapter.getData().get(position).getIsMe());
            intent.putExtra("isAdmin", mIsAdmin);
            startActivity(intent);
        });

    }

    private void initListener() {
        mIVBack.setOnClickListener(this);
        mTVCompany.setOnClickListener(this);
        mRLContainer.setOnClickListener(this);
        mBtnModifyPhone.setOnClickListener(this);

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.act_my_team_iv_back:
                finish();
                break;
            // Both the container behind the popup and the company label toggle it, so tapping
            // outside the list closes an open popup.
            case R.id.act_my_team_rl_container:
            case R.id.act_my_team_tv_company:
                showHideFragment();
                break;
        }
    }

    private void initFragmentManager() {
        mFragmentManager = getSupportFragmentManager();
    }

    private void initFragment() {
        // The fragment is added already hidden, so the first toggle takes the show branch of
        // showHideFragment rather than the add branch.
        if (mCompanyPopFragment == null) {
            mCompanyPopFragment = new CompanyPopFragment();
        }
        if (!mCompanyPopFragment.isAdded()) {
            FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();
            fragmentTransaction.add(R.id.act_my_team_rl_container, mCompanyPopFragment);
            fragmentTransaction.hide(mCompanyPopFragment);
            fragmentTransaction.commit();
        }
    }

    private void showHideFragment() {
        FragmentTransaction ft = mFragmentManager.beginTransaction();
        if (mCompanyPopFragment == null) {
            mCompanyPopFragment = new CompanyPopFragment();
        }
        // There are three cases. If the fragment is visible, it is hidden, the container is gone
        // and the arrow points down. If it is added but hidden, it is shown. If it is not added,
        // it is added. In both of the last two cases the container is made visible and the arrow
        // points up.
        if (mCompanyPopFragment.isAdded()) {
            if (mCompanyPopFragment.isVisible()) {
                mRLContainer.setVisibility(View.GONE);
                ft.hide(mCompanyPopFragment);
                mIVBottomArrow.setImageResource(R.mipmap.down_arrow);
            } else {
                ft.show(mCompanyPopFragment);
                mRLContainer.setVisibility(View.VISIBLE);
                mIVBottomArrow.setImageResource(R.mipmap.up_arrow);
            }
        } else {
            ft.add(R.id.act_my_team_rl_container, mCompanyPopFragment);
            mRLContainer.setVisibility(View.VISIBLE);
            mIVBottomArrow.setImageResource(R.mipmap.up_arrow);
        }
        ft.commit();
    }

    @Override
    protected void onDestroy() {
        // Unregisters before super.onDestroy so no event reaches a destroyed activity.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onSuccess(String result, int requestCode) {
        //处理成功的结果：供应商人员列表、公司列表
        if (requestCode == DataInterface.request_get_supplier_mark) {
            try {
                // Parse failures are only printed, so the loading layout keeps whatever state it
                // had.
                SwitchSupplierInfoEntity switchSupplierInfoEntity = JsonParserUtil.getSingleBean(result, SwitchSupplierInfoEntity.class);
                parseSupplierInfo(switchSupplierInfoEntity);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void parseSupplierInfo(SwitchSupplierInfoEntity switchSupplierInfoEntity) {
        try {
            if (switchSupplierInfoEntity.getCode() == DataInterface.CODE_SUCCESS_0) {
                mLoadingLayout.setStatus(LoadingLayout.STATUS_SUCCESS);
                // An empty supplier list shows a non-cancelable alert whose button finishes the
                // activity, so nothing below runs.
                if (switchSupplierInfoEntity.getData() == null || switchSupplierInfoEntity.getData().getSuppliers().size() == 0) {
                    showAlert("您当前不是任何供应商团队的成员！");
                    return;
                }
                // On the first response, the first supplier's name and id are adopted, but only
                // when that name is non-empty; otherwise the label and mSupplierId keep their
                // values.
                if (isFirstIn) {
                    if (switchSupplierInfoEntity.getData().getSuppliers().size() >= 1) {
                        if (!TextUtils.isEmpty(switchSupplierInfoEntity.getData().getSuppliers().get(0).getName())) {
                            mTVCompany.setText(switchSupplierInfoEntity.getData().getSuppliers().get(0).getName());
                            mSupplierId = switchSupplierInfoEntity.getData().getSuppliers().get(0).getId();
                        }
                    } else {
                        mTVCompany.setVisibility(View.GONE);
                    }
                    isFirstIn = false;
                } else {
                    // On later responses, the server's selected supplier wins. Without one, each
                    // supplier is marked selected only if its id equals mSupplierId. For example,
                    // with mSupplierId "5" and supplier ids 3 and 5, only the second is marked and
                    // becomes the selected bean.
                    if (switchSupplierInfoEntity.getData().getSelectedSupplierBean() != null && !TextUtils.isEmpty(switchSupplierInfoEntity.getData().getSelectedSupplierBean().getName())) {
                        mTVCompany.setText(switchSupplierInfoEntity.getData().getSelectedSupplierBean().getName());
                        mSupplierId = switchSupplierInfoEntity.getData().getSelectedSupplierBean().getId();
                    } else {
                        for (int i = 0; i < switchSupplierInfoEntity.getData().getSuppliers().size(); i++) {
                            if (mSupplierId.equals(switchSupplierInfoEntity.getData().getSuppliers().get(i).getId())) {
                                switchSupplierInfoEntity.getData().setSelectedSupplierBean(switchSupplierInfoEntity.getData().getSuppliers().get(i));
                                switchSupplierInfoEntity.getData().getSuppliers().get(i).setSelected(true);
                            } else {
                                switchSupplierInfoEntity.getData().getSuppliers().get(i).setSelected(false);
                            }
                        }
                    }
                }
                // If several rows have isMe 1, the last one wins; if none do, the previous
                // mIsAdmin is kept.
                for (int i = 0; i < switchSupplierInfoEntity.getData().getUserSupplierRoles().size(); i++) {
                    if (switchSupplierInfoEntity.getData().getUserSupplierRoles().get(i).getIsMe() == 1) {
                        mIsAdmin = switchSupplierInfoEntity.getData().getUserSupplierRoles().get(i).getIsAdmin();
                    }
                }
                // For permission ids 3 and 7 the loop builds "3,7,", with a trailing comma. A null
                // or empty list keeps the previous string.
                if (switchSupplierInfoEntity.getData().getPermissions() != null && switchSupplierInfoEntity.getData().getPermissions().size() > 0) {
                    StringBuffer ids = new StringBuffer();
                    for (int i = 0; i < switchSupplierInfoEntity.getData().getPermissions().size(); i++) {
                        ids.append(switchSupplierInfoEntity.getData().getPermissions().get(i).getId());
                        ids.append(",");
                    }
                    mStrPermissionList = ids.toString();
                }
                // setNewData replaces the whole list, so a supplier switch shows only the new
                // team.
                mSupplierMemberInfoAdapter.setNewData(switchSupplierInfoEntity.getData().getUserSupplierRoles());
                mSupplierMemberInfoAdapter.notifyDataSetChanged();
            } else if (switchSupplierInfoEntity.getCode() == DataInterface.CODE_LOGIN_OVER_TIME) {
                // An expired login signs the user out instead of showing data.
                LogOutUtil.logOut(this);
            } else if (switchSupplierInfoEntity.getCode() == DataInterface.CODE_SUPPLIER_INFO_NOT_EXIST) {
                showAlert(switchSupplierInfoEntity.getMsg());
            } else if (switchSupplierInfoEntity.getCode() == DataInterface.CODE_NOT_SUPPLIER_MEMBER) {
                showAlert(switchSupplierInfoEntity.getMsg());
            } else {
                // Any other code shows the server message and switches to the error state, whose
                // tap triggers a reload.
                ToastUtil.show(this, switchSupplierInfoEntity.getMsg());
                mLoadingLayout.setStatus(LoadingLayout.STATUS_ERROR);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReceiveMessage(MessageNotice event) {
        // Type 14 toggles the popup, adopts the chosen supplier's name and id, and shows loading.
        // Type 15 parses a response carried in the event. Types 16 and 17 only show loading.
        switch (event.getType()) {
            case 14://选择供应商
                showHideFragment();
                // The cast requires the event's payload to be a SuppliersBean; any other type
                // throws ClassCastException here.
                SwitchSupplierInfoEntity.DataBean.SuppliersBean commonData = (SwitchSupplierInfoEntity.DataBean.SuppliersBean) event.getCommonData();
                mTVCompany.setText(commonData.getName());
                mSupplierId = commonData.getId();
                mLoadingLayout.setStatus(LoadingLayout.STATUS_LOADING);
                break;
            case 15:
                parseSupplierInfo((SwitchSupplierInfoEntity) event.getCommonData());
                break;
            case 16:
            case 17:
                mLoadingLayout.setStatus(LoadingLayout.STATUS_LOADING);
                break;
        }
    }

    private void showAlert(String msg) {
        // Every path that calls showAlert ends the screen, because the dialog cannot be dismissed
        // except by its button, which finishes the activity.
        new MaterialDialog.Builder(this)
                .title("温馨提示")
                .titleGravity(GravityEnum.CENTER)
                .content(msg)
                .positiveText("我知道了")
                .positiveColorRes(R.color.appTheme)
                .cancelable(false)
                .onPositive((dialog, which) -> finish())
                .build()
                .show();
    }

    /**
     * A failed request shows the loading layout's error state, whose tap reloads; cancellations
     * are ignored.
     */
    @Override
    public void onError(Throwable throwable, int requestCode) {
        mLoadingLayout.setStatus(LoadingLayout.STATUS_ERROR);
    }

    @Override
    public void onCancelled(int requestCode) {
    }
}
