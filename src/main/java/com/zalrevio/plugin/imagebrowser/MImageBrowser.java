/*
 * Cordova plugin that opens the image browser from JavaScript and relays its events back. The
 * open, openWithCallback and mixOpen actions build a MediaObj list from plain URLs or, for
 * mixOpen, from JSON objects. They parse watermark and toolbar options into
 * GlobalImageBrowserParams and start ImagePagerActivity for a result. A LocalBroadcastManager
 * receiver, registered in initialize, passes download, save, exchange, error and before-save
 * broadcasts to the JS callback of the latest callback-mode open, using the ON_* codes.
 * onActivityResult reports ON_CLOSE. videoSaveComplete relaunches the activity with a video path
 * and a download path so that the matching video page is updated.
 */
package com.zalrevio.plugin.imagebrowser;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.zalrevio.core.L;
import com.zalrevio.core.MCordovaPlugin;
import com.zalrevio.core.exception.NoSdcardException;
import com.zalrevio.core.exception.SdcardNoSpaceException;
import com.zalrevio.core.util.StorageUtils;

import java.io.File;
import java.util.ArrayList;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MImageBrowser extends MCordovaPlugin {
    private static final String TAG = "MImageBrowser";
    //these words is defined for JS
    private static final int ON_OPEN = 1;
    private static final int ON_DOWNLOADIMAGE = 2;
    private static final int ON_ERROR = 3;
    private static final int ON_CLOSE = 4;
    private static final int ON_SAVE = 5;
    private static final int ON_EXCHANGE = 6;
    private static final int ON_SAVE_BEFORE = 7;
    /*************业务参数**********/
    private static final String PARAM_IMG_URL = "imgUrl";
    private static final String PARAM_VIDEO_PATH = "videoPath";
    public static final String IMAGE_BROWSER_ACTION =
        "com.zalrevio.image.browser";
    public static final String IMAGE_SAVE_ACTION = "com.zalrevio.image.save";
    public static final String IMAGE_EXCHANGE_ACTION =
        "com.zalrevio.image.exchange";
    public static final String ERROR_ACTION = "com.zalrevio.image.error";
    public static final String IMAGE_BEFORE_SAVE_ACTION =
        "com.zalrevio.image.save.before";
    /**
     * Request code for the browser activity; onActivityResult acts only on results that carry it.
     */
    private static final int CODE_REQUEST_BROWSER = 0x0010;
    private static final String PARAM_TEXT = "text";
    private static final String PARAM_TEXT_COLOR = "textColor";
    private static final String PARAM_TEXT_BACKGROUND = "textBackground";
    private static final String PARAM_TEXT_ORIENT_HORIZONTAL =
        "horizontalOrientation";
    private static final String PARAM_TEXT_ORIENT_VERTICAL =
        "verticalOrientation";
    private static final String PARAM_DESCRIPTION = "description";
    /**
     * Context of the most recent open of any kind; onActivityResult reports ON_CLOSE through it.
     */
    private volatile CallbackContext mCallbackContext;
    /**
     * True after openWithCallback or mixOpen, false after plain open; it decides whether ON_OPEN
     * and ON_CLOSE are sent.
     */
    private boolean isCallback = false;
    private LoadImageReceiver mReceiver;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);

        // The receiver listens for all five browser actions from initialize until onDestroy;
        // whether a broadcast reaches JS depends on the callback currently set on it.
        IntentFilter filter = new IntentFilter();

        filter.addAction(IMAGE_BROWSER_ACTION);
        filter.addAction(MImageBrowser.IMAGE_SAVE_ACTION);
        filter.addAction(MImageBrowser.IMAGE_EXCHANGE_ACTION);
        filter.addAction(MImageBrowser.ERROR_ACTION);
        filter.addAction(MImageBrowser.IMAGE_BEFORE_SAVE_ACTION);

        mReceiver = new LoadImageReceiver();

        LocalBroadcastManager.getInstance(getContext()).registerReceiver(mReceiver,
            filter);

    }

    @Override
    public boolean onExecute(String action, JSONArray args,
        CallbackContext callbackContext) throws JSONException {

        if ("open".equals(action) || "openWithCallback".equals(action) || "mixOpen".equals(action)) {
            // Each open replaces the stored context, so the close event goes to the latest browser
            // opened.
            this.mCallbackContext = callbackContext;

            GlobalImageBrowserParams.Builder builder = new GlobalImageBrowserParams.Builder();
            ArrayList<MediaObj> mediaObjList = new ArrayList<>();

            // Argument 0 holds URL strings, or media objects for mixOpen.
            JSONArray imgURLsArray = args.optJSONArray(0);

            for (int i = 0; i < imgURLsArray.length(); i++) {
                if ("mixOpen".equals(action)) {
                    mediaObjList.add(createMediaObjfromJson(imgURLsArray.getJSONObject(i)));

                }
                else {
                    // Plain opens drop empty URL strings and map assets URLs to files; mixOpen
                    // keeps every entry.
                    String imgURL = imgURLsArray.getString(i);
                    if (!TextUtils.isEmpty(imgURL)) {
                        String filterURL = filterAssetsURL(imgURL);
                        mediaObjList.add(new MediaObj(filterURL));
                    }
                }

            }
            L.i(TAG, "mediaObjList:" + mediaObjList);
            // Argument 1 is the start page, 0 by default; ImagePagerActivity clamps it into range.
            int selectIndex = args.optInt(1, 0);

            // Argument 2 is the options object; when it is missing, an empty object makes every
            // option take its default.
            JSONObject optionObj = args.optJSONObject(2);
            if (optionObj == null) {
                optionObj = new JSONObject();
            }
            boolean isSaveOnLongPressEnable = optionObj.optBoolean("isSave", false);
            String customCachePath = optionObj.optString("customCachePath", "");

            WaterPhotoOptions options = processParams(optionObj);

            GlobalImageBrowserParams.ToolbarParams toolbarParams =
                parseToolbarParams(optionObj.optJSONObject("toolBar"));
            L.i(TAG, "toolbarParams: " + toolbarParams);
            //长按保存是否开启
            builder.setWaterOptions(options).setSaveOnLongPress(isSaveOnLongPressEnable).setToolbarParams(
                toolbarParams);

            // An empty list starts nothing. openWithCallback reports ON_ERROR through the callback
            // protocol, and the other actions report a plain error.
            if (mediaObjList.size() == 0) {
                if ("openWithCallback".equals(action)) {
                    callback(ON_ERROR, callbackContext, false, "no image data");
                }
                else {
                    error(callbackContext, "no image data");
                }
            }
            else {
                // Only reached with at least one item, so the parameters are built only for a
                // browser that will actually open.
                builder.build();
                Intent intent =
                    new Intent(cordova.getActivity(), ImagePagerActivity.class);
                intent.putParcelableArrayListExtra("mediaObjList", mediaObjList);
                intent.putExtra("customCacheDir", customCachePath);
                intent.putExtra("selectIndex", selectIndex);
                // Callback-mode opens route browser broadcasts to this context. A plain open
                // clears the receiver's callback, so broadcasts are dropped until the next
                // callback-mode open.
                if ("openWithCallback".equals(action) || "mixOpen".equals(action)) {
                    isCallback = true;
                    mReceiver.setCallback(callbackContext);
                }
                else {
                    isCallback = false;
                    mReceiver.setCallback(null);
                }
                cordova.startActivityForResult(this, intent,
                    CODE_REQUEST_BROWSER);
                // ON_OPEN or success is sent just after the activity is launched, not when it
                // finishes.
                if (isCallback) {
                    callback(ON_OPEN, callbackContext, true);
                }
                else {
                    success(callbackContext);
                }
            }
            return true;

        }
        else if ("videoSaveComplete".equals(action)) {
            // Argument 0 must be an object with both videoPath and downloadPath; getString throws
            // JSONException when either key is absent.
            String videoPath = args.optJSONObject(0).getString(PARAM_VIDEO_PATH);
            String downloadPath = args.optJSONObject(0).getString("downloadPath");
            if (!TextUtils.isEmpty(videoPath)) {
                Intent intent =
                    new Intent(cordova.getActivity(), ImagePagerActivity.class);
                intent.putExtra(PARAM_VIDEO_PATH, videoPath);
                intent.putExtra("downloadPath", downloadPath);
                // Started without a result request, so no ON_CLOSE follows.
                // ImagePagerActivity.onNewIntent uses these two extras to find and update the
                // matching video page.
                cordova.getActivity().startActivity(intent);
                success(callbackContext);
            } else {
                error(callbackContext, "videoPath不能为空");
            }
            return true;
        }

        return false;

    }

    /**
     * 分享、删除、工具栏是否显示
     */
    private GlobalImageBrowserParams.ToolbarParams parseToolbarParams(
        JSONObject jsonObject) {
        // Returns null when toolBar is absent or isShow is not true; ImageFragmentPagerAdapter
        // then picks the plain image fragment for items without a description.
        if (jsonObject == null || !jsonObject.optBoolean("isShow", false)) {
            return null;
        }
        GlobalImageBrowserParams.ToolbarParams toolbarParams =
            new GlobalImageBrowserParams.ToolbarParams();

        toolbarParams.setShow(true);

        toolbarParams.setShowChange(jsonObject.optBoolean("isShowChange", true));

        // Defaults to options 1 and 2 when changeOption is missing. optInt turns non-numeric
        // entries into 0, so ["a", 3] becomes [0, 3].
        JSONArray photoOptions = jsonObject.optJSONArray("changeOption");
        if (photoOptions == null) {
            photoOptions = new JSONArray();//没有选项时使用默认选项 1、2
            photoOptions.put(1);
            photoOptions.put(2);
        }
        int[] options = new int[photoOptions.length()];
        for (int i = 0; i < photoOptions.length(); i++) {
            options[i] = photoOptions.optInt(i);
        }
        toolbarParams.setChangeOptions(options);

        return toolbarParams;
    }

    @Override public void onActivityResult(int requestCode, int resultCode,
        Intent intent) {
        // Sends ON_CLOSE whatever the result code, but only when the last open was in callback
        // mode.
        if (requestCode == CODE_REQUEST_BROWSER && isCallback) {
            if (mCallbackContext != null)
                callback(ON_CLOSE, mCallbackContext, false);

        }
    }

    @Override public void onDestroy() {
        super.onDestroy();
        if (null != mReceiver)
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mReceiver);
    }

    private class LoadImageReceiver extends BroadcastReceiver {
        private CallbackContext mCallback;

        public CallbackContext getCallback() {
            return mCallback;
        }

        public void setCallback(CallbackContext callback) {
            this.mCallback = callback;
        }

        /**
         * Each branch forwards to JS only while a callback context is set; otherwise the broadcast
         * is ignored.
         */
        @Override public void onReceive(Context context, Intent intent) {
            if (null != intent) {
                if (intent.getAction().equals(IMAGE_BROWSER_ACTION)) {
                    String path = intent.getStringExtra("url");
                    if (path.indexOf("error://") != -1) {
                        if (mCallback != null)
                            callback(ON_ERROR, mCallback, true,
                                getErrJson(-1, path));
                        return;
                    }
                    /**
                     * 正确回调
                     */
                    String fileName = path.substring(path.lastIndexOf("/") + 1, path.length());
                    // If getImagesDir throws, imagesDir stays null, and new File(null, name) is
                    // just the relative name, so the reported path resolves against the working
                    // directory.
                    String imagesDir = null;
                    try {
                        imagesDir = StorageUtils.getImagesDir(context);
                    } catch (NoSdcardException e) {
                        e.printStackTrace();
                    } catch (SdcardNoSpaceException e) {
                        e.printStackTrace();
                    }
                    File file = new File(imagesDir, fileName);
                    L.d(TAG,
                        "path:" + file.getAbsolutePath() + ", " + "url:" + path);
                    try {
                        // Reports the source URL and the expected local path of the downloaded
                        // image.
                        JSONObject json = new JSONObject();
                        json.put("url", path);
                        json.put("path", file.getAbsolutePath());
                        if (mCallback != null)
                            callback(ON_DOWNLOADIMAGE, mCallback, true, json);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                else if (intent.getAction().equals(IMAGE_SAVE_ACTION)) {
                    if (mCallback != null)
                        callback(ON_SAVE, mCallback, true);
                }
                else if (intent.getAction().equals(IMAGE_EXCHANGE_ACTION)) {
                    if (mCallback != null) {
                        try {
                            JSONObject json = new JSONObject();

                            // A missing changeMode extra is reported as -1; missing path extras
                            // become JSON null, so put leaves those keys out.
                            json.put("imagePath",
                                intent.getStringExtra("imagePath"));

                            json.put("exchangePath",
                                intent.getStringExtra("exchangePath"));

                            json.put("changeMode",
                                intent.getIntExtra("changeMode", -1));
                            callback(ON_EXCHANGE, mCallback, true, json);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                }
                else if (intent.getAction().equals(ERROR_ACTION)) {
                    // A missing errorCode extra is reported as -1.
                    if (mCallback != null)
                        callback(ON_ERROR, mCallback, true,
                            getErrJson(intent.getIntExtra("errorCode", -1),
                                intent.getStringExtra("errorMsg")));
                }
                else if (intent.getAction()
                    .equals(IMAGE_BEFORE_SAVE_ACTION)) {
                    // Passes the video path extra, which may be null, straight to JS.
                    String videoUrl = intent.getStringExtra(PARAM_VIDEO_PATH);
                    if (mCallback != null)
                        callback(ON_SAVE_BEFORE, mCallback, true, videoUrl);
                }
            }
        }
    }

    /**
     * Defaults: white text on a translucent black background, with horizontal and vertical
     * orientation both 3; a missing text becomes an empty string.
     */
    private WaterPhotoOptions processParams(JSONObject args) {
        WaterPhotoOptions.Builder builder = new WaterPhotoOptions.Builder();

        builder.setText(args.optString(PARAM_TEXT)).setTextColor(args.optString(
            PARAM_TEXT_COLOR, "#FFFFFF")).setTextBackgroundColor(
            args.optString(PARAM_TEXT_BACKGROUND, "#40000000")).setTextHorizontalOrient(
            args.optInt(PARAM_TEXT_ORIENT_HORIZONTAL, 3)).setTextVerticalOrient(
            args.optInt(PARAM_TEXT_ORIENT_VERTICAL, 3));

        return builder.build();
    }

    private String filterAssetsURL(String imgURL) {

        int end = imgURL.indexOf("www");

        if (imgURL.startsWith("assets") && end != -1) {

            File localPath = new File(
                StorageUtils.getWwwDir(cordova.getActivity()),
                imgURL.substring(end));

            return "file://" + localPath.getAbsolutePath();
        }

        return imgURL;

    }

    public MediaObj createMediaObjfromJson(JSONObject mediaObjJson) {

        // optString returns "" for missing keys, so an entry without videoPath gets an empty video
        // URL and the adapter shows it as an image.
        String imgUrl = mediaObjJson.optString(PARAM_IMG_URL);
        String videoPath = mediaObjJson.optString(PARAM_VIDEO_PATH);
        String description = mediaObjJson.optString(PARAM_DESCRIPTION);

        return new MediaObj(filterAssetsURL(imgUrl), videoPath, description);

    }

    /**
     * Only imgUrl, videoUrl and description are parcelled, in that order, and the Parcel
     * constructor reads them back in the same order. showHeadProgress and downloadPath return to
     * their defaults after crossing the intent.
     */
    public static class MediaObj implements Parcelable {
        private String imgUrl;

        private String videoUrl;

        private boolean showHeadProgress = false;

        private String downloadPath; //下载路径

        private String description; //尾部描述文字

        public MediaObj(Parcel in) {
            this.imgUrl = in.readString();
            this.videoUrl = in.readString();
            this.description = in.readString();
        }

        /**
         * Leaves description null, which the adapter treats like an empty description.
         */
        public MediaObj(String imgUrl) {
            this.imgUrl = imgUrl;
            this.videoUrl = null;
        }

        public MediaObj(String imgUrl, String videoUrl) {
            this.videoUrl = videoUrl;
            this.imgUrl = imgUrl;
        }

        public MediaObj(String imgUrl, String videoUrl, String desc) {
            this.imgUrl = imgUrl;
            this.videoUrl = videoUrl;
            this.description = desc;

        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(imgUrl);
            dest.writeString(videoUrl);
            dest.writeString(description);
        }

        @Override public int describeContents() {
            return 0;
        }

        public static final Creator<MediaObj> CREATOR =
            new Creator<MediaObj>() {
                @Override public MediaObj createFromParcel(Parcel in) {
                    return new MediaObj(in);
                }

                @Override public MediaObj[] newArray(int size) {
                    return new MediaObj[size];
                }
            };

        public String getVideoUrl() {
            return videoUrl;
        }

        public String getImgUrl() {
            return imgUrl;
        }

        public void setVideoUrl(String videoUrl) {
            this.videoUrl = videoUrl;
        }

        public void setImgUrl(String imgUrl) {
            this.imgUrl = imgUrl;
        }

        public boolean isShowHeadProgress() {
            return showHeadProgress;
        }

        public void setShowHeadProgress(boolean showHeadProgress) {
            this.showHeadProgress = showHeadProgress;
        }

        public String getDownloadPath() {
            return downloadPath;
        }

        public void setDownloadPath(String downloadPath) {
            this.downloadPath = downloadPath;
        }

        /**
         * Copies only the two URLs; description, progress flag and download path start fresh.
         */
        public MediaObj copyInit() {
            return new MediaObj(this.imgUrl, this.videoUrl);
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        @Override public String toString() {
            return "MediaObj{" + "videoUrl='" + videoUrl + '\'' + ", imgUrl='" + imgUrl + '\'' + '}';
        }

        /**
         * Equality and hashCode use only videoUrl and imgUrl, so items that differ only in
         * description or download state compare equal.
         */
        @Override public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            MediaObj mediaObj = (MediaObj) o;

            if (videoUrl != null ? !videoUrl.equals(mediaObj.videoUrl) :
                mediaObj.videoUrl != null) return false;
            return !(imgUrl != null ? !imgUrl.equals(mediaObj.imgUrl) : mediaObj.imgUrl != null);

        }

        @Override public int hashCode() {
            int result = videoUrl != null ? videoUrl.hashCode() : 0;
            result = 31 * result + (imgUrl != null ? imgUrl.hashCode() : 0);
            return result;
        }
    }
}
