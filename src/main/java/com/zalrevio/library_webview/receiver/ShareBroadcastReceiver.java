/*
 * Receives local broadcasts from three share plugins and turns each one into a ShareResult handed
 * to a callback. The receiver registers itself in its constructor, so it listens from creation
 * until unregisterReceiver is called. The share type is not read from the broadcast: the caller
 * sets it before sharing, and onReceive copies it into every result.
 */
package com.zalrevio.library_webview.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.zalrevio.library_webview.bean.ShareResult;

public class ShareBroadcastReceiver extends BroadcastReceiver {

    /**
     * Kept so that unregisterReceiver reaches the same LocalBroadcastManager instance that the
     * constructor registered with.
     */
    private Context context;

    /**
     * Starts at 0 until setShareType is called, and is copied unchanged into every result.
     */
    private int shareType;
    private OnReceiveCallback onReceiveCallback;

    public ShareBroadcastReceiver(Context context, OnReceiveCallback onReceiveCallback) {
        this.context = context;
        this.onReceiveCallback = onReceiveCallback;
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.zalrevio.plugin.weixin.ShareHandler");
        intentFilter.addAction("com.zalrevio.plugin.qq.ShareHandler");
        intentFilter.addAction("com.zalrevio.plugin.sinaweibo.ShareHandler");
        // Registering here gives construction a side effect, so each instance needs a matching
        // unregisterReceiver call to stop receiving.
        LocalBroadcastManager.getInstance(this.context).registerReceiver(this, intentFilter);
    }

    public void unregisterReceiver() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
    }

    public void setShareType(int shareType) {
        this.shareType = shareType;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The filter admits only the three plugin actions, so this check only drops null intents
        // or intents without an action.
        if (intent == null || TextUtils.isEmpty(intent.getAction())) {
            return;
        }

        if (onReceiveCallback != null) {
            ShareResult shareResult = new ShareResult();
            // A broadcast without a "code" extra reports -1.
            int code = intent.getIntExtra("code", -1);
            shareResult.setCode(code);
            shareResult.setShareType(this.shareType);
            onReceiveCallback.onReceive(shareResult);
        }
    }

    public interface OnReceiveCallback {

        void onReceive(ShareResult shareResult);

    }

}
