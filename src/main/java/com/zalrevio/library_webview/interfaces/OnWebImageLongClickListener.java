package com.zalrevio.library_webview.interfaces;

import android.webkit.WebView;

/**
 * A long press on an image of the page; the web view's hit test result names the image.
 */
public interface OnWebImageLongClickListener {

    void onWebImageLongClick(WebView webView);
}
