package com.obrevo.shop;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.obrevo.shop.http.DataInterface;
import com.obrevo.shop.http.HttpCenter;
import com.obrevo.shop.util.LogOutUtil;
import com.obrevo.shop.util.LoginUtils;
import com.obrevo.shop.util.SPUtil;
import com.squareup.picasso.PicassoProvider;
import com.zalrevio.mysoftlib.MysoftActivity;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import standin.ServiceStandIn;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Shared steps of the tests: the servers' stand-in, waiting for replies, finding what the screen shows. */
final class TestSupport {

    private TestSupport() {
    }

    /**
     * Starts the servers' stand-in once, installs the manifest's Picasso provider as the system
     * does before the app starts (Robolectric leaves that out), and forgets what the statics held
     * from an earlier test.
     */
    static void startServers() {
        ServiceStandIn.start();
        ServiceStandIn.down(false);
        Robolectric.setupContentProvider(PicassoProvider.class, "com.obrevo.shop.com.squareup.picasso");
        // Shared storage mounted, its public folders under its root, as on a device.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageDirectory(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getParentFile().toPath());
        ReflectionHelpers.setStaticField(LoginUtils.class, "instance", null);
        ReflectionHelpers.setStaticField(LogOutUtil.class, "mMaterialDialog", null);
        // A new process: no subscriber of an earlier test's screens is left on the event bus.
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
        // FileProvider keeps each authority's roots, made from the folders of the test that asked first.
        ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(android.support.v4.content.FileProvider.class, "sCache").clear();
    }

    /** Opens the hybrid host on the your_mysoft_app_id bundle, as the plugin tests use it, with its page loaded. */
    static MysoftActivity openHost() {
        Intent open = new Intent(RuntimeEnvironment.getApplication(), MysoftActivity.class)
                .putExtra("identifier", "your_mysoft_app_id").putExtra("sdk_args", "{}");
        MysoftActivity host = Robolectric.buildActivity(MysoftActivity.class, open).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        pageLoaded(host);
        return host;
    }

    /**
     * Tells Cordova that the host's page has loaded, as the WebView would (Robolectric's loads no
     * page). Otherwise Cordova's 20 s load timeout shows "Application Error" during a later test.
     */
    static void pageLoaded(CordovaActivity host) {
        WebView view = webView(host);
        await(() -> view.getUrl() != null);
        shadowOf(view).getWebViewClient().onPageStarted(view, view.getUrl(), null);
        shadowOf(view).getWebViewClient().onPageFinished(view, view.getUrl());
    }

    /** The WebView that shows the host's page. */
    static WebView webView(CordovaActivity host) {
        CordovaWebView webView = ReflectionHelpers.getField(host, "appView");
        return (WebView) webView.getView();
    }

    /**
     * Runs the main looper, its clock going on as the real one does, until the condition holds, as
     * replies arrive from the server threads.
     */
    static void await(BooleanSupplier condition) {
        long end = System.nanoTime() + 15_000_000_000L;
        while (System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out waiting");
    }

    /** Logs a supplier user in by password, storing the session as the login screen does. */
    static void loginSupplier(String phone, String password) {
        boolean[] done = {false};
        DataInterface.passwordLogin(new HttpCenter.XCallBack() {
            @Override
            public void onSuccess(String result, int requestCode) {
                SPUtil.saveNewLoginInfo(RuntimeEnvironment.getApplication(), result);
                done[0] = true;
            }

            @Override
            public void onError(Throwable ex, int requestCode) {
                throw new AssertionError(ex);
            }

            @Override
            public void onCancelled(int requestCode) {
            }
        }, phone, password);
        await(() -> done[0]);
    }

    /** Logs a merchant's code in by password, storing the session as the merchant login screen does. */
    static void loginMerchant(String codeId, String password) {
        boolean[] done = {false};
        DataInterface.login(new HttpCenter.XCallBack() {
            @Override
            public void onSuccess(String result, int requestCode) {
                SPUtil.saveCodeId(RuntimeEnvironment.getApplication(), "codeId", codeId);
                SPUtil.saveLoginInfo(RuntimeEnvironment.getApplication(), result);
                done[0] = true;
            }

            @Override
            public void onError(Throwable ex, int requestCode) {
                throw new AssertionError(ex);
            }

            @Override
            public void onCancelled(int requestCode) {
            }
        }, codeId, password);
        await(() -> done[0]);
    }

    /** Waits for the shown dialog whose content is that text; other dialogs may come and go meanwhile. */
    static MaterialDialog dialogSaying(String content) {
        return shownDialog(d -> d.getContentView() != null && content.equals(d.getContentView().getText().toString()));
    }

    /** Waits for a shown dialog of the material kind that matches. */
    static MaterialDialog shownDialog(Predicate<MaterialDialog> matches) {
        MaterialDialog[] found = {null};
        await(() -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog.isShowing() && dialog instanceof MaterialDialog && matches.test((MaterialDialog) dialog)) {
                    found[0] = (MaterialDialog) dialog;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** The text of the latest toast; the app's toasts show it in a custom view. */
    static String toastText() {
        shadowOf(Looper.getMainLooper()).idle();
        Toast toast = ShadowToast.getLatestToast();
        if (toast == null) {
            return null;
        }
        TextView text = toast.getView() == null ? null : toast.getView().findViewById(R.id.toast_layout_tv_text);
        return text != null ? text.getText().toString() : ShadowToast.getTextOfLatestToast();
    }

    /** The shown view whose text is exactly the given one, or null. */
    static View findText(View root, String text) {
        if (!root.isShown()) {
            return null;
        }
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString().trim())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps a view as a finger would: the tap goes to the clickable view that holds it. */
    static void tap(View view) {
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types one character into each cell of a row of code cells. */
    static void typeCode(ViewGroup cells, String code) {
        int cell = 0;
        for (int i = 0; i < cells.getChildCount() && cell < code.length(); i++) {
            if (cells.getChildAt(i) instanceof EditText) {
                ((EditText) cells.getChildAt(i)).setText(String.valueOf(code.charAt(cell++)));
            }
        }
    }
}
