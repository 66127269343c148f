/*
 * Shows the user's messages in pages of ten with load-more and starts MysoftCaller when a message
 * is tapped. The list replies and the SDK token replies both return through onSuccess, told apart
 * by flag, and list failures also arrive through onError. pageNum tracks the page last requested
 * and is stepped back on each failure, so the adapter's retry asks for that page again. The header
 * is moved below the display notch, and an expired token on the SDK request leads to a confirm
 * dialog, a one-key login and a waiting dialog.
 */
package com.obrevo.shop.fragment;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.zalrevio.mysoftlib.MysoftCaller;
import com.smarx.notchlib.NotchScreenManager;
import com.obrevo.shop.R;
import com.obrevo.shop.adapter.InfoAdapter;
import com.obrevo.shop.entity.InfoEntity;
import com.obrevo.shop.entity.SDKTokenEntity;
import com.obrevo.shop.http.DataInterface;
import com.obrevo.shop.http.HttpCenter;
import com.obrevo.shop.util.DensityUtil;
import com.obrevo.shop.util.JsonParserUtil;
import com.obrevo.shop.util.LogOutUtil;
import com.obrevo.shop.util.LoginUtils;
import com.obrevo.shop.util.SPUtil;
import com.obrevo.shop.util.ToastUtil;

import java.util.ArrayList;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

import org.json.JSONObject;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.fragment_info)
public class InfoFragment extends BaseFragment implements HttpCenter.XCallBack {

    @ViewInject(R.id.frag_info_rl_top)
    private RelativeLayout mRLTop;
    @ViewInject(R.id.frag_info_rv_list)
    private RecyclerView mRVInfoList;

    /**
     * The pages are 1-based. This value is the last page that was requested; a page that fails
     * steps it back, so a retry asks for that page again.
     */
    private int pageNum = 1;
    private InfoAdapter mInfoAdapter;

    @Override
    protected void doInit() {
        initNotch();//刘海屏兼容
        initAdapter();
    }

    /**
     * 刘海兼容
     */
    private void initNotch() {
        // With a notch the header's top margin becomes the notch's bottom edge, and the last
        // rectangle wins when several are reported; otherwise 24 dp is used. The cast requires the
        // header's parent to be a LinearLayout.
        NotchScreenManager.getInstance().getNotchInfo(getActivity(), notchScreenInfo -> {
            if (notchScreenInfo.hasNotch) {
                for (Rect rect : notchScreenInfo.notchRects) {
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mRLTop.getLayoutParams();
                    layoutParams.topMargin = rect.bottom;
                    mRLTop.setLayoutParams(layoutParams);
                }
            } else {
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mRLTop.getLayoutParams();
                layoutParams.topMargin = DensityUtil.dp2px(getActivity(), 24);
                mRLTop.setLayoutParams(layoutParams);
            }
        });
    }

    /**
     * 讯息适配器
     */
    private void initAdapter() {
        // The adapter starts empty, and each page is appended through addData as its reply
        // arrives.
        mInfoAdapter = new InfoAdapter(R.layout.item_info_list, new ArrayList<>());
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        mRVInfoList.setLayoutManager(linearLayoutManager);
        mRVInfoList.setAdapter(mInfoAdapter);
        // Load-more pre-increments pageNum and turns it into a 0-based offset of ten per page:
        // from pageNum 1 it becomes 2 and asks for offset 10.
        mInfoAdapter.setOnLoadMoreListener(() ->
                DataInterface.getUserMessageInfo(InfoFragment.this, (++pageNum - 1) * 10), mRVInfoList);
        // Every item click requests an SDK token; the clicked item and position are not used.
        mInfoAdapter.setOnItemClickListener((adapter, view, position) -> DataInterface.getSDKToken(InfoFragment.this));
    }

    @Override
    protected void doBusiness() {
        // The first load uses the current pageNum, which gives offset 0 while pageNum is 1.
        DataInterface.getUserMessageInfo(InfoFragment.this, (pageNum - 1) * 10);
    }

    @Override
    public void onSuccess(String httpResult, int flag) {
        switch (flag) {
            case DataInterface.request_get_sdk_token_mark://SDK请求返回
                parseSdkToken(httpResult);
                break;
            case DataInterface.request_get_user_message_list_mark://新消息
                parseUserMessageList(httpResult);
                break;
            default:
                break;
        }
    }

    @Override
    public void onError(Throwable ex, int flag) {
        // Only list failures touch paging: pageNum steps back, for example from 3 to 2, so the
        // retry's pre-increment asks for offset 20 again.
        if (flag == DataInterface.request_get_user_message_list_mark) {
            pageNum--;
            mInfoAdapter.loadMoreFail();
        }
    }

    @Override
    public void onCancelled(int flag) {

    }

    private void parseUserMessageList(String httpResult) {
        try {
            InfoEntity infoEntity =
                    JsonParserUtil.getSingleBean(httpResult, InfoEntity.class);
            if (infoEntity.getCode() == DataInterface.CODE_SUCCESS_0) {
                if (infoEntity.getData().size() > 0) {
                    mInfoAdapter.addData(infoEntity.getData());
                    mInfoAdapter.notifyDataSetChanged();
                    // Marking the load complete lets the adapter trigger the next page when the
                    // user scrolls to the end.
                    mInfoAdapter.loadMoreComplete();
                } else {//无更多
                    // An empty first page means there are no messages at all and shows the empty
                    // view, while an empty later page ends load-more.
                    if (pageNum == 1) {
                        mInfoAdapter.setEmptyView(R.layout.empty_view, mRVInfoList);
                    } else {
                        mInfoAdapter.loadMoreEnd();
                    }
                }
            } else if (infoEntity.getCode() == DataInterface.CODE_LOGIN_OVER_TIME) {
                // An expired login logs out through LogOutUtil here rather than through the dialog
                // used for the token reply.
                LogOutUtil.logOut(getActivity());
            } else {
                // Any other code is handled like a network failure, and the page is stepped back
                // for retry.
                pageNum--;
                mInfoAdapter.loadMoreFail();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 解析sdkToken
     *
     * @param httpResult
     */
    private void parseSdkToken(String httpResult) {
        try {
            SDKTokenEntity sdkTokenEntity =
                    JsonParserUtil.getSingleBean(httpResult, SDKTokenEntity.class);
            // No storage permission is requested here before MysoftCaller starts.
            if (sdkTokenEntity.getErrcode() == DataInterface.CODE_SUCCESS) {
                JSONObject jsonObject = new JSONObject(httpResult);
                MysoftCaller.start(getActivity(),
                        "your_mysoft_app_id",
                        jsonObject.getJSONObject("data")); //跳转明源
            } else if (sdkTokenEntity.getErrcode() == DataInterface.CODE_LOGIN_OVER_TIME) {
                showLoginOverDate(getActivity());
            } else {
                ToastUtil.show(getActivity(), "sdkToken请求失败！");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 登录过期
     *
     * @param context
     */
    private void showLoginOverDate(final Context context) {
        try {
            MaterialDialog.Builder builder = new MaterialDialog.Builder(context);
            builder.title("温馨提示");
            builder.titleColorRes(R.color.color_333333);
            builder.content("您的登录信息已过期，请重新登陆！");
            builder.contentColor(Color.parseColor("#333333"));
            builder.positiveText("确定");
            builder.positiveColorRes(R.color.appTheme);
            builder.backgroundColorRes(R.color.white);
            builder.canceledOnTouchOutside(false);
            builder.cancelable(false);
            // On confirm all three stored login records are cleared, one-key login starts, and a
            // waiting dialog is shown.
            builder.onPositive((dialog, which) -> {
                SPUtil.clearLoginInfo(getActivity());
                SPUtil.clearNewLoginInfo(getActivity());
                SPUtil.clearFunctionType(getActivity());
                LoginUtils.getInstance(getActivity())
                        .jumpOneKeyLogin(getActivity()); //跳登陆
                showLogin();
            });
            builder.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * token过期后等待登陆
     */
    private void showLogin() {
        try {
            // A MaterialProgressBar serves as the custom view of a dialog that cannot be
            // cancelled.
            MaterialProgressBar materialProgressBar = new MaterialProgressBar(getActivity());
            MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
            builder.title("准备重新登陆请稍后...");
            builder.titleColorRes(R.color.color_333333);
            builder.titleGravity(GravityEnum.CENTER);
            builder.backgroundColorRes(R.color.white);
            builder.customView(materialProgressBar, false);
            builder.canceledOnTouchOutside(false);
            builder.cancelable(false);
            builder.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
