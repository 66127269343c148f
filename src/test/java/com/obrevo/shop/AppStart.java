package com.obrevo.shop;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric as a launcher would: MyApplication is created from the
 * manifest, the MAIN/LAUNCHER activity is launched, then each text given in -Dtaps (comma
 * separated) is tapped in turn. After each step it prints the texts that the windows show and
 * saves a screenshot to target/screens/. Not a test: run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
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

    private static void settle() {
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        }
        shadowOf(Looper.getMainLooper()).idle();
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
