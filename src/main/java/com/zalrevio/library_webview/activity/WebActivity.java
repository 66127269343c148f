/*
 * Hosts a configurable in-app browser. start parcels a WebConfig into the intent; onCreate reads
 * it back, initView binds the views and listeners and starts the first load, and processData then
 * styles the navigation bar, progress view, refresh and share controls from the same config. The
 * two client fields feed errors, titles and progress back into those views, with loadError shared
 * between onReceivedError, onPageFinished, the refresh buttons and going back. Share taps land in onItemClick,
 * which creates each share handler lazily; three targets share on an io thread and report through
 * ShareObserver, whose subscriptions stay in disposable until onDestroy. WebEvent codes are posted
 * on creation, closing, refresh, sharing and a close requested by the page.
 */
package com.zalrevio.library_webview.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.zalrevio.library_webview.R;
import com.zalrevio.library_webview.bean.ShareItem;
import com.zalrevio.library_webview.bean.WebConfig;
import com.zalrevio.library_webview.bean.WebEvent;
import com.zalrevio.library_webview.interfaces.OnWebCallEventListener;
import com.zalrevio.library_webview.interfaces.OnWebImageLongClickListener;
import com.zalrevio.library_webview.utils.ShareDialog;
import com.zalrevio.library_webview.utils.ShareInvoke;
import com.zalrevio.library_webview.utils.WebUtils;
import com.zalrevio.library_webview.view.ProgressView;
import com.zalrevio.library_webview.view.XWebView;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;
import java.util.Map;

public class WebActivity extends AppCompatActivity implements View.OnClickListener, OnWebCallEventListener, OnWebImageLongClickListener, ShareDialog.OnItemClickListener {

    /**
     * One intent-extra key is used by both start and onCreate, so the two must stay in step.
     */
    private static final String WEB_CONFIG = "web_config";
    private WebConfig webConfig;

    /**
     * The handlers are opaque objects made only by ShareInvoke factories and only ever passed back
     * to ShareInvoke; each stays null until the first share to its target and is reused
     * afterwards, including in onActivityResult.
     */
    private Object qqShareHandler;
    private Object weixinShareHandler;
    private Object weiboShareHandler;

    /**
     * Collects share subscriptions through ShareObserver.onSubscribe; disposing it in onDestroy
     * stops results from reaching views of a destroyed activity.
     */
    private CompositeDisposable disposable = new CompositeDisposable();

    public static void start(Context context, WebConfig webConfig) {
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra(WEB_CONFIG, webConfig);
        context.startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        // CookieManager is process-wide, so this clears cookies for every WebView in the app, not
        // only this page.
        if (webConfig != null && webConfig.isClearCookie()) {
            CookieManager.getInstance().removeAllCookie();
        }
        if (disposable != null) {
            disposable.dispose();
        }

        // The WebView is detached from its parent before destroy is called, and both run before
        // super.onDestroy.
        if (mContent != null && mWebView != null) {
            mContent.removeView(mWebView);
            mWebView.destroy();
        }

        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The activity must be started through start, because webConfig is dereferenced straight
        // away and a missing extra would throw on the next line.
        webConfig = getIntent().getParcelableExtra(WEB_CONFIG);

        // The orientation is requested before the layout is inflated.
        if (webConfig.isForceLandSpace()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        setContentView(R.layout.activity_web);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Remote debugging of web contents is on only for debuggable builds; the version check
            // is needed because the API exists from KitKat on.
            boolean isOpenDebug = (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
            WebView.setWebContentsDebuggingEnabled(isOpenDebug);
        }

        WebEvent.post(WebEvent.OPEN);

        // initView must run first, since processData uses the view fields it assigns.
        initView();
        processData();
    }

    private XWebView mWebView;
    private ProgressView mProgressView;
    private ImageView mFloatBack, mBack, mClose, mRefreshIcon, mShare;
    private TextView mTitle, mRefreshText;
    private LinearLayout mErrorPage;
    private FrameLayout mContent, mNavBar;
    private ProgressBar mProgressBar;

    private void initView() {
        mWebView = findViewById(R.id.web_view);
        findViewById(R.id.error_check_network).setOnClickListener(this);
        findViewById(R.id.error_refresh_page).setOnClickListener(this);
        mErrorPage = findViewById(R.id.error_page);
        mProgressView = findViewById(R.id.progress_view);
        mFloatBack = findViewById(R.id.float_back);
        mFloatBack.setOnClickListener(this);
        mProgressBar = findViewById(R.id.progress_bar);

        mContent = findViewById(R.id.content);
        mBack = findViewById(R.id.back);
        mBack.setOnClickListener(this);
        mClose = findViewById(R.id.close);
        mClose.setOnClickListener(this);
        mTitle = findViewById(R.id.title);

        mShare = findViewById(R.id.share);
        mShare.setOnClickListener(this);
        mRefreshText = findViewById(R.id.refresh_text);
        mRefreshText.setOnClickListener(this);
        mRefreshIcon = findViewById(R.id.refresh_icon);
        mRefreshIcon.setOnClickListener(this);
        mNavBar = findViewById(R.id.nav_bar);

        mWebView.setAnchorActivity(this);
        mWebView.setWebViewClient(webViewClient);
        mWebView.setWebChromeClient(webChromeClient);
        mWebView.setOnWebImageLongClickListener(this);
        mWebView.setOnWebCallEventListener(this);

        // The fixed Referer header goes only with this first load; reloads and the refresh url
        // loaded later are sent without it.
        Map<String, String> extraHeaders = new HashMap<>();
        extraHeaders.put("Referer", "http://wxpay.wxutil.com");

        mWebView.loadUrl(webConfig.getUrl(), extraHeaders);
    }

    @Override
    public void onClick(View v) {
        // Single click handler for every control; views are told apart by id.
        int id = v.getId();
        if (id == R.id.error_check_network) {
            // Opens the system Wi-Fi settings screen as a new task.
            Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else if (id == R.id.float_back || id == R.id.back) {
            onBackPressed();
        } else if (id == R.id.close) {
            WebEvent.post(WebEvent.CLOSE);
            finish();
        } else if (id == R.id.refresh_text || id == R.id.refresh_icon || id == R.id.error_refresh_page) {
            // loadError is cleared before reloading so that onPageFinished can hide the error page
            // if the new load succeeds.
            loadError = false;
            WebConfig.Refresh refresh = webConfig.getRefresh();
            if (refresh == null || TextUtils.isEmpty(refresh.getUrl())) {
                mWebView.reload();
            } else {
                // Refresh target 2 hands the refresh url to another app through ACTION_VIEW; any
                // other target loads it in this WebView.
                if (refresh.getTarget() == 2) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(refresh.getUrl())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                } else {
                    mWebView.loadUrl(refresh.getUrl());
                }
            }
            // Code 3 is posted whichever refresh path was taken.
            WebEvent.post(WebEvent.REFRESH);
        } else if (id == R.id.share) {
            // The share button is only made visible when webConfig.getShare() is non-null, so the
            // dialog always gets a share config.
            ShareDialog shareDialog = new ShareDialog(this, webConfig.getShare());
            shareDialog.setOnItemClickListener(this);
            shareDialog.show();
        }
    }

    @Override
    public void onBackPressed() {
        // Closing posts code 2 only when there is no web history left to go back through.
        if (mWebView.canGoBack()) {
            // The page gone back to is a new load, which onPageFinished shows unless it fails too.
            loadError = false;
            mWebView.goBack();
        } else {
            WebEvent.post(WebEvent.CLOSE);
            super.onBackPressed();
        }
    }

    /**
     * The drawable is mutated before tinting so the tint does not spread to other views sharing
     * the same drawable state; the view must already hold a drawable and the colour must parse.
     */
    private void tintColor(ImageView imageView, String colorStr) {
        Drawable drawable = imageView.getDrawable();
        drawable = DrawableCompat.wrap(drawable.mutate());
        DrawableCompat.setTintList(drawable, ColorStateList.valueOf(Color.parseColor(colorStr)));
        imageView.setImageDrawable(drawable);
    }

    private void processData() {
        // 浮动返回按钮
        if (webConfig.isShowFloatReturn()) {
            mFloatBack.setVisibility(View.VISIBLE);
            tintColor(mFloatBack, webConfig.getFloatReturnColor());
        }

        // 进度条
        if (!webConfig.isProgressHide()) {
            mProgressView.setVisibility(View.VISIBLE);
            mProgressView.setProgressColor(webConfig.getProgressColor());
        }

        // 刷新按钮
        if (webConfig.isShowRefresh()) {
            mRefreshIcon.setVisibility(View.VISIBLE);
            mRefreshText.setVisibility(View.GONE);
        }

        // 导航
        WebConfig.NavBar navBar = webConfig.getNavBar();
        if (navBar == null) {
            mNavBar.setVisibility(View.GONE);
        } else {
            mNavBar.setVisibility(View.VISIBLE);
            tintColor(mBack, navBar.getBarButtonColor());
            tintColor(mClose, navBar.getBarButtonColor());
            tintColor(mRefreshIcon, navBar.getBarButtonColor());
            tintColor(mShare, navBar.getBarButtonColor());

            mTitle.setText(navBar.getBarTitle());
            mTitle.setTextSize(navBar.getBarFontSize());
            mTitle.setTextColor(Color.parseColor(navBar.getBarTitleColor()));

            // Bar position 1 moves mContent to the front of its parent's child order, above the
            // navigation bar.
            if (navBar.getBarPosition() == 1) {
                mContent.bringToFront();
            }

            // A value starting with # is parsed as a colour; anything else is treated as an image
            // source for Glide and becomes the bar background once the bitmap arrives
            // asynchronously.
            String colorStr = navBar.getBarColor();
            if (colorStr.startsWith("#")) {
                mNavBar.setBackgroundColor(Color.parseColor(colorStr));
            } else {
                Glide.with(this)
                        .load(colorStr)
                        .asBitmap()
                        .into(new SimpleTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                                mNavBar.setBackgroundDrawable(new BitmapDrawable(getResources(), resource));
                            }
                        });
            }
        }

        WebConfig.Refresh refresh = webConfig.getRefresh();
        if (refresh != null) {
            // Without a title the refresh icon image is loaded from iconPath, but its visibility
            // is left as isShowRefresh set it; with a title the styled text replaces the icon.
            if (TextUtils.isEmpty(refresh.getTitle())) {
                Glide.with(this).load(refresh.getIconPath()).into(mRefreshIcon);
            } else {
                mRefreshIcon.setVisibility(View.GONE);
                mRefreshText.setVisibility(View.VISIBLE);
                mRefreshText.setText(refresh.getTitle());
                mRefreshText.setTextSize(refresh.getFontSize());
                mRefreshText.setTextColor(Color.parseColor(refresh.getTitleColor()));
            }
        }

        if (webConfig.getShare() != null) {
            mShare.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Set by onReceivedError only when the error page is enabled, cleared by the refresh buttons
     * and by going back, and read by onPageFinished.
     */
    private boolean loadError;

    private WebViewClient webViewClient = new WebViewClient() {

        // Returning false lets the WebView load every navigation itself.
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return false;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // onPageFinished still fires after a failed load, so loadError is what stops it from
            // hiding the error page shown here.
            if (webConfig.isShowLoadFailView()) {
                // 加载失败
                mErrorPage.setVisibility(View.VISIBLE);
                loadError = true;
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if (!loadError) {
                mErrorPage.setVisibility(View.GONE);
            }
        }
    };

    private WebChromeClient webChromeClient = new WebChromeClient() {
        @Override
        public void onReceivedTitle(WebView view, String title) {
            WebConfig.NavBar navBar = webConfig.getNavBar();
            // The page title fills the bar only when the config supplies no bar title of its own.
            if (navBar == null || TextUtils.isEmpty(navBar.getBarTitle())) {
                mTitle.setText(title);
            }
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            if (mProgressView != null && !webConfig.isProgressHide()) {
                // The progress view hides at 100 and reappears on any lower value, so each new
                // load shows it again.
                if (newProgress == 100) {
                    mProgressView.setVisibility(View.GONE);
                } else {
                    if (mProgressView.getVisibility() == View.GONE) {
                        mProgressView.setVisibility(View.VISIBLE);
                    }
                    mProgressView.setProgress(newProgress);
                }
            }
        }
    };

    @Override
    public void onWebClosed(String result) {
        // The page result is posted as code 6 together with the bound method name only when that
        // name is set; the activity finishes either way.
        if (!TextUtils.isEmpty(webConfig.getBindCallMethod())) {
            WebEvent.post(WebEvent.CALL, webConfig.getBindCallMethod(), result);
        }
        finish();
    }

    @Override
    public void onWebImageLongClick(final WebView webView) {
        // 长按事件
        if (webConfig.isAddImageLongPress()) {
            // For a long-pressed image the hit test extra holds its url; it is read now and kept
            // final for the dialog's confirm listener.
            final String imageUrl = webView.getHitTestResult().getExtra();
            new AlertDialog.Builder(this).setMessage("保存图片到相册？").setNegativeButton("取消", null).setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    WebUtils.saveImage(WebActivity.this, mProgressBar, imageUrl);
                }
            }).show();
        }
    }

    @Override
    public void onItemClick(ShareItem shareItem) {
        WebConfig.Share share = webConfig.getShare();
        if (share == null) {
            return;
        }
        // An empty webpage url is filled with the current page url by writing into the config's
        // Share object, so later shares reuse this first url even after navigating.
        if (TextUtils.isEmpty(share.getWebpageUrl())) {
            share.setWebpageUrl(mWebView.getUrl());
        }

        // wechat and pyq differ only in the boolean passed to shareWebToWeixin; qq and qzone use the
        // same handler with different ShareInvoke calls, weibo uses weiboShareWeb and link copies the
        // url.
        switch (shareItem.getShareType()) {
            case ShareItem.wechat: {
                // Factory exceptions are only printed; a handler left null returns early, which
                // also skips the code 4 post at the end.
                if (weixinShareHandler == null) {
                    try {
                        weixinShareHandler = ShareInvoke.weixinInstance(this);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (weixinShareHandler == null) {
                    return;
                }
                // The share call runs on an io thread and its Boolean result comes back on the
                // main thread to ShareObserver.
                Observable.just(share)
                        .map(new Function<WebConfig.Share, Boolean>() {
                            @Override
                            public Boolean apply(WebConfig.Share share) throws Exception {
                                return ShareInvoke.shareWebToWeixin(weixinShareHandler, false, share);
                            }
                        })
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new ShareObserver());

                break;
            }
            case ShareItem.pyq: {
                if (weixinShareHandler == null) {
                    try {
                        weixinShareHandler = ShareInvoke.weixinInstance(this);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (weixinShareHandler == null) {
                    return;
                }
                Observable.just(share)
                        .map(new Function<WebConfig.Share, Boolean>() {
                            @Override
                            public Boolean apply(WebConfig.Share share) throws Exception {
                                return ShareInvoke.shareWebToWeixin(weixinShareHandler, true, share);
                            }
                        })
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new ShareObserver());

                break;
            }
            case ShareItem.qq: {
                // Unlike the async cases, these shares run synchronously on the main thread, and a
                // missing handler just breaks, so code 4 is still posted.
                if (qqShareHandler == null) {
                    try {
                        qqShareHandler = ShareInvoke.qqInstance(this);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (qqShareHandler != null) {
                    try {
                        ShareInvoke.shareWebToQQ(qqShareHandler, share);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            }
            case ShareItem.qzone: {
                if (qqShareHandler == null) {
                    try {
                        qqShareHandler = ShareInvoke.qqInstance(this);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (qqShareHandler != null) {
                    try {
                        ShareInvoke.shareWebToQZone(qqShareHandler, share);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            }
            case ShareItem.weibo: {
                try {
                    // The factory call sits inside the try here, but the effect is the same: a
                    // failure leaves the handler null and returns before code 4.
                    if (weiboShareHandler == null) {
                        weiboShareHandler = ShareInvoke.weiboInstance(this);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (weiboShareHandler == null) {
                    return;
                }
                Observable.just(share)
                        .map(new Function<WebConfig.Share, Boolean>() {
                            @Override
                            public Boolean apply(WebConfig.Share share) throws Exception {
                                return ShareInvoke.weiboShareWeb(weiboShareHandler, share);
                            }
                        })
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new ShareObserver());
                break;
            }
            case ShareItem.link: {
                ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                if (cmb != null) {
                    // The copied url is the one filled in above when the share config had none.
                    cmb.setPrimaryClip(ClipData.newPlainText(null, share.getWebpageUrl()));
                    Toast.makeText(this, "已复制到剪贴板", Toast.LENGTH_SHORT).show();
                }
                break;
            }
        }

        // Reached after every case except the early returns taken when a handler could not be
        // created.
        WebEvent.post(WebEvent.SHARE, shareItem.getShareType());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results go to whichever share handlers exist; if the first call throws, the second is
        // skipped.
        try {
            if (qqShareHandler != null) {
                ShareInvoke.onActivityResultData(qqShareHandler, requestCode, resultCode, data);
            }
            if (weiboShareHandler != null) {
                ShareInvoke.weiboDoResultIntent(weiboShareHandler, data);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Outside the try, so the WebView always receives the result even when a share handler
        // fails.
        mWebView.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Observable.just emits one value and then completes, so onSubscribe shows the progress bar
     * once and exactly one of onError or onComplete hides it; onNext only reports a false result.
     */
    private class ShareObserver implements Observer<Boolean> {

        @Override
        public void onSubscribe(Disposable d) {
            disposable.add(d);
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onNext(Boolean shared) {
            if (!shared) {
                Toast.makeText(WebActivity.this, "分享失败", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onError(Throwable e) {
            Toast.makeText(WebActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
            mProgressBar.setVisibility(View.GONE);
        }

        @Override
        public void onComplete() {
            mProgressBar.setVisibility(View.GONE);
        }
    }

}
