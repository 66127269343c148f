/*
 * Drives the home tab: setup styles the status and navigation bars, moves the scan button below
 * any display notch, wires two click listeners and posts a MessageNotice, and doBusiness sends
 * four requests whose replies all return through onSuccess, keyed by flag. Home data fills the
 * banner carousel and the notice list, and a version reply with a download URL is handed to
 * VersionUpdate. The supplier entry requests an SDK token; on success MysoftCaller is started,
 * after a runtime storage permission check on Android 6.0 and later, and on an expired login the
 * user is walked back to login. The scan button asks for the camera, opens a QR capture screen
 * with request code 1008 and passes the scanned text to PcScanLoginActivity.
 */
package com.obrevo.shop.fragment;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.cmic.sso.sdk.widget.LoadingImageView;
import com.gyf.barlibrary.ImmersionBar;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;
import com.valravel.updatelibrary.VersionUpdate;
import com.valravel.updatelibrary.entity.ResultEntity;
import com.zalrevio.mysoftlib.MysoftCaller;
import com.smarx.notchlib.NotchScreenManager;
import com.obrevo.shop.R;
import com.obrevo.shop.activity.NoticeDetailActivity;
import com.obrevo.shop.activity.PcScanLoginActivity;
import com.obrevo.shop.activity.WebViewActivity;
import com.obrevo.shop.adapter.NoticeAdapter;
import com.obrevo.shop.entity.HomeDataEntity;
import com.obrevo.shop.entity.MessageNotice;
import com.obrevo.shop.entity.SDKTokenEntity;
import com.obrevo.shop.http.DataInterface;
import com.obrevo.shop.http.HttpCenter;
import com.obrevo.shop.permission.LCPermissionUtils;
import com.obrevo.shop.util.DensityUtil;
import com.obrevo.shop.util.JsonParserUtil;
import com.obrevo.shop.util.LogUtil;
import com.obrevo.shop.util.LoginUtils;
import com.obrevo.shop.util.SPUtil;
import com.obrevo.shop.util.ToastUtil;
import com.xys.libzxing.zxing.activity.NewCaptureActivity;
import com.youth.banner.Banner;
import com.youth.banner.Transformer;
import com.youth.banner.listener.OnBannerListener;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.fragment_home)  //绑定布局
public class HomeFragment extends BaseFragment implements HttpCenter.XCallBack, View.OnClickListener {

    @ViewInject(R.id.frag_home_banner)
    private Banner mBanner;//轮播图
    @ViewInject(R.id.frag_home_iv_swipe)
    private ImageView mIVSwipe;//扫码
    @ViewInject(R.id.frag_home_tv_enter)
    private TextView mTVSupplier;//供应商入口
    @ViewInject(R.id.frag_home_ll_no_data)
    private LinearLayout mLLNoData;//没有数据
    @ViewInject(R.id.frag_home_rv_notice)
    private RecyclerView mRVNoticeList;//通告列表

    @Override
    protected void doInit() {
        initStatusBar();  //浸入式：是指当设置状态栏全透明后，布局内容可以延伸到状态栏之下，图片可以全屏。
        initNotch();//刘海手机沉浸式
        initListener();
        initEventBus();
        initLoginInfo();
    }

    /**
     * 初始化刘海适配
     */
    private void initNotch() {
        // The notch query answers through a callback, so the margin is applied later; with a notch
        // the scan button's top margin becomes the bottom edge of the notch rectangle, and if
        // several rectangles are reported the last one wins.
        NotchScreenManager.getInstance().getNotchInfo(getActivity(), notchScreenInfo -> {
            if (notchScreenInfo.hasNotch) {
                for (Rect rect : notchScreenInfo.notchRects) {
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mIVSwipe.getLayoutParams();
                    layoutParams.topMargin = rect.bottom;
                    mIVSwipe.setLayoutParams(layoutParams);
                }
            } else {
                // Without a notch a fixed 24 dp, converted to pixels by DensityUtil, keeps the
                // button clear of the status bar, since the immersive bar lets content draw
                // beneath it.
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mIVSwipe.getLayoutParams();
                layoutParams.topMargin = DensityUtil.dp2px(getActivity(), 24);
                mIVSwipe.setLayoutParams(layoutParams);
            }
        });
    }

    /**
     * 初始化状态栏
     */
    private void initStatusBar() {
        // The builder settings below only take effect at init(), so any new setting must be added
        // before that call.
        ImmersionBar immersionBar = ImmersionBar.with(getActivity());
        //如果当前设备支持状态栏字体变色，会设置状态栏字体为黑色，
        //如果当前设备不支持状态栏字体变色，会使当前状态栏alpha为0.2.
        immersionBar.statusBarDarkFont(true, 0.2f);
        immersionBar.statusBarDarkFont(true);   //状态栏，true表示为暗色字体或图标
        immersionBar.navigationBarEnable(true);  // 启用导航栏设置
        immersionBar.navigationBarColor(R.color.white);
        immersionBar.init();  //必须调用该方法，否则不会生效
    }

    /**
     * 初始化用户信息-新接口
     */
    private void initLoginInfo() {
        SPUtil.getNewLoginInfo(getActivity());
    }

    @Override
    protected void doBusiness() {
        // All four requests share this fragment as their callback and are told apart by the flag
        // in onSuccess. Only the home data, SDK token and version replies are handled, so the push-id and unread-message
        // replies are ignored here.
        DataInterface.getHomeData(this);  //获取首页数据接口
        DataInterface.updateUserPushId(this);
        DataInterface.newCheckVersion(this);
        DataInterface.getUnReadMessage(this);
    }

    private void initListener() {
        mTVSupplier.setOnClickListener(this);
        mIVSwipe.setOnClickListener(this);
    }

    /**
     * Posts a MessageNotice carrying code 13 to whichever default EventBus subscribers are
     * registered at that moment.
     */
    private void initEventBus() {
        EventBus.getDefault().post(new MessageNotice(13));
    }

    @Override
    public void onClick(View view) {
        // Only the scan button and the supplier entry get this listener in initListener, so any
        // other id falls through with no action.
        switch (view.getId()) {
            case R.id.frag_home_iv_swipe://扫描登录
                // Camera access is requested at click time, and the scanner is opened only from
                // onGranted.
                XXPermissions.with(this)
                        .permission(Manifest.permission.CAMERA)
                        .request(new OnPermissionCallback() {

                            @Override
                            public void onGranted(List<String> permissions, boolean all) {
                                Intent newIntent = new Intent(getActivity(), NewCaptureActivity.class);
                                // Request code 1008 is matched in onActivityResult, which reads
                                // the scanned text back.
                                startActivityForResult(newIntent, 1008);
                            }

                            @Override
                            public void onDenied(List<String> permissions, boolean never) {
                                // never is true once the user has permanently refused, so the
                                // system settings page for the denied permissions is opened;
                                // otherwise only a toast is shown and the next tap asks again.
                                if (never) {
                                    LogUtil.d("被永久拒绝授权，请手动授予相机权限");
                                    // 如果是被永久拒绝就跳转到应用权限系统设置页面
                                    ToastUtil.show(getActivity(), "请手动授予相机权限");
                                    XXPermissions.startPermissionActivity(getActivity(), permissions);
                                } else {
                                    LogUtil.d("获取相机权限失败");
                                    ToastUtil.show(getActivity(), "获取相机权限失败，请授权");
                                }
                            }
                        });
                break;
            case R.id.frag_home_tv_enter://供应商入口
                // The reply comes back in onSuccess under request_get_sdk_token_mark and is
                // handled by parseSdkToken.
                DataInterface.getSDKToken(this);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 1008 is acted on; every other code just passes through the superclass
        // call above.
        switch (requestCode) {
            case 1008:  //比对扫描登录结果
                // A cancelled scan returns no Intent, so nothing is opened.
                if (data == null)
                    return;
                Intent intent = new Intent(getActivity(), PcScanLoginActivity.class);
                // The scanner returns its decoded text under the "result" key, and it is forwarded
                // unchanged as "qCode".
                intent.putExtra("qCode", data.getStringExtra("result"));
                startActivity(intent);
                break;
            default:
                break;
        }
    }


    @Override
    public void onSuccess(String httpResult, int flag) {
        // Any exception thrown while parsing is caught and printed, so a malformed reply leaves
        // the screen as it was instead of crashing the fragment.
        try {
            switch (flag) {
                case DataInterface.request_home_data_mark://首页数据
                    parseHomeData(httpResult); //解析
                    break;
                case DataInterface.request_get_sdk_token_mark://SDKToken请求
                    parseSdkToken(httpResult);
                    break;
                case DataInterface.request_new_check_version_mark://版本信息
                    parseVersionInfo(httpResult);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Failed and cancelled requests are not reported to the user; the views keep whatever state
     * they already had.
     */
    @Override
    public void onError(Throwable ex, int flag) {
    }

    @Override
    public void onCancelled(int flag) {
    }

    /**
     * 更新版本，返回url后跳转更新
     *
     * @param httpResult
     */
    private void parseVersionInfo(String httpResult) {
        try {
            // A null data object would throw on the next line and be swallowed by the catch, so no
            // update is offered.
            ResultEntity resultEntity = JsonParserUtil.getSingleBean(httpResult, ResultEntity.class);
            // An update is offered only when the server supplies a download URL, and VersionUpdate
            // receives the whole parsed entity.
            if (resultEntity.getData().getDownloadUrl() != null) {
                new VersionUpdate(getActivity()).update(resultEntity);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 拿到首页数据后，对状态码做判断，处理轮播和需求显示
     *
     * @param httpResult
     */
    private void parseHomeData(String httpResult) {
        try {
            HomeDataEntity homeDataEntity =
                    JsonParserUtil.getSingleBean(httpResult, HomeDataEntity.class);
            // Any other code leaves both the banner and the notice area untouched.
            if (homeDataEntity.getCode() == DataInterface.CODE_SUCCESS_0) { //请求成功
                parseBanner(homeDataEntity);
                parseNoticeList(homeDataEntity);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 解析轮播图
     *
     * @param homeDataEntity
     */
    private void parseBanner(HomeDataEntity homeDataEntity) {
        // Image URLs are copied in the same order as the banner entries, so a click position
        // indexes straight back into getBanner().
        List<String> bannerList = new ArrayList<>();
        for (int i = 0; i < homeDataEntity.getData().getBanner().size(); i++) {
            bannerList.add(homeDataEntity.getData().getBanner().get(i).getImageUrl());
        }
        mBanner.setImageLoader(new PicassoImageLoader());
        mBanner.setImages(bannerList);  //添加数据集
        mBanner.setBannerAnimation(Transformer.Accordion); //设置动画
        mBanner.start(); //开始加载数据
        // The listener reads the entity captured here, so each parseBanner call replaces it with
        // one bound to the latest data.
        mBanner.setOnBannerListener(new OnBannerListener() {//设置点击事件
            @Override
            public void OnBannerClick(int position) {
                // Entries with a null or empty jump URL are display only, since TextUtils.isEmpty
                // treats null and "" alike.
                if (!TextUtils.isEmpty(homeDataEntity.getData().getBanner()
                        .get(position).getJumpUrl())) {
                    Intent intent = new Intent(getActivity(), WebViewActivity.class);
                    intent.putExtra("url", homeDataEntity.getData().getBanner()
                            .get(position).getJumpUrl());
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * 解析通告数据
     *
     * @param homeDataEntity
     */
    private void parseNoticeList(final HomeDataEntity homeDataEntity) {
        // An empty notice list shows the no-data layout instead of building the adapter.
        if (homeDataEntity.getData().getNoticeList().size() > 0) {
            mLLNoData.setVisibility(View.GONE);
            // Nested scrolling is turned off so the list moves with its scrolling parent, and
            // setHasFixedSize tells RecyclerView that adapter changes will not alter its own size,
            // saving a layout pass.
            mRVNoticeList.setNestedScrollingEnabled(false);
            mRVNoticeList.setHasFixedSize(true);
            mRVNoticeList.setFocusable(false);
            // The adapter and the click handler below read the same notice list, so a click
            // position maps to the notice that was tapped.
            NoticeAdapter adapter = new NoticeAdapter(R.layout.item_notice_list,
                    homeDataEntity.getData().getNoticeList());
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
            mRVNoticeList.setLayoutManager(linearLayoutManager);
            mRVNoticeList.setAdapter(adapter);
            // The detail screen receives the tapped notice as a sticky EventBus event rather than
            // an Intent extra; EventBus keeps sticky events, so the notice still reaches the
            // activity even though it is posted after startActivity and the activity registers
            // later.
            adapter.setOnItemClickListener((adapter1, view, position) -> {
                startActivity(new Intent(getActivity(), NoticeDetailActivity.class));
                EventBus.getDefault().postSticky(homeDataEntity.getData().getNoticeList().get(position));
            });
        } else {
            mLLNoData.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 解析实体类转json，裸写
     *
     * @param httpResult
     */
    private void parseSdkToken(String httpResult) {
        try {
            SDKTokenEntity sdkTokenEntity =
                    JsonParserUtil.getSingleBean(httpResult, SDKTokenEntity.class);
            // Success here is CODE_SUCCESS compared with getErrcode(), not CODE_SUCCESS_0 as used
            // for the home data.
            if (sdkTokenEntity.getErrcode() == DataInterface.CODE_SUCCESS) {
                // The raw reply is parsed a second time so the "data" object can be handed to
                // MysoftCaller as JSON, and the permission listener below captures this
                // jsonObject.
                JSONObject jsonObject = new JSONObject(httpResult);
                // From API 23 external storage is a runtime permission, so it is requested first
                // with request code 2; the answer arrives in onRequestPermissionsResult, which
                // forwards it to LCPermissionUtils so that this listener is called.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { //判断用户当前的Android版本
                    LCPermissionUtils.requestPermissions(getActivity(),
                            2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            new LCPermissionUtils.OnPermissionListener() {
                                @Override
                                public void onPermissionGranted() {
                                    try {
                                        MysoftCaller.start(getActivity(), "your_mysoft_app_id",
                                                jsonObject.getJSONObject("data")); //跳转明源
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                public void onPermissionDenied(String[] deniedPermissions, boolean never) {
                                    // The dialog text names the storage permission and the feature
                                    // it blocks, built from these two arguments.
                                    showDeniedPermission(getActivity(), "存储", "承建商");
                                }
                            });
                } else {
                    // Below API 23 the permission is granted at install time, so the caller is
                    // started directly.
                    MysoftCaller.start(getActivity(), "your_mysoft_app_id",
                            jsonObject.getJSONObject("data")); //跳转明源
                }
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
        // The dialog ignores back presses and outside touches, so the confirm button is the only
        // way out.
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
            builder.onPositive((dialog, which) -> {
                // All three stored login records are cleared before one-key login starts, so none
                // of the old login stays stored; showLogin then covers this screen with a waiting
                // dialog.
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
     * 显示用户拒绝权限后的提醒
     *
     * @param context        上下文
     * @param permissionName 权限申请名义
     * @param contractorName 名词标识
     */
    private void showDeniedPermission(final Context context, String permissionName, String contractorName) {
        try {
            MaterialDialog.Builder builder = new MaterialDialog.Builder(context);
            builder.title("温馨提示");
            builder.titleColorRes(R.color.color_333333);
            builder.content("您拒绝了使用\"" + permissionName + "\"权限，" + contractorName +
                    "无法正常使用，请到设置中手动开启所需权限。");
            builder.contentColor(Color.parseColor("#333333"));
            builder.positiveText("现在去设置");
            builder.positiveColorRes(R.color.appTheme);
            builder.backgroundColorRes(R.color.white);
            builder.canceledOnTouchOutside(false);
            builder.cancelable(false);
            builder.negativeText("暂不设置");
            builder.negativeColor(Color.parseColor("#dddddd"));
            builder.onPositive(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                    ToastUtil.show(getActivity(), "请到手机设置功能中开启权限");
                }
            }).onNegative(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                    dialog.dismiss();
                }
            }).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * token过期后等待登陆
     */
    private void showLogin() {
        try {
            // The title is centred, a loading view replaces the content and there are no buttons;
            // the dialog cannot be cancelled, so it stays up while the login screen opens.
            MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
            builder.title("准备重新登陆请稍后...");
            builder.titleColorRes(R.color.color_333333);
            builder.titleGravity(GravityEnum.CENTER);
            builder.backgroundColorRes(R.color.white);
            builder.customView(new LoadingImageView(getActivity()), false);
            builder.canceledOnTouchOutside(false);
            builder.cancelable(false);
            builder.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Unregisters this fragment from the default EventBus once it is detached from its
        // activity.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Results are forwarded to LCPermissionUtils so the listener passed from parseSdkToken
        // runs, and the superclass call follows.
        LCPermissionUtils.onRequestPermissionsResult(getActivity(), requestCode, permissions, grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

}
