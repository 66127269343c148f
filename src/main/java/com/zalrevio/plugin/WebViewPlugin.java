/*
 * Opens in-app web pages and an Alipay page at JavaScript's request, then relays what those
 * screens report back. onExecute starts the activities, while results arrive later as WebEvent
 * messages on the default EventBus, which the plugin joins in initialize and leaves in onDestroy.
 * Share results come through a broadcast receiver that is created when first needed. Results sent
 * to JavaScript carry a numeric code: 1 open, 2 close, 3 refresh, 4 share.
 */
package com.zalrevio.plugin;

import android.text.TextUtils;

import com.zalrevio.core.base.BaseCordovaPlugin;
import com.zalrevio.core.base.CallbackWrapper;
import com.zalrevio.core.utils.GsonInit;
import com.zalrevio.library_webview.activity.ALiPayActivity;
import com.zalrevio.library_webview.activity.WebActivity;
import com.zalrevio.library_webview.bean.ShareResult;
import com.zalrevio.library_webview.bean.WebConfig;
import com.zalrevio.library_webview.bean.WebEvent;
import com.zalrevio.library_webview.receiver.ShareBroadcastReceiver;

import java.util.Locale;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebViewPlugin extends BaseCordovaPlugin implements ShareBroadcastReceiver.OnReceiveCallback {

    /**
     * Created on the first share event and reused after that; it reports results to onReceive.
     */
    private ShareBroadcastReceiver shareReceiver;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        EventBus.getDefault().register(this);
    }

    @Override
    protected boolean onExecute(String action, JSONArray args, CallbackWrapper callback) throws JSONException {
        Action actionType;
        try {
            // An action name outside the Action enum makes onExecute return false rather than
            // reply through the callback.
            actionType = Action.valueOf(action);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return false;
        }

        switch (actionType) {
            case open: {
                WebConfig config = GsonInit.fromJson(args.getJSONObject(0), WebConfig.class);
                // An empty message means the config passed validation; otherwise the message is
                // sent back as the error.
                String msg = config.vaild();
                if (TextUtils.isEmpty(msg)) {
                    WebActivity.start(activity, config);
                } else {
                    callback.error(msg);
                }
                break;
            }
            case openWithAnimation: {
                callback.error("Android端暂不支持");
                break;
            }
            case getAliPayOrderString: {
                String url = args.getJSONObject(0).getString("url");
                // The prefix check accepts both http and https.
                if (TextUtils.isEmpty(url) || !url.startsWith("http")) {
                    callback.error("url地址不合法");
                    return true;
                }
                ALiPayActivity.start(activity, url);
                break;
            }
            default: {
                break;
            }
        }
        return true;
    }

    /**
     * EventBus delivers this on the main thread, so the WebView calls below run there whichever
     * thread posted the event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onWebEvent(WebEvent event) {
        switch (event.code) {
            case WebEvent.OPEN:
                callback.keep(true).success(1, "open");
                break;
            case WebEvent.CLOSE:
                callback.keep(true).success(2, "close");
                break;

            case WebEvent.REFRESH:
                callback.keep(true).success(3, "refresh");
                break;

            case WebEvent.SHARE:
                // The first argument is cast to Integer as the share type; a missing or null
                // argument leaves the receiver untouched.
                if (event.args != null && event.args.length > 0 && event.args[0] != null) {
                    if (shareReceiver == null) {
                        shareReceiver = new ShareBroadcastReceiver(activity, this);
                    }

                    shareReceiver.setShareType((Integer) event.args[0]);
                }
                break;

            case WebEvent.ALIPAY:
                if (event.args == null || event.args.length == 0 || event.args[0] == null) {
                    callback.error(CallbackWrapper.ERROR_DEFAULT, "获取失败,请检查网络或是否是有效的url支付");
                } else {
                    callback.success(event.args[0].toString());
                }
                break;

            case WebEvent.CALL:
                // A call event needs exactly two arguments, a function name and an optional
                // payload; anything else is ignored.
                if (event.args == null || event.args.length != 2) {
                    return;
                }
                Object action = event.args[0];
                if (action == null) {
                    return;
                }
                Object json = event.args[1];
                if (json == null) {
                    webView.loadUrlIntoView(String.format(Locale.getDefault(), "javascript:%s()", action.toString()), false);
                } else {
                    // The payload arrives as a string, not an object: with action f and payload
                    // {"a":1} the page runs f("{\"a\":1}").
                    webView.loadUrlIntoView(String.format(Locale.getDefault(), "javascript:%s(%s)", action.toString(), toJsStringLiteral(json.toString())), false);
                }
                break;

        }
    }

    @Override
    public void onReceive(ShareResult result) {
        callback.keep(true).success(4, GsonInit.toJson(result));
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        if (shareReceiver != null) {shareReceiver.unregisterReceiver();
        }
        super.onDestroy();
    }

    /**
     * Percent signs become %25 so that decoding the javascript: URL gives them back instead of
     * reading them as escapes. U+2028 and U+2029 are escaped because JavaScript can treat them as
     * line breaks inside a string literal.
     */
    private static String toJsStringLiteral(String value) {
        return JSONObject.quote(value)
                .replace("%", "%25")
                .replace("\u2028", "\\u2028")
                .replace("\u2029", "\\u2029");
    }

    private enum Action {
        open, openWithAnimation, getAliPayOrderString
    }
}
