/*
 * Lets JavaScript start batch uploads through the TransferUtils singleton and interrupt them by
 * transfer id. uploadFile reads the file list and options, then uploadData builds one FileBean per
 * entry on the Cordova thread pool and passes them to TransferUtils.upload. That call's
 * RequestCallback events are forwarded to JavaScript as coded replies. interruptUpload asks the
 * same singleton to stop a transfer and replies with its result JSON, or with an error when there
 * is nothing to stop.
 */
package com.zalrevio.plugin;

import com.zalrevio.core.L;
import com.zalrevio.core.MCordovaPlugin;
import com.zalrevio.core.base.CallbackWrapper;
import com.zalrevio.core.util.FileUtils;
import com.zalrevio.core.util.JSONUtils;
import com.zalrevio.plugin.downloader.TransferUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MUploader extends MCordovaPlugin {

    private static final String ACTION_UPLOAD = "uploadFile";
    private static final String ACTION_UPLOAD_INTERRUPT = "interruptUpload";

    private static final String PARAM_URL = "url";
    private static final String PARAM_PATH = "path";
    private static final String PARAM_MODE = "mode";

    public static final String PARAM_RESULT = "result";
    /**
     * Stage codes sent as the first argument of callback: START 1, FINISH 2, ERROR 3, PROGRESS 4.
     */
    private static final int START = 1;
    private static final int FINISH = 2;
    private static final int ERROR = 3;
    private static final int PROGRESS = 4;


    @Override
    public boolean onExecute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
        if (ACTION_UPLOAD.equals(action)) {

            // args[0] is an array of objects with url, path and optional params. args[1] is an
            // optional options object whose mode defaults to 0 and whose httpHeaderFields apply to
            // the whole batch.
            JSONArray files = args.getJSONArray(0);
            int mode = 0;
            JSONObject httpHeaderFields = null;
            JSONObject options = args.optJSONObject(1);
            if (null != options) {
                mode = options.optInt(PARAM_MODE, 0);
                httpHeaderFields = options.optJSONObject("httpHeaderFields");
            }
            // Returns true at once; all replies arrive later from the worker thread.
            uploadData(files, mode, httpHeaderFields, callbackContext);
            return true;

        } else if (ACTION_UPLOAD_INTERRUPT.equals(action)){
            // A null result means the transfer had already finished or did not exist.
            long transferId = args.getLong(0);
            TransferUtils.TransferResult result = TransferUtils.getInstance().interruptTransfer(transferId);
            if(result != null) {
                success(callbackContext,result.toJson());
            } else {
                error(callbackContext, CallbackWrapper.ERROR_DEFAULT,"无法中断该上传队列。该上传队列已完成或者不存在");
            }
            return true;
        }
        return false;
    }

    private void uploadData(final JSONArray args, final int mode, final JSONObject heads, final CallbackContext callbackContext) {
        // Runs on the thread pool, so JSON errors inside the file list are reported through error
        // rather than thrown back to Cordova.
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    List<TransferUtils.FileBean> beans = new ArrayList<>();
                    for (int i = 0; i < args.length(); i++) {
                        JSONObject json = args.getJSONObject(i);
                        String url = json.getString(PARAM_URL);
                        String path = json.getString(PARAM_PATH);
                        path = FileUtils.getAbsolutePath(path);

                        TransferUtils.FileBean bean = new TransferUtils.FileBean();
                        bean.url = url;
                        bean.localPath = path;
                        // Per-file request params come from the entry's params object, while the
                        // header map built from heads is the same for every bean.
                        bean.reqParams = JSONUtils.toMap(json.optJSONObject("params"));
                        bean.headParams = JSONUtils.toMap(heads);
                        // The whole entry JSON is kept so that progress and failure replies can
                        // echo it back and JavaScript can tell which file they concern.
                        bean.params = json;
                        beans.add(bean);
                    }

                    L.d(TAG, "beans:" + beans);
                    // The upload starts only after every entry has parsed, so one malformed entry
                    // means no file is sent.
                    TransferUtils.getInstance().upload(beans, mode, new TransferUtils.RequestCallback() {
                        @Override
                        public void onStart(JSONObject transferId) {
                            L.i(TAG, "onStart");
                            // Forwards the JSONObject that TransferUtils supplies for the started
                            // transfer.
                            callback(START, callbackContext, true, transferId);
                        }

                        @Override
                        public void onProgress(int current, int total, TransferUtils.FileBean fileBean) {
                            L.i(TAG, "onProgress, current" + current + ", total:" + total + ", bean:" + fileBean);
                            // Sends the file's original JSON followed by current and total,
                            // exactly as TransferUtils reports them.
                            callback(PROGRESS, callbackContext, true, fileBean.params, current, total);
                        }

                        @Override
                        public void onComplete() {
                            L.i(TAG, "onComplete");
                            // The only reply that passes false as the flag; start, progress and
                            // error replies pass true.
                            callback(FINISH, callbackContext, false);
                        }

                        @Override
                        public void onFailure(TransferUtils.FileBean bean, int errCode, String errMsg) {
                            L.e(TAG, "localPath:" + bean + ", errMsg:" + errMsg);
                            JSONObject error = getErrJson(errCode, errMsg);
                            // A per-file failure is sent with the flag set to true like a progress
                            // message, followed by the file's JSON and the error object built from
                            // errCode and errMsg.
                            callback(ERROR, callbackContext, true, bean.params, error);
                        }
                    });
                } catch (JSONException e) {
                    L.e(TAG, "参数不合法", e);
                    error(callbackContext, "参数不合法:" + e.getMessage());
                }
            }
        });
    }
}
