/*
 * Cordova plugin that downloads JSON data or files and reports progress to the JavaScript side.
 * onExecute reads the action name and its positional arguments, then hands off to one of three
 * background jobs or to two quick synchronous actions. downloadData streams an HTTP response into
 * a fastjson JSONReader, and downloadDataFromFiles does the same with local files. Both pass the
 * parsed data to CommonDataDownloadLogic, or to CommonDataDownloadLogic2 when compatibleNotExist
 * is set, with a target path. downloadFile and interruptDownload both go through the TransferUtils
 * singleton, so a transfer started by one can be stopped by the other by its id.
 */
package com.zalrevio.plugin;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONReader;
import com.alibaba.fastjson.parser.JSONReaderScanner;
import com.zalrevio.core.L;
import com.zalrevio.core.MCordovaPlugin;
import com.zalrevio.core.http.OkHttpUtil;
import com.zalrevio.core.util.FileUtils;
import com.zalrevio.core.util.JSONUtils;
import com.zalrevio.plugin.downloader.CommonDataDownloadLogic;
import com.zalrevio.plugin.downloader.CommonDataDownloadLogic2;
import com.zalrevio.plugin.downloader.CommonDataRule;
import com.zalrevio.plugin.downloader.MResponseException;
import com.zalrevio.plugin.downloader.TransferUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.Response;
import okhttp3.ResponseBody;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Every download result reaches JavaScript through the inherited callback/success/error helpers,
 * keyed by the START, SUCCESS, ERROR and PROGRESS codes below.
 */
public class MDownloader extends MCordovaPlugin {
    /**
     * Any httpMethod value other than GET_METHOD is sent down the POST branch, not only
     * POST_METHOD.
     */
    public static final int GET_METHOD = 1; //请求方式 get请求
    public static final int POST_METHOD = 2; //请求方式 post请求
    private static final String PARAM_URL = "url";
    private static final String PARAM_PATH = "path";
    private static final String PARAM_MODE = "mode"; // 下载模式
    private static final String PARAM_METHOD = "httpMethod";
    private static final String ACTION_DOWNLOAD = "downloadData";
    private static final String ACTION_DOWNLOAD_FILE = "downloadFile";
    private static final String ACTION_DOWNLOAD_DATAFROMFILES = "downloadDataFromFiles";
    private static final String ACTION_INTERRUPT_DOWNLOAD = "interruptDownload";

    /**
     * Event codes passed as the first argument of callback(). They tell the caller which stage a
     * message belongs to.
     */
    private static final int START = 1;
    private static final int SUCCESS = 2;
    private static final int ERROR = 3;
    private static final int PROGRESS = 4;

    /**
     * Set on every onExecute call and overwritten by the next one, so they hold only the most
     * recent invocation.
     */
    private JSONArray paramsJson;
    private String action;

    @Override
    protected void pluginInitialize() {
        // BUF_INIT_LEN is a static fastjson field, so this 64K initial buffer applies to every
        // JSONReaderScanner in the process, not just this plugin's readers.
        JSONReaderScanner.BUF_INIT_LEN = 65536; // 64K 读取缓冲
    }

    @SuppressWarnings("unchecked")
    @Override
    public boolean onExecute(String action, JSONArray paramsJson, CallbackContext callbackContext) throws JSONException {
        this.action = action;
        this.paramsJson = paramsJson;

        // Arguments are positional: 0 = url, 1 = target path (made absolute), 2 = optional options
        // object with httpMethod and compatibleNotExist.
        if (ACTION_DOWNLOAD.equals(action)) {
            String url = paramsJson.getString(0);
            String path = FileUtils.getAbsolutePath(paramsJson.getString(1));

            JSONObject httpJson = paramsJson.optJSONObject(2);
            int method = GET_METHOD;// 默认get系统
            if (httpJson != null) {
                method = httpJson.optInt(PARAM_METHOD, GET_METHOD);
            }
            // compatibleNotExist picks the parser: true uses CommonDataDownloadLogic2 and false
            // uses CommonDataDownloadLogic.
            boolean compatibleNotExist = httpJson != null && httpJson.optBoolean("compatibleNotExist", false);

            if (method == GET_METHOD) {
                downloadData(url, path, callbackContext, method, null, null, compatibleNotExist);
            } else {
                // Reached only when httpJson is non-null, because method keeps GET_METHOD
                // otherwise. A missing httpBodyFields throws JSONException out of onExecute, while
                // missing header fields become optJSONObject's null.
                Map params = JSONUtils.toMap(httpJson.getJSONObject("httpBodyFields"));
                Map headers = JSONUtils.toMap(httpJson.optJSONObject("httpHeaderFields"));
                downloadData(url, path, callbackContext, method, params, headers, compatibleNotExist);
            }
            return true;
        }
        else if (ACTION_DOWNLOAD_FILE.equals(action)) {
            // Argument 0 is an array of {url, path, ...} entries, and argument 1 holds optional
            // mode and httpMethod. mode defaults to 0 and is passed to TransferUtils unchanged.
            JSONArray fileJson = paramsJson.getJSONArray(0);
            JSONObject optionsJson = paramsJson.optJSONObject(1);

            int mode = 0;
            int method = GET_METHOD;// 默认get系统
            if (optionsJson != null) {
                mode = optionsJson.optInt(PARAM_MODE, 0);
                method = optionsJson.optInt(PARAM_METHOD, GET_METHOD);
            }

            if (method == GET_METHOD) {
                downloadFile(fileJson, mode, callbackContext, method, null, null);
            } else {
                // As in downloadData, this branch requires optionsJson with httpBodyFields.
                // Without it, getJSONObject throws before any thread work starts.
                Map params = JSONUtils.toMap(optionsJson.getJSONObject("httpBodyFields"));
                Map headers = JSONUtils.toMap(optionsJson.optJSONObject("httpHeaderFields"));
                downloadFile(fileJson, mode, callbackContext, method, params, headers);
            }
            return true;
        }
        else if (ACTION_DOWNLOAD_DATAFROMFILES.equals(action)) {
            // Argument 0 is an array of local file paths whose JSON is parsed together into the
            // single target path from argument 1.
            JSONArray filesJson = paramsJson.getJSONArray(0);
            String path = FileUtils.getAbsolutePath(paramsJson.getString(1));
            JSONObject httpJson = paramsJson.optJSONObject(2);
            // Substituting an empty object lets a missing options argument default
            // compatibleNotExist to false without a null check.
            if (httpJson == null) {
                httpJson = new JSONObject();
            }
            boolean compatibleNotExist = httpJson.optBoolean("compatibleNotExist", false);
            downloadDataFromFiles(filesJson, path, callbackContext, compatibleNotExist);
            return true;
        } else if (ACTION_INTERRUPT_DOWNLOAD.equals(action)) {
            // optLong returns 0 when no id is given, so a call without an argument asks
            // TransferUtils to interrupt id 0.
            long id = paramsJson.optLong(0);
            interruptDownload(id, callbackContext);
            return true;
        } else if ("clearCompatibleCache".equals(action)) {
            // Clears state held by CommonDataDownloadLogic2 and answers OK at once, on the calling
            // thread.
            CommonDataDownloadLogic2.clearTableGroup();
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
            return true;
        }

        // Returning false tells the caller that this action name is not handled here.
        return false;
    }

    private void interruptDownload(long id, CallbackContext callbackContext) {
        TransferUtils.TransferResult transferResult = TransferUtils.getInstance().interruptTransfer(id);
        // A null result means TransferUtils found no running transfer for the id, either because
        // it has finished or because it never existed.
        if (transferResult != null) {
            success(callbackContext, transferResult.toJson());
        } else {
            error(callbackContext, "无法停止该下载队列。该下载队列已完成或者不存在");
        }
    }

    private void downloadDataFromFiles(final JSONArray filesJson, final String path, final CallbackContext callbackContext, final boolean compatibleNotExist) {
        cordova.getThreadPool().submit(new Runnable() {
            @Override
            public void run() {
                try {
                    long startTime = System.currentTimeMillis();
                    callback(START, callbackContext, true);

                    // Three parallel lists keep each file's reader, stream and decoder at the same
                    // index, so the close loop below can release them in matching order.
                    List<JSONReader> jsonReaders = new ArrayList<>();
                    List<FileInputStream> fileInputStreams = new ArrayList<>();
                    List<InputStreamReader> inputStreamReaders = new ArrayList<>();

                    for (int i = 0; i < filesJson.length(); i++) {
                        String filePath = FileUtils.getAbsolutePath(filesJson.getString(i));
                        // Every file is checked and opened before any parsing starts. One missing
                        // or empty path sends ERROR and ends the job without parsing anything.
                        if (TextUtils.isEmpty(filePath) || !FileUtils.isExistFile(filePath)) {
                            callback(ERROR, callbackContext, false, getErrJson("file does not exist"));
                            return;
                        }
                        FileInputStream fileInputStream = null;
                        InputStreamReader inputStreamReader = null;

                        fileInputStream = new FileInputStream(new File(filePath));
                        inputStreamReader = new InputStreamReader(fileInputStream);
                        jsonReaders.add(new JSONReader(inputStreamReader));
                        fileInputStreams.add(fileInputStream);
                        inputStreamReaders.add(inputStreamReader);
                    }

                    long readTime = System.currentTimeMillis();
                    L.d(TAG, "read file" + (readTime - startTime) + "ms");

                    // All readers go to a single parseMultipleJson call, so the files are handled
                    // as one batch rather than one at a time.
                    if (compatibleNotExist) {
                        CommonDataDownloadLogic2.parseMultipleJson(path, jsonReaders);
                    } else {
                        CommonDataDownloadLogic.parseMultipleJson(path, jsonReaders);
                    }

                    for (int i = 0; i < jsonReaders.size(); i++) {
                        JSONReader reader = jsonReaders.get(i);
                        InputStreamReader inputStreamReader = inputStreamReaders.get(i);
                        FileInputStream fileInputStream = fileInputStreams.get(i);

                        // Wrapper-first order: the JSONReader is closed before the
                        // InputStreamReader under it, and that reader before the raw
                        // FileInputStream.
                        reader.close();
                        inputStreamReader.close();
                        fileInputStream.close();
                    }

                    long closeTime = System.currentTimeMillis();
                    L.d(TAG, "close stream" + (closeTime - readTime) + "ms");
                    callback(SUCCESS, callbackContext, true);
                } catch (Exception e) {
                    L.e(TAG, "", e);
                    callback(ERROR, callbackContext, false, getErrJson(e.getMessage()));

                    Timber.e(e);
                }
            }
        });
    }

    /**
     * @param path            本表数据库文件存放路径
     * @param method          请求方式
     * @param form            请求参数
     * @param header          请求头
     * @param compatibleNotExist 兼容非必返字段
     */
    private void downloadData(final String url,
                              final String path,
                              final CallbackContext callbackContext,
                              final int method,
                              final Map form,
                              final Map header,
                              final boolean compatibleNotExist) {
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                // START is sent before the request is made, so the caller hears about the job even
                // if the connection then fails.
                callback(START, callbackContext, true);

                InputStream inputStream = null;
                Reader reader = null;
                JSONReader jsonReader = null;
                long start = System.currentTimeMillis();

                try {
                    Response response;
                    if (method == GET_METHOD) {
                        response = OkHttpUtil.get(url);
                    } else {
                        response = OkHttpUtil.post(url, form, header);
                    }

                    // On a non-2xx status only the body is closed and the method returns. The
                    // finally block still logs the time, and it skips the stream closes because
                    // nothing was opened yet.
                    if (!response.isSuccessful()) {
                        L.e(TAG, "code:" + response.code());
                        error(callbackContext, "请求url错误, 请稍后重试. url:" + url);

                        ResponseBody body = response.body();
                        if (body != null) {
                            body.close();
                        }
                        return;
                    }
                    // The body is consumed as a stream, so fastjson parses the JSON while it
                    // downloads instead of holding the whole response in memory.
                    inputStream = response.body().byteStream();

                    long end = System.currentTimeMillis();
                    L.i(TAG, "downloadData request used time:" + (end - start) + "ms");

                    reader = new InputStreamReader(inputStream);
                    jsonReader = new JSONReader(reader);

                    // The parse target is the local path from argument 1. SUCCESS is sent only
                    // after parseJson returns, so a parse error leads to ERROR and not SUCCESS.
                    CommonDataRule rules;
                    if (compatibleNotExist) {
                        rules = CommonDataDownloadLogic2.parseJson(path, jsonReader);
                    } else {
                        rules = CommonDataDownloadLogic.parseJson(path, jsonReader);
                    }
                    L.d(TAG, "onParseComplete rules:" + rules);
                    callback(SUCCESS, callbackContext, true);

                    long parsedTime = System.currentTimeMillis();
                    L.i(TAG, "downloadData parseJson used time:" + (parsedTime - end) + "ms");
                } catch (MResponseException e) {
                    L.e(TAG, "MResponseException", e);
                    callback(ERROR, callbackContext, false, e.toJson());
                } catch (Exception e) {
                    L.e(TAG, "downloadData error:", e);
                    callback(ERROR, callbackContext, false, getErrJson(e.toString()));
                } finally {
                    long end = System.currentTimeMillis();
                    L.d(TAG, "downloadData total used time: " + (end - start) + "ms");

                    // Each close is null-guarded and its IOException is logged separately, so one
                    // failed close does not stop the others or override the result already sent.
                    if (jsonReader != null) {
                        jsonReader.close();
                    }

                    if (reader != null) {
                        try {
                            reader.close();
                        } catch (IOException e) {
                            L.e(TAG, "downloadData close reader Exception:", e);
                        }
                    }

                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException e) {
                            L.e(TAG, "downloadData close Stream Exception:", e);
                        }
                    }
                }
            }
        });
    }

    /**
     * 下载文件
     */
    private void downloadFile(final JSONArray fileJson, final int mode,
                              final CallbackContext callbackContext,
                              final int method,
                              final Map form,
                              final Map header) {
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {

                try {
                    List<TransferUtils.FileBean> beans = new ArrayList<>();

                    // All entries are validated before any transfer starts. A missing url or path
                    // throws JSONException here, which reports "参数不合法" and downloads nothing.
                    for (int i = 0; i < fileJson.length(); i++) {
                        JSONObject entry = fileJson.getJSONObject(i);
                        String url = entry.getString(PARAM_URL);
                        String path = FileUtils.getAbsolutePath(entry.getString(PARAM_PATH));

                        TransferUtils.FileBean bean = new TransferUtils.FileBean();
                        bean.url = url;
                        bean.localPath = path;
                        // The whole entry object is kept as params and echoed back in progress and
                        // failure events, so JavaScript can tell which file an event belongs to.
                        bean.params = entry;
                        beans.add(bean);
                    }

                    L.d(TAG, "beans:" + beans);

                    // From here on TransferUtils drives the events, so START, PROGRESS, SUCCESS
                    // and ERROR come from its RequestCallback and not from this thread.
                    TransferUtils.getInstance().download(beans, mode, new TransferUtils.RequestCallback() {
                        @Override
                        public void onStart(JSONObject obj) {
                            L.i(TAG, "onStart...");
                            callback(START, callbackContext, true, obj);
                        }

                        @Override
                        public void onProgress(int progress, int total, TransferUtils.FileBean bean) {
                            // progress and total come straight from TransferUtils. They are sent
                            // together with the entry's params so the caller can show per-file
                            // progress.
                            callback(PROGRESS, callbackContext, true, bean.params, progress, total);
                        }

                        @Override
                        public void onComplete() {
                            // Of these four callbacks, only onComplete passes false as the third
                            // argument to callback(); the other three pass true.
                            callback(SUCCESS, callbackContext, false);
                        }

                        @Override
                        public void onFailure(TransferUtils.FileBean bean, int error_code, String msg) {
                            L.e(TAG, "下载失败：" + msg + ", obj:" + bean.params);
                            // A per-file failure sends that file's params together with an error
                            // JSON built from error_code and msg.
                            callback(ERROR, callbackContext, true, bean.params, getErrJson(error_code, msg));
                        }
                    }, method, form, header);
                } catch (JSONException e) {
                    L.e(TAG, "参数不合法", e);
                    error(callbackContext, "参数不合法:" + e.getMessage());
                }
            }
        });
    }
}
