package com.obrevo.shop;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import com.squareup.picasso.PicassoProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.time.Duration;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import standin.ServiceStandIn;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric as a launcher would: MyApplication is created from the
 * manifest, the MAIN/LAUNCHER activity is launched, then each text given in -Dtaps (comma
 * separated) is tapped in turn ("@hint=value" types into the field with that hint instead). The
 * servers' stand-in answers the app; -Dline1 gives the SIM's number for one-key login. After each step it prints the texts that the windows show and
 * saves a screenshot to target/screens/. Not a test: run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        ServiceStandIn.start();
        // The system installs the manifest's providers before the app starts; Robolectric does not.
        Robolectric.setupContentProvider(PicassoProvider.class, "com.obrevo.shop.com.squareup.picasso");
        // Shared storage mounted, its public folders under its root, as on a device.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageDirectory(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getParentFile().toPath());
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
            if (target == null) {
                System.out.println("no view shows \"" + text + "\"");
                break;
            }
            while (!target.isClickable() && target.getParent() instanceof View) {
                target = (View) target.getParent();
            }
            target.performClick();
            settle();
            Activity now = activity;
            Intent next = shadowOf(activity).getNextStartedActivity();
            while (next != null) {
                System.out.println("started: " + next.getComponent());
                if (next.getComponent() != null) {
                    now = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                            .asSubclass(Activity.class), next).setup().get();
                    settle();
                }
                next = shadowOf(now).getNextStartedActivity();
            }
            activity = now;
            show(activity, "step" + step++);
        }
    }

    /** Lets the main looper and the servers' replies run for a few seconds. */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 150; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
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
            View v = findText(roots.get(i), text);
            if (v != null) {
                return v;
            }
        }
        return null;
    }

    private static View findText(View v, String text) {
        if (!v.isShown()) {
            return null;
        }
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText().toString().trim())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = findText(((ViewGroup) v).getChildAt(i), text);
                if (f != null) {
                    return f;
                }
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
