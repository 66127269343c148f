/*
 * Uploads a list of local files to one URL as image/jpeg multipart posts and reports progress
 * through UploadCallback. The calling thread polls the queue and starts one asynchronous post per
 * bean, and each successful response advances the queue. The batch's MQueue is not registered with
 * MQueueManager, and any request failure quits the whole batch.
 */
package com.zalrevio.plugin.downloader;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.zalrevio.core.L;
import com.zalrevio.core.http.OkHttpUtil;

import java.io.File;
import java.io.IOException;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * 传输工具类，根据文件上传列表，上传文件
 */

public class UploadUtils {
  private static final String TAG = "UploadUtils";

  private static volatile UploadUtils sInstance;
  private Context mContext;
  private Handler mHandler;
  private HandlerThread mUpdateThread = new HandlerThread("UploadUpdateThread");

  /**
   * The HandlerThread is started here and lives as long as the singleton.
   */
  private UploadUtils(Context context) {
    this.mContext = context;

    mUpdateThread.start();
    mHandler = new Handler(mUpdateThread.getLooper());
  }

  /**
   * Only the first caller's context is kept; once the instance exists, later contexts are ignored.
   */
  public static UploadUtils getInstance(Context context) {
    if (sInstance == null) {
      synchronized (UploadUtils.class) {
        if (sInstance == null) {
          sInstance = new UploadUtils(context);
        }
      }
    }

    return sInstance;
  }

  public void upload(final String url, final List<UploadBean> uploadBeans, final UploadCallback callback) {
    L.i(TAG, "upload...");

    // onStart is sent before the queue exists and carries no id.
    notifyStart(callback);

    final MQueue<UploadBean> queue = new MQueue<>(uploadBeans);

    while (true) {
      final UploadBean bean = queue.poll();
      if (bean == null) {
        // onComplete is skipped when a failure has already quit the queue.
        if (!queue.isQuited()) {
          queue.quit(false);

          notifyComplete(callback);
        }

        return;
      }

      final File file = new File(bean.localPath);
      // A missing file is skipped silently: the queue advances and no callback is sent.
      if (!file.exists()) {
        L.e(TAG, "!file.exist()." + bean.localPath);
        queue.next();
        continue;
      }
      postFile(url, callback, queue, bean, file);
    }

  }

  /**
   * Every file is sent as a part named "file" with type image/jpeg, and no per-file parameters are
   * added.
   */
  private void postFile(String url, final UploadCallback callback, final MQueue<UploadBean> queue, final UploadBean bean, File file) {
    OkHttpUtil.postAsync(url, "file", file, "image/jpeg", new Callback() {
      @Override
      public void onFailure(Call call, IOException e) {
        // The queue is quit before the failure is reported, so the end-of-queue check in upload
        // sends no onComplete.
        queue.quit(true);
        L.e(TAG, "bean.localPath:" + bean.localPath, e);
        notifyFailure(callback, bean, e.getMessage());
      }

      @Override
      public void onResponse(Call call, Response response) throws IOException {
        // Reads the body only to consume and close it; its content is ignored. A body that
        // breaks off, or an error status, fails the upload as a network failure does.
        try {
          response.body().string();
        } catch (IOException e) {
          onFailure(call, e);
          return;
        }
        if (!response.isSuccessful()) {
          onFailure(call, new IOException("HTTP " + response.code()));
          return;
        }

        // Advancing and reporting under the queue lock keep the reported position matched to this
        // response.
        synchronized (queue) {
          queue.next();
          notifyProgress(callback, queue.current(), queue.size());
        }
      }
    });
  }

  private void notifyStart(UploadCallback callback) {
    if (callback != null) {
      callback.onStart();
    }
  }

  private void notifyProgress(UploadCallback callback, int current, int size) {
    if (callback != null) {
      callback.onProgress(current, size);
    }
  }

  private void notifyComplete(UploadCallback callback) {
    if (callback != null) {
      callback.onComplete();
    }
  }

  private void notifyFailure(UploadCallback callback, UploadBean bean, String info) {
    if (callback != null) {
      callback.onFailure(bean, info);
    }
  }

  public static class UploadBean {
    public String localPath;
  }

  public interface UploadCallback {
    void onStart();

    void onProgress(int current, int size);

    void onComplete();

    void onFailure(UploadBean uploadBean, String info);
  }
}
