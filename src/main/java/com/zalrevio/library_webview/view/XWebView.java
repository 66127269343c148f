/*
 * Sets up a WebView for web pages and installs its own WebViewClient and WebChromeClient. These
 * forward page, error, progress and title events to the clients the caller sets, because the
 * overridden setters only store the caller's clients. Pages can call a JavaScript object named
 * "webView" to ask the host to close, and long-pressing an image notifies a listener. File chooser
 * requests and tel: links start activities from the anchor Activity, so setAnchorActivity must be
 * called before either can happen. The host must pass its onActivityResult calls to this view so
 * chooser results reach the page.
 */
package com.zalrevio.library_webview.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zalrevio.library_webview.interfaces.OnWebCallEventListener;
import com.zalrevio.library_webview.interfaces.OnWebImageLongClickListener;

public class XWebView extends WebView {

    /**
     * Set only through setAnchorActivity; the tel: links and the file chooser both use it to start
     * activities.
     */
    private Activity activity;
    /**
     * The caller's client receives only the forwarded callbacks: error, page start, page finish
     * and URL loading.
     */
    private WebViewClient mWebViewClient;
    private WebChromeClient mWebChromeClient;
    private OnWebImageLongClickListener mOnWebImageLongClickListener;
    private OnWebCallEventListener mOnWebCallEventListener;
    /**
     * Kept so that the public onActivityResult can route chooser results into the pending upload
     * callbacks.
     */
    private WebChromeClientImpl chromeClientImpl;

    public XWebView(Context context) {
        super(context);
        init(context);
    }

    public XWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public XWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Every constructor calls this method, so a view built from XML or from code gets the same
     * settings and clients.
     */
    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    private void init(Context context) {
        WebSettings webSettings = getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);//js window.open
        webSettings.setAllowFileAccess(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setUseWideViewPort(true);
        webSettings.setSupportMultipleWindows(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setGeolocationEnabled(true);
        // Sets the app cache size to the largest value the setting accepts.
        webSettings.setAppCacheMaxSize(Long.MAX_VALUE);
        webSettings.setPluginState(WebSettings.PluginState.ON_DEMAND);
        webSettings.setLoadWithOverviewMode(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Compatibility mode lets secure pages load some insecure content; the setting exists
            // only from API 21.
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        chromeClientImpl = new WebChromeClientImpl();
        // These calls go to super because this class overrides the setters to only store the
        // caller's clients.
        super.setWebViewClient(new WebViewClientImpl());
        super.setWebChromeClient(chromeClientImpl);
        // Pages reach the bridge as window.webView, for example webView.closeWebview("done").
        addJavascriptInterface(new JSBridge(), "webView");
        setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                WebView.HitTestResult result = getHitTestResult();
                // Only the three image hit types notify the listener; long presses on any other
                // content are ignored here.
                switch (result.getType()) {
                    case HitTestResult.IMAGE_TYPE:
                    case HitTestResult.IMAGE_ANCHOR_TYPE:
                    case HitTestResult.SRC_IMAGE_ANCHOR_TYPE:
                        if (mOnWebImageLongClickListener != null) {
                            mOnWebImageLongClickListener.onWebImageLongClick(XWebView.this);
                        }
                        break;
                }
                // Returning false leaves the long press unconsumed, so the WebView's default
                // long-press handling still runs.
                return false;
            }
        });
    }

    /**
     * The WebView calls these methods on its own background thread, not the UI thread, so the
     * listener must switch threads before touching views.
     */
    public class JSBridge {

        @JavascriptInterface
        public void closeWebview() {
            if (mOnWebCallEventListener != null) {
                // The overload without an argument reports null, so the listener receives null
                // when the page passes no value.
                mOnWebCallEventListener.onWebClosed(null);
            }
        }

        @JavascriptInterface
        public void closeWebview(String param) {
            if (mOnWebCallEventListener != null) {
                mOnWebCallEventListener.onWebClosed(param);
            }
        }

    }

    /**
     * Each override runs the default behaviour first and then forwards the event to the caller's
     * client, when one is set.
     */
    private class WebViewClientImpl extends WebViewClient {

        @Override
        public void onReceivedError(WebView webView, int errorCode, String description, String failUrl) {
            super.onReceivedError(webView, errorCode, description, failUrl);
            if (mWebViewClient != null) {
                mWebViewClient.onReceivedError(webView, errorCode, description, failUrl);
            }
        }

        @Override
        public void onPageStarted(WebView webView, String url, Bitmap favicon) {
            super.onPageStarted(webView, url, favicon);
            if (mWebViewClient != null) {
                mWebViewClient.onPageStarted(webView, url, favicon);
            }
        }

        @Override
        public void onPageFinished(WebView webView, String url) {
            super.onPageFinished(webView, url);
            if (mWebViewClient != null) {
                mWebViewClient.onPageFinished(webView, url);
            }
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Every certificate error cancels the load, and the caller's client is not asked about
            // SSL errors.
            handler.cancel();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            //wap支付直接跳出
            if (url.startsWith("tel:")) {
                // tel: links open the dialer through the anchor Activity, and the WebView does not
                // load them.
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                return true;
            } else if (url.startsWith("weixin://wap/pay?")) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                // WeChat wap payment links go to the WeChat app through the view's context instead
                // of loading in the page.
                getContext().startActivity(intent);
                return true;
            } else if (mWebViewClient != null) {
                // Every other URL is decided by the caller's client; returning false lets the
                // WebView load the URL itself.
                return mWebViewClient.shouldOverrideUrlLoading(webView, url);
            }
            return false;
        }
    }

    private class WebChromeClientImpl extends WebChromeClient {

        /**
         * Holds the single-URI callback from the openFileChooser overloads, while
         * uploadMessageAboveL holds the array callback from onShowFileChooser.
         */
        private ValueCallback<Uri> uploadMessage;
        private ValueCallback<Uri[]> uploadMessageAboveL;

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            if (mWebChromeClient != null) {
                mWebChromeClient.onProgressChanged(view, newProgress);
            }
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            if (mWebChromeClient != null) {
                mWebChromeClient.onReceivedTitle(view, title);
            }
        }


        public void openFileChooser(ValueCallback<Uri> uploadMsg) {
            uploadMessage = uploadMsg;
            openFileChooserActivity();
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
            uploadMessage = uploadMsg;
            openFileChooserActivity();
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
            uploadMessage = uploadMsg;
            openFileChooserActivity();
        }

        /**
         * Returning true tells the WebView that this class will answer filePathCallback later,
         * which happens in onActivityResult.
         */
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
            uploadMessageAboveL = filePathCallback;
            openFileChooserActivity();
            return true;
        }

        private void openFileChooserActivity() {
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("*/*");
            // The request code 10103 must match the check in onActivityResult, or the result is
            // dropped.
            activity.startActivityForResult(Intent.createChooser(i, "选择文件"), 10103);
        }

        private void onActivityResult(int requestCode, int resultCode, Intent intent) {
            if (requestCode != 10103) return;
            // The array callback is checked first. Each callback is cleared after use so it is
            // answered only once; a cancelled chooser answers null, so the page can choose again.
            if (uploadMessageAboveL != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // parseResult returns null when the chooser is cancelled, and otherwise
                    // returns the chosen URIs.
                    uploadMessageAboveL.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intent));
                    uploadMessageAboveL = null;
                }
            } else if (uploadMessage != null) {
                // The legacy callback gets the single returned URI only when the result is
                // RESULT_OK.
                uploadMessage.onReceiveValue(resultCode == Activity.RESULT_OK ? intent.getData() : null);
                uploadMessage = null;
            }
        }
    }

    /**
     * Must be called before the page can trigger a tel: link or a file chooser.
     */
    public void setAnchorActivity(Activity activity) {
        this.activity = activity;
    }

    public void setOnWebImageLongClickListener(OnWebImageLongClickListener onWebImageLongClickListener) {
        this.mOnWebImageLongClickListener = onWebImageLongClickListener;
    }

    @Override
    public void setWebChromeClient(WebChromeClient webChromeClient) {
        // This setter only stores the client; the internal WebChromeClientImpl stays installed and
        // forwards progress and title events to it.
        this.mWebChromeClient = webChromeClient;
    }

    @Override
    public void setWebViewClient(WebViewClient webViewClient) {
        // Stored for forwarding in the same way; the internal WebViewClientImpl stays installed on
        // the view.
        this.mWebViewClient = webViewClient;
    }

    public void setOnWebCallEventListener(OnWebCallEventListener onWebCallEventListener) {
        this.mOnWebCallEventListener = onWebCallEventListener;
    }

    /**
     * The host Activity calls this from its own onActivityResult, and results with any other
     * request code are ignored.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (chromeClientImpl != null) {
            chromeClientImpl.onActivityResult(requestCode, resultCode, data);
        }
    }

}
