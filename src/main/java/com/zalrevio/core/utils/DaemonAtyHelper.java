/*
 * Prepares a Cordova activity's start-up. loadUrl makes sure the bundled web app is unpacked for
 * the current app version before loading it. priorityPermissions asks for the permissions listed
 * in a properties map. checkWebFinish polls a view's rendering until it shows content or times
 * out. The two asynchronous helpers add their RxJava subscriptions to the caller's
 * CompositeDisposable, so disposing it cancels pending work along with the activity.
 */
package com.zalrevio.core.utils;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.view.View;

import com.lzy.okgo.utils.IOUtils;
import com.zalrevio.core.base.CoreEvent;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CordovaActivity;

import timber.log.Timber;

public class DaemonAtyHelper {


    /**
     * The stored local web version is set only after a successful unpack, so a matching version
     * plus an existing index.html means the www directory already holds this app version's files.
     */
    public static void loadUrl(CordovaActivity activity, String launchUrl, CompositeDisposable disposables) {
        AppPrefs prefs = PrefsHelper.getPrefs(AppPrefs.class);
        String localWebVersion = prefs.getLocalWebVersion();
        String appVersion = SystemHelper.getVersionName(activity);
        Timber.d("localWebVersion:%s, appVersion:%s", localWebVersion, appVersion);

        String wwwDir = FileManager.getWwwDir(activity);
        File file = new File(wwwDir, "index.html");
        String url = Uri.fromFile(file).toString();

        if (appVersion.equals(localWebVersion) && file.exists()) {
            activity.loadUrl(url);
        } else {
            disposables.add(Observable.just("www.zip")
                    .map(new Function<String, File>() {
                        @Override
                        public File apply(String fileName) throws Exception {
                            File file = new File(activity.getCacheDir(), fileName);
                            try {
                                FileManager.copyAssets(activity, fileName, file);
                            } catch (IOException e) {
                                e.printStackTrace();
                                throw e;
                            }
                            return file;
                        }
                    }).map(new Function<File, Boolean>() {
                        @Override
                        public Boolean apply(File file) throws Exception {
                            boolean unzipped = FileManager.unZip(file, new File(wwwDir));
                            IOUtils.delFileOrFolder(file);
                            return unzipped;
                        }
                    })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<Boolean>() {
                        @Override
                        public void accept(Boolean result) {
                            // Only a successful unpack records the app version, so a failed one is
                            // retried on the next launch and the activity falls back to launchUrl
                            // meanwhile.
                            if (result) {
                                prefs.setLocalWebVersion(appVersion);
                                activity.loadUrl(url);
                            } else {
                                activity.loadUrl(launchUrl);
                            }
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) {
                            // A copy or unpack that throws falls back to launchUrl as well.
                            Timber.e(throwable);
                            activity.loadUrl(launchUrl);
                        }
                    }));
        }
    }

    /**
     * Only entries whose key starts with android_permission are used, and their values are the
     * permission names. Granted ones are skipped, and nothing is requested when all are held. The
     * outcome reaches the activity's onRequestPermissionsResult with request code 10501.
     */
    public static void priorityPermissions(Activity activity, Map<String, String> properties) {
        List<String> permissions = new ArrayList<>();
        for (Map.Entry<String, String> entry : properties.entrySet()) {
            if (entry.getKey().startsWith("android_permission")) {
                permissions.add(entry.getValue());
            }
        }
        List<String> needRequest = new ArrayList<>();
        for (String permission : permissions) {
            if (ActivityCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                needRequest.add(permission);
            }
        }
        if (!needRequest.isEmpty()) {
            ActivityCompat.requestPermissions(activity, needRequest.toArray(new String[0]), 10501);
        }
    }


    public static void checkWebFinish(final View view, final CompositeDisposable disposables) {
        // Ticks at once and then every second, 20 ticks in all (0 to 19), observed on the main
        // thread where the view may be drawn. If no tick sees content, onComplete after the last
        // tick posts the timeout event.
        Observable.interval(0, 1, TimeUnit.SECONDS).take(20).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<Long>() {
            private Disposable disposable;

            @Override
            public void onSubscribe(Disposable d) {
                disposable = d;
                disposables.add(d);
            }

            @Override
            public void onNext(Long aLong) {
                Timber.d("Thread:%s,Time:%s", Looper.getMainLooper() == Looper.myLooper(), aLong);
                if (isFinished()) {
                    // Disposing stops the ticks, so onComplete never runs and only the checkClose
                    // event is posted.
                    disposable.dispose();
                    CoreEvent.post(100, "checkClose");
                }
            }

            @Override
            public void onError(Throwable e) {
                CoreEvent.post(100, "timeoutClose");
            }

            @Override
            public void onComplete() {
                CoreEvent.post(100, "timeoutClose");
            }

            // Renders the view into an off-screen bitmap and samples a vertical line at mid-width
            // every 6th row, then a horizontal line at mid-height every 4th column; a 1080x1920
            // view gives 320 and 270 samples. Any exception, such as a zero-size view failing
            // bitmap creation, is logged and counted as not finished, so polling continues.
            private boolean isFinished() {
                try {
                    int width = view.getWidth();
                    int height = view.getHeight();
                    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bitmap);
                    view.draw(canvas);

                    width = bitmap.getWidth();
                    height = bitmap.getHeight();
                    int pixels[] = new int[width * height];
                    bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
                    for (int index = 0; index < height; index = index + 6) {
                        // Pixels are stored row by row, so x + y * width addresses a pixel; width
                        // / 2 + index * width is column width / 2 of row index.
                        int pixel = pixels[width / 2 + index * width];
                        if (hasColor(pixel)) {
                            return true;
                        }
                    }
                    for (int index = 0; index < width; index = index + 4) {
                        int pixel = pixels[index + height / 2 * width];
                        if (hasColor(pixel)) {
                            return true;
                        }
                    }
                } catch (Exception e) {
                    Timber.d(e);
                }
                return false;
            }

            // Alpha is masked away, so any pixel whose RGB is not exactly white counts as content,
            // whatever its transparency.
            private boolean hasColor(int pixel) {
                int red = (pixel & 0xff0000) >> 16;
                int green = (pixel & 0xff00) >> 8;
                int blue = pixel & 0xff;
                if (!(red == 0xff && green == 0xff && blue == 0xff)) {
                    return true;
                }
                return false;
            }
        });
    }
}
