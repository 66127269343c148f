package com.obrevo.shop;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;

import com.squareup.picasso.PicassoProvider;
import com.xys.libzxing.zxing.activity.NewCaptureActivity;
import com.xys.libzxing.zxing.encoding.EncodingUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.ServiceStandIn;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric as a launcher would: MyApplication is created from the
 * manifest, the MAIN/LAUNCHER activity is launched, then each text given in -Dtaps (comma
 * separated) is tapped in turn ("@hint=value" types into the field with that hint instead; words
 * within a longer text are tapped where they are a link). The servers' stand-in answers the app;
 * -Dgrant grants permissions first, -Dline1 gives the SIM's number for one-key login and -Dscan
 * the text of the QR code that the scanner's camera sees. A screen started for a result that
 * answers at once hands its result back. A WebView's http(s) page is fetched and its
 * title given to the WebView's chrome client, as its engine (which Robolectric lacks) would.
 * After each step it prints the texts that the windows show and saves a screenshot to
 * target/screens/. Not a test: run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    private static final Pattern TITLE = Pattern.compile("<title>(.*?)</title>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
    /** The page each WebView has been given, by the URL it was asked to load. */
    private final Map<WebView, String> loaded = new HashMap<>();

    @Test
    public void start() throws Exception {
        ServiceStandIn.start();
        // The system installs the manifest's providers before the app starts; Robolectric does not.
        Robolectric.setupContentProvider(PicassoProvider.class, "com.obrevo.shop.com.squareup.picasso");
        // Shared storage mounted, its public folders under its root, as on a device.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageDirectory(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getParentFile().toPath());
        String grant = System.getProperty("grant", "");
        if (!grant.isEmpty()) {
            // Permissions the user has allowed (there is no system dialog to allow them in).
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(grant.split(","));
        }
        String line1 = System.getProperty("line1");
        if (line1 != null) {
            // The SIM's own number, which the one-key login reads.
            shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE))
                    .setLine1Number(line1);
        }
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
        Class<? extends Activity> launcher = Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class);
        System.out.println("application: " + RuntimeEnvironment.getApplication().getClass().getName());
        System.out.println("launcher: " + launcher.getName());
        Activity activity = Robolectric.buildActivity(launcher, main).setup().get();
        settle();
        loadPages();
        show(activity, "start");
        String taps = System.getProperty("taps", "");
        int step = 1;
        for (String text : taps.split(",")) {
            if (text.trim().isEmpty()) {
                continue;
            }
            if (text.trim().startsWith("@")) {
                // "@hint=value" types the value into the shown field with that hint.
                String[] field = text.trim().substring(1).split("=", 2);
                View edit = findHint(field[0]);
                if (edit == null) {
                    System.out.println("no field shows the hint \"" + field[0] + "\"");
                    break;
                }
                ((TextView) edit).setText(field[1]);
                continue;
            }
            View target = findText(text.trim());
            Runnable link = target == null ? findLink(text.trim()) : null;
            if (target == null && link == null) {
                System.out.println("no view shows \"" + text + "\"");
                break;
            }
            if (link != null) {
                link.run();
            } else {
                TestSupport.tap(target);
            }
            settle();
            Activity now = activity;
            Intent next = shadowOf(activity).getNextStartedActivity();
            while (next != null) {
                System.out.println("started: " + next.getComponent());
                if (next.getComponent() != null) {
                    Activity started = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                            .asSubclass(Activity.class), camera(next)).setup().get();
                    settle();
                    IntentForResult forResult = shadowOf(now).peekNextStartedActivityForResult();
                    if (started.isFinishing() && forResult != null && forResult.intent.filterEquals(next)) {
                        // A screen that answers at once (the scanner) hands its result back.
                        shadowOf(now).getNextStartedActivityForResult();
                        shadowOf(now).receiveResult(next, shadowOf(started).getResultCode(), shadowOf(started).getResultIntent());
                        settle();
                    } else {
                        now = started;
                    }
                }
                next = shadowOf(now).getNextStartedActivity();
            }
            activity = now;
            loadPages();
            show(activity, "step" + step++);
        }
    }

    /** The scanner's intent with what its camera sees as its data: a freshly made QR code of -Dscan. */
    private static Intent camera(Intent intent) throws IOException {
        String scan = System.getProperty("scan");
        if (scan == null || !NewCaptureActivity.class.getName().equals(intent.getComponent().getClassName())) {
            return intent;
        }
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "scan.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            EncodingUtils.createQRCode(scan, 600, 600, null).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return new Intent(intent).setData(Uri.fromFile(picture));
    }

    /** Lets the main looper and the servers' replies run for a few seconds. */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 150; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    /**
     * Plays the engine of each shown WebView for an http(s) page it was asked to load: fetches
     * the page and gives the chrome client the end of loading and the page's title.
     */
    private void loadPages() throws InterruptedException {
        boolean given = false;
        List<WebView> webViews = new ArrayList<>();
        for (View root : roots()) {
            collectWebViews(root, webViews);
        }
        for (WebView web : webViews) {
            String url = shadowOf(web).getLastLoadedUrl();
            if (url == null || !url.startsWith("http") || url.equals(loaded.get(web))) {
                continue;
            }
            loaded.put(web, url);
            String page;
            try (InputStream in = new URL(url).openStream()) {
                page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            } catch (IOException e) {
                System.out.println("page " + url + " not loaded: " + e);
                continue;
            }
            Matcher title = TITLE.matcher(page);
            System.out.println("page loaded: " + url);
            WebChromeClient chrome = shadowOf(web).getWebChromeClient();
            if (chrome != null) {
                chrome.onProgressChanged(web, 100);
                chrome.onReceivedTitle(web, title.find() ? title.group(1).trim() : url);
                given = true;
            }
        }
        if (given) {
            settle();
        }
    }

    /** The WebViews in the window, shown or not yet (a page may keep its WebView hidden until it has loaded). */
    private static void collectWebViews(View v, List<WebView> out) {
        if (v instanceof WebView) {
            out.add((WebView) v);
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collectWebViews(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    /** A tap on the link (a ClickableSpan) over these words within a shown text, or null. */
    private static Runnable findLink(String words) {
        List<View> roots = roots();
        for (int i = roots.size() - 1; i >= 0; i--) {
            Runnable link = findLink(roots.get(i), words);
            if (link != null) {
                return link;
            }
        }
        return null;
    }

    private static Runnable findLink(View v, String words) {
        if (!v.isShown()) {
            return null;
        }
        if (v instanceof TextView && ((TextView) v).getText() instanceof Spanned) {
            Spanned text = (Spanned) ((TextView) v).getText();
            int at = text.toString().indexOf(words);
            ClickableSpan[] spans = at < 0 ? new ClickableSpan[0] : text.getSpans(at, at + words.length(), ClickableSpan.class);
            if (spans.length > 0) {
                return () -> spans[0].onClick(v);
            }
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                Runnable f = findLink(((ViewGroup) v).getChildAt(i), words);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    private static View findHint(String hint) {
        for (View root : roots()) {
            View v = findHint(root, hint);
            if (v != null) {
                return v;
            }
        }
        return null;
    }

    private static View findHint(View v, String hint) {
        if (v.isShown() && v instanceof TextView && ((TextView) v).getHint() != null
                && hint.contentEquals(((TextView) v).getHint().toString())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = findHint(((ViewGroup) v).getChildAt(i), hint);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    private static List<View> roots() {
        List<View> roots = new ArrayList<>();
        WindowManagerGlobal global = WindowManagerGlobal.getInstance();
        for (String name : global.getViewRootNames()) {
            View root = global.getRootView(name);
            if (root != null && root.isShown() && !finishing(root)) {
                roots.add(root);
            }
        }
        return roots;
    }

    /** A window of an activity that has finished is gone for the user, though Robolectric keeps it. */
    private static boolean finishing(View root) {
        View content = root.findViewById(android.R.id.content);
        Context context = (content != null ? content : root).getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return ((Activity) context).isFinishing();
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return false;
    }

    private static View findText(String text) {
        List<View> roots = roots();
        for (int i = roots.size() - 1; i >= 0; i--) {
            View v = TestSupport.findText(roots.get(i), text);
            if (v != null) {
                return v;
            }
        }
        return null;
    }

    private static void collect(View v, List<String> out) {
        if (!v.isShown()) {
            return;
        }
        if (v instanceof TextView) {
            TextView tv = (TextView) v;
            String s = tv.getText().toString().trim();
            if (s.isEmpty() && tv.getHint() != null) {
                s = "[" + tv.getHint() + "]";
            }
            if (!s.isEmpty()) {
                out.add(s);
            }
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    private static void show(Activity activity, String name) throws Exception {
        System.out.println("== " + name + ": " + activity.getClass().getName() + (activity.isFinishing() ? " (finishing)" : ""));
        List<View> roots = roots();
        for (View root : roots) {
            List<String> texts = new ArrayList<>();
            collect(root, texts);
            System.out.println("window " + root.getClass().getSimpleName() + ": " + texts);
        }
        View base = activity.getWindow().getDecorView();
        int w = Math.max(base.getWidth(), 1), h = Math.max(base.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        // Full-screen windows first, dialogs over them.
        roots.sort((a, b) -> b.getWidth() * b.getHeight() - a.getWidth() * a.getHeight());
        for (View root : roots) {
            canvas.save();
            canvas.translate(Math.max(0, (w - root.getWidth()) / 2f), Math.max(0, (h - root.getHeight()) / 2f));
            root.draw(canvas);
            canvas.restore();
        }
        File dir = new File("target/screens");
        dir.mkdirs();
        File png = new File(dir, name + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getPath());
    }
}
