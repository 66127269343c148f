/*
 * Loads a URL given to start in a hidden WebView and closes as soon as that page tries to navigate
 * or fails. Either way WebEvent code 5 is posted, carrying the navigation url when there is one,
 * so the result travels as an event rather than an activity result.
 */
package com.zalrevio.library_webview.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zalrevio.library_webview.bean.WebEvent;

public class ALiPayActivity extends AppCompatActivity {

    private static final String ALiPayUrl = "ALiPayUrl";

    /**
     * The string is passed under a fixed extra key that onCreate reads back as the URL to load.
     */
    public static void start(Context context, String aliPayStr) {
        Intent intent = new Intent(context, ALiPayActivity.class);
        intent.putExtra(ALiPayUrl, aliPayStr);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WebView webView = new WebView(this);
        setContentView(webView);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The first navigation the page attempts is reported and blocked by returning
                // true, and the activity finishes without loading it.
                WebEvent.post(WebEvent.ALIPAY, url);
                finish();
                return true;
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                WebEvent.post(WebEvent.ALIPAY);
                finish();
            }
        });
        // The WebView is hidden, so the user never sees the page itself, only the event it causes.
        webView.setVisibility(View.GONE);
        webView.loadUrl(getIntent().getStringExtra(ALiPayUrl));
    }

}
