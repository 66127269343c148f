/*
 * Shows a web page whose URL arrives as the "url" intent extra, in a screen with a title bar and a
 * back button. doInit reads the extra, then sets up and loads the WebView, then wires the back
 * button; this order ensures loadUrl sees the URL. Network images stay blocked until loading
 * reaches 100 percent, and the page title is copied into the header.
 */
package com.obrevo.shop.activity;

import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.obrevo.shop.R;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

/**
 * @description WebViewActivity 加载Url通用activity
 */
@ContentView(R.layout.activity_web_view)
public class WebViewActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Intent extra key that the caller sets to the page address.
     */
    public static final String URL = "url";

    @ViewInject(R.id.act_webview_tv_title)
    private TextView mTVTitle;

    @ViewInject(R.id.act_web_view_webview)
    private WebView mWebView;

    @ViewInject(R.id.act_web_view_iv_back)
    private ImageView mIVBack;

    private String mUrl;

    @Override
    protected void doInit() {
        //获取数据
        initGetData();
        //WebView设置
        initWebView();
        //初始化事件
        initListener();
    }

    private void initGetData() {
        Intent intent = getIntent();
        // Null when the caller sent no extra; there is no fallback.
        mUrl = intent.getStringExtra(URL);
    }

    private void initWebView() {
        mWebView.getSettings().setJavaScriptEnabled(true);

        //WebViewを画面上に拡大表示
        mWebView.getSettings().setLoadWithOverviewMode(true);

        mWebView.getSettings().setUseWideViewPort(true);

        mWebView.setScrollbarFadingEnabled(true);

        // LOAD_NO_CACHE fetches every resource from the network rather than from the HTTP cache.
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        mWebView.getSettings().setDomStorageEnabled(true);

        mWebView.getSettings().setLoadsImagesAutomatically(true);
        // Images are held back during loading and released in onProgressChanged at 100, so text
        // renders first.
        mWebView.getSettings().setBlockNetworkImage(true);
        mWebView.getSettings().setAppCacheEnabled(false);

        mWebView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // Unblocking at 100 loads the held images; a WebView left INVISIBLE is also made
                // visible here.
                if (newProgress >= 100) {
                    mWebView.getSettings().setBlockNetworkImage(false);
                    if (mWebView.getVisibility() == View.INVISIBLE) {
                        mWebView.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                mTVTitle.setText(title);
                super.onReceivedTitle(view, title);
            }
        });

        // setMixedContentMode exists only from API 21, so older devices keep their default
        // handling.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        mWebView.loadUrl(mUrl);
    }

    private void initListener() {
        mIVBack.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.act_web_view_iv_back:
                finish();
                break;
        }
    }

    @Override
    protected void doBusiness() {

    }
}
