/*
 * Bridges Cordova JavaScript calls to an IImagePicker for taking photos, picking from the album,
 * editing images, processing images and videos, and reading media info. onExecute checks storage
 * permission, then dispatches by action name to a helper that reads params[0] as a path or list
 * and params[1] as an options object, defaulting to an empty one. Camera, album and edit results
 * arrive later as EventBus events handled in onBaseEvent. Processing and info calls reply through
 * a ResultCallback tied to that call's CallbackWrapper. The picker is created in initialize, gets
 * lifecycle and activity-result calls, and calls back into the plugin as its CordovaDelegate for
 * Uris and activity launches.
 */
package com.zalrevio.plugin;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.zalrevio.core.base.BaseCordovaPlugin;
import com.zalrevio.core.base.CallbackWrapper;
import com.zalrevio.core.utils.FileManager;
import com.zalrevio.core.utils.GsonInit;
import com.zalrevio.core.utils.PermissionRequester;
import com.zalrevio.library_photo.ImagePickerImpl;
import com.zalrevio.library_photo.bean.ImageInfo;
import com.zalrevio.library_photo.bean.VideoInfo;
import com.zalrevio.library_photo.event.BaseEvent;
import com.zalrevio.library_photo.event.EditImageEvent;
import com.zalrevio.library_photo.event.OpenAlbumEvent;
import com.zalrevio.library_photo.event.OpenCameraEvent;
import com.zalrevio.library_photo.interfaces.CordovaDelegate;
import com.zalrevio.library_photo.interfaces.IImagePicker;
import com.zalrevio.library_photo.interfaces.OnResultCallback;
import com.zalrevio.library_photo.option.EditImageOption;
import com.zalrevio.library_photo.option.GetVideoInfoOption;
import com.zalrevio.library_photo.option.ImageProcessOption;
import com.zalrevio.library_photo.option.OpenAlbumOption;
import com.zalrevio.library_photo.option.OpenCameraOption;
import com.zalrevio.library_photo.option.VideoProcessOption;

import java.io.File;
import java.util.ArrayList;

import me.alnerix.imaging.EditConfig;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class ImagePickerPlugin extends BaseCordovaPlugin implements CordovaDelegate {

    /**
     * Created in initialize; the lifecycle methods null-check it, so they tolerate being called
     * before it exists.
     */
    private IImagePicker imagePicker;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        imagePicker = new ImagePickerImpl(activity, this);
        // Lets onBaseEvent receive the picker's camera, album and edit events; onDestroy must
        // unregister, or the default bus keeps referencing this plugin.
        EventBus.getDefault().register(this);
    }

    @Override
    protected boolean onExecute(String action, JSONArray params, final CallbackWrapper callback) throws JSONException {
        // Every action needs storage permission; report it as missing instead of requesting it
        if (!cordova.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            callback.error(1100, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // Returning true marks the action as handled even though only the error was sent.
            return true;
        }
        switch (action) {
            case "openCamera":
                // Camera permission is requested at call time and only granted() is overridden, so
                // the camera opens only after the grant; the reply comes later as an
                // OpenCameraEvent.
                requestPermission(callback, new PermissionRequester.Callback() {
                    @Override
                    public void granted() {
                        openCamera(params);
                    }
                }, Manifest.permission.CAMERA);
                break;
            case "openAlbum":
                openAlbum(params, callback);
                break;
            case "imageProcess":
                imageProcess(params, callback);
                break;
            case "videoProcess":
                videoProcess(params, callback);
                break;
            case "editImage":
                editImage(params, callback);
                break;
            case "getImageInfo":
                getImageInfo(params, callback);
                break;
            case "getVideoInfo":
                getVideoInfo(params, callback);
                break;
            default:
                // Unknown actions still fall through to return true, so the caller gets this error
                // rather than Cordova's own invalid-action result.
                callback.defError("not support " + action);
        }
        return true;
    }

    /**
     * Sends no reply here; onBaseEvent delivers the result.
     */
    private void openCamera(JSONArray params) {
        // optString gives "" when index 0 is absent, so path is never null.
        String path = params.optString(0);
        JSONObject options = params.optJSONObject(1);
        // A missing or non-object params[1] becomes {}, so GsonInit.fromJson always gets an
        // object; for example, params ["/x.jpg"] yields an option built from {}.
        if (options == null) {
            options = new JSONObject();
        }
        OpenCameraOption option = GsonInit.fromJson(options, OpenCameraOption.class);
        imagePicker.openCamera(path, option);
    }

    private void openAlbum(JSONArray params, CallbackWrapper callback) {
        JSONArray pathArray = params.optJSONArray(0);
        // Null and empty lists are both rejected: params [[], {}] stops here, while [["a.jpg"]]
        // continues with default options.
        if (pathArray == null || pathArray.length() == 0) {
            callback.paramsError("paths不能为空");
            return;
        }
        JSONObject options = params.optJSONObject(1);
        if (options == null) {
            options = new JSONObject();
        }
        ArrayList<String> paths = GsonInit.toList(pathArray, String.class);
        OpenAlbumOption option = GsonInit.fromJson(options, OpenAlbumOption.class);
        // The result arrives later as an OpenAlbumEvent.
        imagePicker.openAlbum(paths, option);
    }

    private void imageProcess(JSONArray params, final CallbackWrapper callback) {
        String path = params.optString(0);
        JSONObject options = params.optJSONObject(1);
        if (options == null) {
            options = new JSONObject();
        }
        ImageProcessOption option = GsonInit.fromJson(options, ImageProcessOption.class);
        // ResultCallback supplies onError and onCancel, so only success is written here, replying
        // with the output file's absolute path.
        imagePicker.imageProcess(path, option, new ResultCallback<File>(callback) {
            @Override
            public void onResult(File result) {
                callback.success(result.getAbsolutePath());
            }
        });
    }

    private void videoProcess(JSONArray params, final CallbackWrapper callback) {
        // Rejected below API 21 before any parsing, so older devices never reach the picker.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            callback.defError("该接口仅支持『Android5.0+』系统版本");
            return;
        }
        String path = params.optString(0);
        JSONObject options = params.optJSONObject(1);
        if (options == null) {
            options = new JSONObject();
        }
        VideoProcessOption option = GsonInit.fromJson(options, VideoProcessOption.class);
        imagePicker.videoProcess(path, option, new ResultCallback<File>(callback) {
            @Override
            public void onResult(File result) {
                callback.success(result.getAbsolutePath());
            }
        });
    }

    private void editImage(JSONArray params, CallbackWrapper callback) {
        JSONArray pathInfos = params.optJSONArray(0);
        JSONObject options = params.optJSONObject(1);
        // Only null is rejected; an empty array passes through, unlike in openAlbum.
        if (pathInfos == null) {
            callback.paramsError("pathGroups不能为空");
            return;
        }
        if (options == null) {
            options = new JSONObject();
        }
        // Assembled by hand: params[0] becomes the path groups and params[1] the EditConfig.
        EditImageOption option = new EditImageOption();
        option.setPathGroups(GsonInit.toList(pathInfos, EditImageOption.PathGroup.class));
        option.setOption(GsonInit.fromJson(options, EditConfig.class));
        // The reply arrives later as an EditImageEvent.
        imagePicker.editImage(option);
    }

    private void getImageInfo(final JSONArray params, final CallbackWrapper callback) {
        // Takes no options; only params[0] is read.
        String path = params.optString(0);
        imagePicker.getImageInfo(path, new ResultCallback<ImageInfo>(callback) {
            @Override
            public void onResult(ImageInfo result) {
                try {
                    // A serialization failure is reported as a default error rather than thrown,
                    // since this runs inside the picker's callback.
                    callback.success(GsonInit.toJSONObject(result));
                } catch (JSONException e) {
                    callback.defError(e.getMessage());
                }
            }
        });
    }

    private void getVideoInfo(final JSONArray params, final CallbackWrapper callback) {
        String path = params.optString(0);
        JSONObject options = params.optJSONObject(1);
        if (options == null) {
            options = new JSONObject();
        }
        GetVideoInfoOption option = GsonInit.fromJson(options, GetVideoInfoOption.class);
        imagePicker.getVideoInfo(path, option, new ResultCallback<VideoInfo>(callback) {
            @Override
            public void onResult(VideoInfo result) {
                try {
                    // Same handling as getImageInfo: JSONException becomes defError.
                    callback.success(GsonInit.toJSONObject(result));
                } catch (JSONException e) {
                    callback.defError(e.getMessage());
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        // Releases the picker before unregistering from the bus and calling super.
        if (imagePicker != null) {
            imagePicker.destroy();
        }
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        // Picker state goes into the bundle before super; on restore, super runs first and the
        // picker reads its state afterwards.
        if (imagePicker != null) {
            imagePicker.onSaveInstanceState(bundle);
        }
        super.onSaveInstanceState(bundle);
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
        if (imagePicker != null) {
            imagePicker.onRestoreInstanceState(bundle);
        }
    }

    @Override
    public Uri parse(@NonNull String path) {
        // Implements CordovaDelegate: lets the picker turn a file path into a Uri through
        // FileManager, using the plugin's activity.
        return FileManager.getUriForPath(activity, path);
    }

    @Override
    public void startActivityForResultImpl(Intent intent, int requestCode) {
        // Launching through Cordova with this plugin routes the result back to onActivityResult
        // below, which passes it to the picker.
        cordova.startActivityForResult(this, intent, requestCode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (imagePicker != null) {
            imagePicker.onActivityResult(requestCode, resultCode, intent);
        }
    }

    /**
     * Runs on the main thread whatever thread posted the event, and replies through the inherited
     * callback field rather than a per-call wrapper.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBaseEvent(BaseEvent event) {
        if (callback == null) {
            Timber.e("callback is null");
            return;
        }
        // Code 0 means success; any other code goes to callback.error with the event's message.
        // Camera results are sent as is, while album and edit results are converted to a JSON
        // array.
        if (event.getCode() == 0) {
            try {
                if (event instanceof OpenCameraEvent) {
                    callback.success(((OpenCameraEvent) event).getResult());
                } else if (event instanceof OpenAlbumEvent) {
                    callback.success(GsonInit.toJSONArray(event.getResult()));
                } else if (event instanceof EditImageEvent) {
                    callback.success(GsonInit.toJSONArray(event.getResult()));
                }
            } catch (JSONException e) {
                callback.defError(e.getMessage());
            }
        } else {
            callback.error(event.getCode(), event.getMessage());
        }
    }

    /**
     * Maps the picker's error and cancel callbacks onto the given CallbackWrapper, so each
     * anonymous subclass only implements onResult.
     */
    private static abstract class ResultCallback<T> implements OnResultCallback<T> {

        private CallbackWrapper callback;

        ResultCallback(CallbackWrapper callback) {
            this.callback = callback;
        }

        @Override
        public void onError(int code, String message) {
            callback.error(code, message);
        }

        @Override
        public void onCancel() {
            // Cancellation is reported through cancel, kept apart from error codes.
            callback.cancel("已取消");
        }
    }
}
