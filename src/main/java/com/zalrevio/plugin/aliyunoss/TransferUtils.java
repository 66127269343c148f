/*
 * Runs Aliyun OSS uploads or downloads for a list of file entries and reports results through an
 * optional ProgressCallback. execute rejects empty input and then takes one of two paths: the
 * first entry goes to the resumable single-file calls, or every entry is fed through an MQueue one
 * transfer at a time on the calling thread. Both paths first get the client for the endpoint and
 * check the STS token. In the multi path each entry ends in executeSuccess or executeFail, which
 * advance or stop the queue, and params.mode decides whether a failure ends the batch.
 */
package com.zalrevio.plugin.aliyunoss;

import android.content.Context;

import com.zalrevio.core.L;
import com.zalrevio.plugin.downloader.MQueue;

import java.io.File;
import java.io.IOException;

/**
 * 顺序执行任务工具实现类
 */
public class TransferUtils {

    private static final String TAG = "TransferUtils";
    private Context mContext;
    /**
     * Created lazily by getInstance and volatile, so the double-checked locking there hands other
     * threads a fully built instance.
     */
    private static volatile TransferUtils sInstance;

    private TransferUtils(Context context) {
        mContext = context;
    }

    /**
     * The Context from the first call is kept for the life of the singleton, and contexts passed
     * on later calls are ignored.
     */
    public static TransferUtils getInstance(Context context) {
        if (sInstance == null) {
            synchronized (TransferUtils.class) {
                if (sInstance == null) {
                    sInstance = new TransferUtils(context);
                }
            }
        }
        return sInstance;
    }

    /**
     * 执行文件传输
     *
     * @param params   参数
     * @param callback 回调
     * @param isUpload 是否上传或下载
     */
    public void execute(MAliyunOSS.OssParams params, ProgressCallback callback, boolean isUpload) {
        // Null params, a null list or an empty list only log and return, so no callback method
        // runs in that case.
        if (params == null || params.fileParams == null || params.fileParams.size() == 0) {
            L.d(TAG, "参数不合法");
            return;
        }
        if (!params.multi) {
            executeSingle(params, callback, isUpload);
        } else {
            executeMulti(params, callback, isUpload);
        }
    }

    /**
     * 单文件上传
     *
     * @param params   参数
     * @param callback 回调
     * @param isUpload 是否上传或下载
     */
    private void executeSingle(MAliyunOSS.OssParams params, ProgressCallback callback, boolean isUpload) {
        // 客户端生成
        AliyunOssUtils ossUtils = AliyunOssUtils.getInstance(mContext, params.endPoint);
        ossUtils.checkSTSToken(params.federationAuthUrl, params.head, params.mToken);

        // Only the first entry is transferred on this path, even when the list holds more, and
        // this method itself sends neither onStart nor onComplete.
        AliyunOssUtils.OssBean ossBean = params.fileParams.get(0);

        if (isUpload) {
            try {
                ossUtils.resumeUpload(ossBean, callback);
            } catch (IOException e) {
                L.e(TAG, "md5校验失败:", e);
                // An IOException from the resumable upload is reported as a failure for this entry
                // instead of being thrown to the caller.
                notifyFailure(callback, ossBean, "md5校验失败:" + e.getMessage());
            }
        } else {
            ossUtils.resumeDownload(ossBean, callback);
        }
    }

    /**
     * 多文件上传
     *
     * @param params   参数
     * @param callback 回调
     * @param isUpload 是否上传或下载
     */
    private void executeMulti(MAliyunOSS.OssParams params, ProgressCallback callback, boolean isUpload) {
        // 客户端生成
        AliyunOssUtils ossUtils = AliyunOssUtils.getInstance(mContext, params.endPoint);
        ossUtils.checkSTSToken(params.federationAuthUrl, params.head, params.mToken);
        notifyStart(callback);
        MQueue<AliyunOssUtils.OssBean> queue = new MQueue<>(params.fileParams);
        // Each upload or download returns only after it has called next or quit, so at most one
        // entry is running, below the limit of four, and poll does not block here. poll returns
        // null once every entry is taken or once quit(true) has cleared the rest.
        do {
            AliyunOssUtils.OssBean bean = queue.poll();
            if (bean == null) {
                break;
            }
            if (isUpload) {
                upload(bean, queue, params, callback, ossUtils);
            } else {
                download(bean, queue, params, callback, ossUtils);
            }
        } while (true);
        // After a full pass every entry has called next, so current equals size and quit(false)
        // returns without waiting. If a mode 0 failure already quit the queue, onComplete is
        // skipped and onFailure was the last event.
        if (!queue.isQuited()) {
            // queue 是否已经被忽略标记，当下载线程失败的时候，queue会被忽略
            queue.quit(false);
            notifyComplete(callback);
        }
    }

    /**
     * 下载
     *
     * @param bean       文件bean
     * @param queue      MQueue
     * @param params     参数
     * @param callback   回调
     * @param ossUtils   ossUtils
     */
    public void download(AliyunOssUtils.OssBean bean,
                         MQueue<AliyunOssUtils.OssBean> queue,
                         MAliyunOSS.OssParams params,
                         ProgressCallback callback,
                         AliyunOssUtils ossUtils) {
        try {
            ossUtils.download(bean.bucketName, bean.objectKey, bean.filePath);
            executeSuccess(callback, queue, bean);
        } catch (Exception e) {
            L.e(TAG, "uploadOss Exception:", e);
            executeFail(callback, queue, bean, e.getMessage(), params.mode);
        }
    }

    /**
     * 上传
     *
     * @param bean       文件bean
     * @param queue      MQueue
     * @param params     参数
     * @param callback   回调
     * @param ossUtils   ossUtils
     */
    public void upload(AliyunOssUtils.OssBean bean,
                       MQueue<AliyunOssUtils.OssBean> queue,
                       MAliyunOSS.OssParams params,
                       ProgressCallback callback,
                       AliyunOssUtils ossUtils) {
        try {
            // A missing local file is reported as a failure before any network call and follows
            // the same mode rule as an exception.
            File file = new File(bean.filePath);
            if (!file.exists()) {
                L.e(TAG, "upload !file.exist()." + bean.filePath);
                executeFail(callback, queue, bean, "file not exists, filePath=" + bean.filePath, params.mode);
                return;
            }
            // 最终上传
            ossUtils.upload(bean.bucketName, bean.objectKey, bean.filePath);
            executeSuccess(callback, queue, bean);
        } catch (Exception e) {
            // 意外情况
            L.e(TAG, "uploadOss Exception:", e);
            executeFail(callback, queue, bean, e.getMessage(), params.mode);
        }
    }

    private void executeFail(ProgressCallback callback,
                             MQueue<AliyunOssUtils.OssBean> queue,
                             AliyunOssUtils.OssBean bean,
                             String errMsg,
                             int mode) {
        notifyFailure(callback, bean, errMsg);
        // Mode 0 ends the batch: quit(true) clears the entries not yet polled, so the next poll
        // returns null. Any other mode counts the failed entry as done through next and moves on,
        // without sending onProgress for it.
        if (mode == 0) {
            // 异常结束
            queue.quit(true);
        } else {
            // 继续执行下一个
            queue.next();
        }
    }

    private void executeSuccess(ProgressCallback callback,
                                MQueue<AliyunOssUtils.OssBean> queue,
                                AliyunOssUtils.OssBean bean) {
        L.d(TAG, "postFileByOss upload success., filePath:" + bean.filePath);
        // Holding the queue's own monitor, which MQueue's synchronized methods also lock, keeps
        // next and the current() read together. For three files, the first success reports
        // onProgress(bean, 1, 3).
        synchronized (queue) {
            // 执行下一个
            queue.next();
            notifyProgress(callback, bean, queue.current(), queue.size());
        }
    }

    private void notifyStart(ProgressCallback callback) {
        if (callback != null) {
            callback.onStart();
        }
    }

    private void notifyProgress(ProgressCallback callback, AliyunOssUtils.OssBean bean, int current, int total) {
        if (callback != null) {
            callback.onProgress(bean, current, total);
        }
    }

    private void notifyComplete(ProgressCallback callback) {
        if (callback != null) {
            callback.onComplete();
        }
    }

    private void notifyFailure(ProgressCallback callback, AliyunOssUtils.OssBean bean, String errMsg) {
        if (callback != null) {
            callback.onFailure(bean, errMsg);
        }
    }

    /**
     * The multi-file path here is the only one that sends onStart and onComplete, and onProgress
     * receives int counts widened to long.
     */
    public interface ProgressCallback {

        public void onStart();

        void onProgress(AliyunOssUtils.OssBean bean, long currentSize, long totalSize);

        public void onComplete();

        public void onFailure(AliyunOssUtils.OssBean bean, String errMsg);
    }
}
