package com.zalrevio.library_webview.interfaces;

/**
 * The page's window.webView.closeWebview(param) call; it arrives on the WebView's JavaBridge
 * thread. result is the page's parameter, or null when it gave none.
 */
public interface OnWebCallEventListener {

    void onWebClosed(String result);
}
