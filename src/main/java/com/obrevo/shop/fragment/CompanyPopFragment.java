/*
 * Shows a list of suppliers, marks one as selected and broadcasts the choice over EventBus. doInit
 * sets up the RecyclerView adapter and registers for events, and doBusiness requests the supplier
 * list for the current selected id. The HTTP callback parses the reply, decides which entry is
 * selected and refreshes the adapter. Tapping a row reselects it, refetches for that id and posts
 * message 14 with the row; each parsed reply is posted as message 15; a received message 16
 * re-runs the request.
 */
package com.obrevo.shop.fragment;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.obrevo.shop.R;
import com.obrevo.shop.adapter.SupplierInfoAdatper;
import com.obrevo.shop.entity.MessageNotice;
import com.obrevo.shop.entity.SwitchSupplierInfoEntity;
import com.obrevo.shop.http.DataInterface;
import com.obrevo.shop.http.HttpCenter;
import com.obrevo.shop.util.JsonParserUtil;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

/*********公司弹框页面**********/
@ContentView(R.layout.fragment_company_pop)
public class CompanyPopFragment extends BaseFragment implements HttpCenter.XCallBack {
    @ViewInject(R.id.frag_company_rv_list)
    private RecyclerView mRVList;//公司列表

    //数据
    private SupplierInfoAdatper mSupplierInfoAdapter;
    /**
     * Id sent with each request; starts as "0" and is replaced by each tapped supplier's id.
     */
    private String mSelectedSupplierId = "0";
    /**
     * True until the first non-empty successful list arrives; that list's first entry is selected
     * regardless of mSelectedSupplierId.
     */
    private boolean mIsFirstIn = true;

    @Override
    protected void doInit() {
        initAdapter();
        initEventBus();
    }

    @Override
    protected void doBusiness() {
        DataInterface.getSupplierInfo(this, mSelectedSupplierId);
    }

    //初始化EventBus
    private void initEventBus() {
        EventBus.getDefault().register(this);
    }

    //初始化适配器
    private void initAdapter() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        // Starts empty; parseSupplierInfo swaps in the server's list.
        mSupplierInfoAdapter = new SupplierInfoAdatper(R.layout.item_company_pop_layout, new ArrayList<>());
        mRVList.setLayoutManager(layoutManager);
        mRVList.setAdapter(mSupplierInfoAdapter);
        mSupplierInfoAdapter.setOnItemClickListener((adapter, view, position) -> {
            selectedSupplier(position);//选中供货商
        });
    }

    //选中某个供货商
    private void selectedSupplier(int position) {
        // Clear every flag first so that only the tapped row stays selected.
        for (int i = 0; i < mSupplierInfoAdapter.getData().size(); i++) {
            mSupplierInfoAdapter.getData().get(i).setSelected(false);
        }
        mSupplierInfoAdapter.getData().get(position).setSelected(true);
        mSupplierInfoAdapter.notifyDataSetChanged();
        DataInterface.getSupplierInfo(this, mSupplierInfoAdapter.getData().get(position).getId());
        // Remembered so that later requests, and the id matching in parseSupplierInfo, use the
        // tapped supplier.
        mSelectedSupplierId = mSupplierInfoAdapter.getData().get(position).getId();

        //发送通知
        MessageNotice messageNotice = new MessageNotice(14);
        messageNotice.setCommonData(mSupplierInfoAdapter.getData().get(position));
        EventBus.getDefault().post(messageNotice);
    }

    @Override
    public void onSuccess(String result, int requestCode) {
        if (requestCode == DataInterface.request_get_supplier_mark) {//供货商列表信息
            parseSupplierInfo(result);
        }
    }

    private void parseSupplierInfo(String result) {
        try {
            SwitchSupplierInfoEntity switchSupplierInfoEntity = JsonParserUtil.getSingleBean(result, SwitchSupplierInfoEntity.class);
            // Only a success code with a non-empty list changes the adapter; otherwise the old
            // rows stay, though message 15 is still posted below.
            if (switchSupplierInfoEntity.getCode() == DataInterface.CODE_SUCCESS_0) {
                if (switchSupplierInfoEntity.getData().getSuppliers() != null && switchSupplierInfoEntity.getData().getSuppliers().size() > 0) {
                    if (mIsFirstIn) {
                        switchSupplierInfoEntity.getData().getSuppliers().get(0).setSelected(true);
                        switchSupplierInfoEntity.getData().setSelectedSupplierBean(switchSupplierInfoEntity.getData().getSuppliers().get(0));
                        mIsFirstIn = false;
                    } else {
                        // On later replies, the entry whose id equals mSelectedSupplierId is
                        // flagged and the others are cleared. For example, with ids A, B, C and
                        // stored B, only B is selected and recorded as the selected bean.
                        for (int i = 0; i < switchSupplierInfoEntity.getData().getSuppliers().size(); i++) {
                            if (mSelectedSupplierId.equals(switchSupplierInfoEntity.getData().getSuppliers().get(i).getId())) {
                                switchSupplierInfoEntity.getData().setSelectedSupplierBean(switchSupplierInfoEntity.getData().getSuppliers().get(i));
                                switchSupplierInfoEntity.getData().getSuppliers().get(i).setSelected(true);
                            } else {
                                switchSupplierInfoEntity.getData().getSuppliers().get(i).setSelected(false);
                            }
                        }
                        // No id matched, for example because the stored supplier is no longer
                        // listed: the first entry is selected instead, while mSelectedSupplierId
                        // keeps its old value.
                        if (switchSupplierInfoEntity.getData().getSelectedSupplierBean() == null) {
                            switchSupplierInfoEntity.getData().getSuppliers().get(0).setSelected(true);
                            switchSupplierInfoEntity.getData().setSelectedSupplierBean(switchSupplierInfoEntity.getData().getSuppliers().get(0));
                        } else {
                            switchSupplierInfoEntity.getData().getSelectedSupplierBean().setSelected(true);
                        }
                    }

                    mSupplierInfoAdapter.setNewData(switchSupplierInfoEntity.getData().getSuppliers());
                    mSupplierInfoAdapter.notifyDataSetChanged();
                }
            }
            //发送通知
            MessageNotice messageNotice = new MessageNotice(15);
            messageNotice.setCommonData(switchSupplierInfoEntity);
            EventBus.getDefault().post(messageNotice);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReceiveMessage(MessageNotice msgEvent) {
        // Type 16 re-requests the list with the current mSelectedSupplierId, so the current
        // selection is kept if it is still listed.
        if (msgEvent.getType() == 16) {//刷新数据
            doBusiness();
        }
    }

    @Override
    public void onError(Throwable ex, int requestCode) {

    }

    @Override
    public void onDestroy() {
        // Undoes the registration made in doInit, so the bus stops delivering events to this
        // fragment once it is destroyed.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onCancelled(int requestCode) {

    }
}
