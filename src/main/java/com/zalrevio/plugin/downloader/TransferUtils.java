/*
 * Runs batch downloads and uploads over HTTP for a list of FileBeans and reports each batch's
 * start, progress, failures and completion through a RequestCallback. Each batch gets an MQueue
 * registered in MQueueManager under its queue id. That id is sent to the caller in onStart and
 * tags every HTTP call, so interruptTransfer can look up the queue, cancel its calls and quit it.
 * The calling thread loops on queue.poll() and starts one asynchronous request per bean, and the
 * HTTP callbacks move the queue on through success or fail. A download batch of exactly one bean
 * is handled on its own path: it streams progress while writing and reports failures directly
 * instead of going through the error strategy.
 */
package com.zalrevio.plugin.downloader;

import android.os.Looper;

import com.zalrevio.core.L;
import com.zalrevio.core.http.OkHttpUtil;
import com.zalrevio.plugin.MDownloader;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 传输工具类，根据文件下载列表，下载文件
 */
public class TransferUtils {

    private static final String TAG = "TransferUtils";

    /**
     * The instance is created lazily with double-checked locking, and volatile makes the fully
     * built instance visible to other threads.
     */
    private static volatile TransferUtils sInstance;

    private TransferUtils() {
    }

    public static TransferUtils getInstance() {
        if (sInstance == null) {
            synchronized (TransferUtils.class) {
                if (sInstance == null) {
                    sInstance = new TransferUtils();
                }
            }
        }

        return sInstance;
    }

    /**
     * Returns only when queue.poll() yields null. Each polled bean starts one asynchronous
     * request, and its callback, not this loop, decides how the queue moves on. httpMethod selects
     * GET or POST; requestParams and headerParams are used only for POST.
     */
    public void download(final List<FileBean> fileBeans,
                         final int errorStrategy,
                         final RequestCallback callback,
                         final int httpMethod,
                         final Map requestParams,
                         final Map headerParams
    ) {
        L.d(TAG, "download...");
        final MQueue<FileBean> queue = new MQueue<>(fileBeans);
        // The queue is registered before onStart, so the id handed to the caller can already be
        // passed to interruptTransfer.
        MQueueManager.put(queue.getQueueId(), queue);

        notifyStart(callback, queue.getQueueId());

        while (true) {
            final FileBean bean = queue.poll();
            if (bean == null) {
                // At the end of the queue, onComplete is sent here only for batches of more than
                // one bean, and it is sent even if the queue had already quit. A single-bean
                // download reports completion from its progress listener instead. quit(false) is
                // called only if the queue has not already quit.
                if (fileBeans.size() > 1) {
                    if (!queue.isQuited()) {
                        queue.quit(false);
                    }

                    notifyComplete(callback);
                }

                // The queue is unregistered on every exit from the loop, so interruptTransfer for
                // a finished batch finds nothing and returns null.
                MQueueManager.removeQueue(queue.getQueueId());

                return;
            }
            // Captured for each bean, and used only for the timing log in onResponse.
            final long startTime = System.currentTimeMillis();
            if (httpMethod == MDownloader.GET_METHOD) {
                OkHttpUtil.getAsync(bean.url, (queue.getQueueId() + ""), new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        L.e(TAG, "download failed, bean:" + bean, e);

                        // Maps the exception to a code. Timeouts and refused connections become
                        // 2102. A SocketException whose message contains "Socket closed", or any
                        // message containing "Canceled", becomes 999. Anything else keeps -1 and
                        // the exception's own message.
                        int errorCode = -1;
                        String errorMessage = e.getMessage();
                        if (e instanceof SocketTimeoutException || e instanceof ConnectException) {
                            errorMessage = "下载请求连接超时失败";
                            errorCode = 2102;
                        } else if (errorMessage != null && (e instanceof SocketException && errorMessage.contains("Socket closed")
                                || errorMessage.contains("Canceled"))) {
                            errorMessage = "下载请求连接中断取消";
                            errorCode = 999;
                        }
                        // A lone bean reports its failure directly and never passes through the
                        // error strategy.
                        if (fileBeans.size() == 1) {
                            notifyFailure(callback, bean, errorCode, errorMessage);
                        } else {
                            fail(bean, errorStrategy, queue, callback, errorCode, errorMessage);
                        }
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        Thread currentThread = Thread.currentThread();
                        L.d(TAG, "mainThread:" + Looper.getMainLooper().getThread());
                        L.d(TAG, "onResponse currentThread:" + currentThread);

                        L.d(TAG, "request file used time:" + (System.currentTimeMillis() - startTime) + "ms");

                        if (response.isSuccessful()) {
                            try {
                                // With a single bean, progress comes from the file writer rather
                                // than from queue positions, and onComplete fires when current
                                // reaches total.
                                if (fileBeans.size() == 1 && httpMethod == MDownloader.GET_METHOD) {
                                    OkHttpUtil.handleDownloadFile(bean.localPath, response,
                                            new OkHttpUtil.DownloadProgress() {
                                                @Override
                                                public void inProgress(int current, int total) {
                                                    notifyProgress(callback, current, total, bean);
                                                    if (current == total) {
                                                        notifyComplete(callback);
                                                    }
                                                }
                                            });
                                    // A negative content length means the server gave no length,
                                    // so completion is also reported here once writing has
                                    // returned.
                                    if (response.body().contentLength() < 0) {
                                        notifyComplete(callback);
                                    }
                                } else {
                                    // With several beans the body is written without progress
                                    // reporting, and the queue moves on through success.
                                    OkHttpUtil.handleDownloadFile(bean.localPath, response);

                                    success(bean, queue, callback);
                                }
                            } catch (IOException e) {
                                L.e(TAG, "download writeFile Error, bean:" + bean, e);
                                // A write failure is routed the same way as a network failure, but
                                // always with code -1.
                                if (fileBeans.size() == 1) {
                                    notifyFailure(callback, bean, -1, "download writeFile Error:" + e.getMessage());
                                } else {
                                    fail(bean, errorStrategy, queue, callback, -1, "download writeFile Error:" + e.getMessage());
                                }
                            }
                        } else {
                            // A non-successful status counts as a failure with code -1, and the
                            // status code goes into the message.
                            L.e(TAG, "download failed, code:" + response.code() + ", bean:" + bean);
                            if (fileBeans.size() == 1) {
                                notifyFailure(callback, bean, -1, "download fail,responseCode error: " + response.code());
                            } else {
                                fail(bean, errorStrategy, queue, callback, -1, "responseCode error:" + response.code());
                            }
                        }
                    }
                });
            } else {
                // Any httpMethod other than GET_METHOD downloads by POST with the shared request and
                // header parameters.
                OkHttpUtil.postAsync(bean.url, requestParams, headerParams, (queue.getQueueId() + ""), new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        L.e(TAG, "download failed, bean:" + bean, e);

                        int errorCode = -1;
                        String errorMessage = e.getMessage();
                        if (e instanceof SocketTimeoutException || e instanceof ConnectException) {
                            errorMessage = "下载请求连接超时失败";
                            errorCode = 2102;
                        } else if (errorMessage != null && (e instanceof SocketException && errorMessage.contains("Socket closed")
                                || errorMessage.contains("Canceled"))) {
                            errorMessage = "下载请求连接中断取消";
                            errorCode = 999;
                        }
                        if (fileBeans.size() == 1) {
                            notifyFailure(callback, bean, errorCode, errorMessage);
                        } else {
                            fail(bean, errorStrategy, queue, callback, errorCode, errorMessage);
                        }
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        Thread currentThread = Thread.currentThread();
                        L.d(TAG, "mainThread:" + Looper.getMainLooper().getThread());
                        L.d(TAG, "onResponse currentThread:" + currentThread);

                        L.d(TAG, "request file used time:" + (System.currentTimeMillis() - startTime) + "ms");

                        if (response.isSuccessful()) {
                            try {
                                // Unlike the GET branch, this single-file check looks only at the
                                // batch size.
                                if (fileBeans.size() == 1) {
                                    OkHttpUtil.handleDownloadFile(bean.localPath, response,
                                            new OkHttpUtil.DownloadProgress() {
                                                @Override
                                                public void inProgress(int current, int total) {
                                                    notifyProgress(callback, current, total, bean);
                                                    if (current == total) {
                                                        notifyComplete(callback);
                                                    }
                                                }
                                            });
                                    if (response.body().contentLength() < 0) {
                                        notifyComplete(callback);
                                    }
                                } else {
                                    OkHttpUtil.handleDownloadFile(bean.localPath, response);
                                    success(bean, queue, callback);
                                }
                            } catch (IOException e) {
                                L.e(TAG, "download writeFile Error, bean:" + bean, e);
                                if (fileBeans.size() == 1) {
                                    notifyFailure(callback, bean, -1, "download writeFile Error:" + e.getMessage());
                                } else {
                                    fail(bean, errorStrategy, queue, callback, -1, "download writeFile Error:" + e.getMessage());
                                }
                            }
                        } else {
                            L.e(TAG, "download failed, code:" + response.code() + ", bean:" + bean);
                            if (fileBeans.size() == 1) {
                                notifyFailure(callback, bean, -1, "download fail,responseCode error: " + response.code());
                            } else {
                                fail(bean, errorStrategy, queue, callback, -1, "responseCode error:" + response.code());
                            }
                        }
                    }
                });
            }
        }
    }


    /**
     * Unlike download, every batch size goes through the error strategy. onComplete is sent only
     * when queue.isQuited() is false at the end, and the queue is unregistered on exit.
     */
    public void upload(final List<FileBean> fileBeans, final int errorStrategy, final RequestCallback callback) {
        L.i(TAG, "upload...");

        final MQueue<FileBean> queue = new MQueue<>(fileBeans);
        MQueueManager.put(queue.getQueueId(), queue);

        notifyStart(callback, queue.getQueueId());

        while (true) {
            final FileBean bean = queue.poll();
            if (bean == null) {
                if (!queue.isQuited()) {
                    queue.quit(false);

                    notifyComplete(callback);
                }

                MQueueManager.removeQueue(queue.getQueueId());

                return;
            }

            final File file = new File(bean.localPath);
            // A missing local file fails the bean with code -1 before any request is sent. The
            // loop then polls again, and fail has already advanced the queue or quit it according
            // to the strategy.
            if (!file.exists()) {
                L.e(TAG, "!file.exist()." + bean.localPath);
                fail(bean, errorStrategy, queue, callback, -1, "file not exist!");
                continue;
            }
            postFile(bean, errorStrategy, callback, queue, file);
        }
    }

    /**
     * Returns null when no queue is registered under the id, for example after the batch has
     * finished and removed itself. Otherwise the position and size are read under the queue lock,
     * the same lock that success and upload progress use, so the pair is consistent. The queue is
     * then quit with true and unregistered.
     */
    public TransferResult interruptTransfer(long queueId) {
        MQueue<FileBean> queue = MQueueManager.getQueue(queueId);
        TransferResult transferResult = null;
        if (null != queue) {
            // Cancels in-flight calls tagged with the queue id, which downloads and uploads carry.
            OkHttpUtil.cancelCallWithTag(queueId + "");

            transferResult = new TransferResult();
            synchronized (queue) {
                transferResult.current = queue.current();
                transferResult.size = queue.size();

                if (!queue.isQuited()) {
                    queue.quit(true);
                }
            }
            MQueueManager.removeQueue(queueId);
        }
        return transferResult;
    }

    /**
     * Sends the file as a multipart part named "file", with the bean's mime type and its own
     * request and header parameters, tagged with the queue id.
     */
    private void postFile(final FileBean bean,
                          final int errorStrategy,
                          final RequestCallback callback,
                          final MQueue<FileBean> queue,
                          final File file) {
        OkHttpUtil.postAsync(bean.url, "file", file, bean.mime, bean.reqParams, bean.headParams, (queue.getQueueId() + ""), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                L.e(TAG, "bean.localPath:" + bean.localPath, e);
                int errorCode = -1;
                String errorMessage = e.getMessage();
                if (e instanceof SocketTimeoutException
                        || e instanceof ConnectException) {
                    errorMessage = "上传请求连接超时失败";
                    errorCode = 2102;
                } else if (errorMessage != null && (e instanceof SocketException
                        && errorMessage.contains("Socket closed")
                        || errorMessage.contains("Canceled"))) {
                    errorMessage = "上传请求连接中断取消";
                    errorCode = 999;
                }
                fail(bean, errorStrategy, queue, callback, errorCode, errorMessage);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    // The response body text is stored under "result" in bean.params, so params
                    // must be non-null. A JSON error is only logged, and the bean still counts as
                    // uploaded.
                    String result = response.body().string();
                    try {
                        bean.params.put("result", result);
                    } catch (JSONException e) {
                        L.e(TAG, "onResponse: ", e);
                    }
                    // The queue advances before progress is reported, so the reported position
                    // already includes this bean; download's success reports before advancing.
                    synchronized (queue) {
                        queue.next();
                        notifyProgress(callback, queue.current(), queue.size(), bean);
                    }
                } else {
                    fail(bean, errorStrategy, queue, callback, -1, "response code Error:" + response.code());
                }
            }
        });
    }

    /**
     * Holding the queue lock keeps the reported position and the advance from interleaving with
     * other callbacks or with interruptTransfer's snapshot.
     */
    private void success(FileBean bean, MQueue<FileBean> queue, RequestCallback callback) {
        synchronized (queue) {
            notifyProgress(callback, queue.current(), queue.size(), bean);
            queue.next();
        }
    }

    /**
     * Strategy 0 means carry on: the failure is reported and the queue advances, except for code
     * 999 (a closed or cancelled connection), where the queue is left as it is. For example,
     * strategy 0 with a timeout (2102) reports the failure and moves on to the next bean. Any
     * other strategy reports the failure and quits the queue with true, which stops the batch.
     */
    private void fail(FileBean bean, int errorStragtegy, MQueue<FileBean> queue, RequestCallback callback, int errorCode, String errorMessage) {
        if (errorStragtegy == 0) {
            notifyFailure(callback, bean, errorCode, errorMessage);

            if (errorCode != 999) {
                queue.next();
            }
        } else {
            notifyFailure(callback, bean, errorCode, errorMessage);
            queue.quit(true);
        }
    }

    /**
     * Sends the queue id as {"queueId": id}, and callers need that id to call interruptTransfer.
     */
    private void notifyStart(RequestCallback callback, long queueId) {
        JSONObject object = new JSONObject();
        try {
            object.put("queueId", queueId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (callback != null) {
            callback.onStart(object);
        }
    }

    private void notifyProgress(RequestCallback callback, int current, int size, FileBean bean) {
        if (callback != null) {
            callback.onProgress(current, size, bean);
        }
    }

    private void notifyComplete(RequestCallback callback) {
        if (callback != null) {
            callback.onComplete();
        }
    }


    private void notifyFailure(RequestCallback callback, FileBean bean, int errorCode, String errorMessage) {
        if (callback != null) {
            callback.onFailure(bean, errorCode, errorMessage);
        }
    }

    /**
     * Snapshot returned by interruptTransfer; toJson gives {"current": n, "size": m}.
     */
    public static class TransferResult {
        public int current;
        public int size;

        public JSONObject toJson() {
            JSONObject object = new JSONObject();
            try {
                object.put("current", current);
                object.put("size", size);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return object;
        }


    }

    /**
     * Describes one transfer. url is fetched from or posted to, and localPath is written to or
     * read from. For uploads, mime and the per-file parameters shape the request, and params
     * receives the server's response.
     */
    public static class FileBean {
        public String url;
        public String localPath;
        public String note = "";
        public String mime = "image/jpeg";
        public Map<String, String> reqParams;
        public Map<String, String> headParams;
        public JSONObject params;

        /**
         * Equality and the hash use url only, so beans with the same url but different paths are
         * equal. url must be non-null.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            FileBean fileBean = (FileBean) o;

            return url.equals(fileBean.url);

        }

        @Override
        public int hashCode() {
            return url.hashCode();
        }

        @Override
        public String toString() {
            return "FileBean{" +
                    "url='" + url + '\'' +
                    ", localPath='" + localPath + '\'' +
                    ", note='" + note + '\'' +
                    '}';
        }
    }

    /**
     * onStart runs on the thread that called download or upload, while the other methods can also
     * run inside HTTP callbacks, so implementations should not assume a single thread.
     */
    public interface RequestCallback {
        void onStart(JSONObject object);

        void onFailure(FileBean bean, int errorCode, String errorMessage);

        void onProgress(int current, int size, FileBean bean);

        void onComplete();
    }
}
