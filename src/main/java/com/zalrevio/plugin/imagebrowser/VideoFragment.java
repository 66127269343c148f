/*
 * Plays one video page of the browser. A thumbnail covers a VideoPlayerHelper until playback
 * starts. The player opens when the fragment starts or its page is selected, and it stops, keeping
 * its position, when the fragment stops or another page is selected. For remote videos a
 * connectivity receiver breaks playback on mobile data or no network and reopens at the saved
 * position on Wi-Fi if it had cut off playback. Saving either registers a local or already
 * downloaded file with the MediaStore, or asks the host by local broadcast to download it, with
 * progress fed back through updateHeadState. mOpened, lastPosition, autoBreak and isDownloading
 * are shared between these paths.
 */
package com.zalrevio.plugin.imagebrowser;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.zalrevio.core.L;
import com.zalrevio.core.util.NetWorkUtils;
import com.zalrevio.core.util.ResourceUtils;

import java.io.File;

public class VideoFragment extends BaseLoadImageFragment implements VideoPlayerHelper.OnVideoPlayListener {

    private static final String TAG = "VideoFragment";
    private VideoPlayerHelper mVideoHelper;
    private ImageView mVideoThumb;
    private ProgressBar mProgressBar;

    /**
     * Guards openVideo so the helper opens once, until stopVideo or breakVideo clears it.
     */
    private boolean mOpened = false;
    /**
     * Saved on onStop and breakVideo; openVideo seeks here when it is above zero.
     */
    private long lastPosition = 0;
    /**
     * Set when a download is requested and cleared by updateHeadState(false); while set, title-bar
     * toggles keep the save button hidden.
     */
    private boolean isDownloading;
    /**
     * True when the video URL does not start with "http" (https also matches), so network changes
     * leave such playback alone.
     */
    private boolean mLocalPlayback;
    private boolean autoBreak; // 网络变化时是否中断了正在进行的播放

    public static VideoFragment create(MImageBrowser.MediaObj model, final int position, final int allSize) {
        VideoFragment videoFragment = new VideoFragment();
        Bundle bundle = BaseLoadImageFragment.getBundle(model, position, allSize);
        videoFragment.setArguments(bundle);
        return videoFragment;
    }


    @Override
    public void onVideoViewClick(View v) {
        toggleMediaController();
    }

    /**
     * When not playing, the thumbnail is removed and any error cleared before play. Bars and
     * controller are hidden only on the first start, not on a resume from pause.
     */
    @Override
    public void onPlayButtonClick(boolean isPlaying) {
        if (isPlaying) {
            mVideoHelper.pause();
        } else {
            if (mVideoThumb.getVisibility() == View.VISIBLE) {
                mVideoThumb.setVisibility(View.GONE);
            }
            if (!mVideoHelper.isVideoIsStartPlay()) {
                hideAllTitleBar();
                mVideoHelper.hideMediaController();
            }
            mVideoHelper.hideError();
            mVideoHelper.play();
        }
    }

    /**
     * Resets the helper and brings back the thumbnail with only the title showing, as on a fresh
     * page.
     */
    @Override
    public void onPlayComplete() {
        if (mVideoHelper != null) {
            mVideoHelper.resumeInitState();
        }
        mVideoThumb.setVisibility(View.VISIBLE);
        mVideoHelper.hideMediaController();
        hideAllTitleBar();
        showTitle();
    }

    @Override
    protected View onCreateMainView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(ResourceUtils.layout("item_pager_video"), null);

        mVideoThumb = view.findViewById(ResourceUtils.id(getContext(), "videoThumb"));
        mProgressBar = view.findViewById(ResourceUtils.id(getActivity(), "loading"));
        mVideoHelper = new VideoPlayerHelper(view, this);

        mVideoThumb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                L.i(TAG, "onClick() called with: v = [" + v + "]");
                toggleMediaController();
            }
        });
        // Returning true consumes the long press, so it does nothing on the thumbnail.
        mVideoThumb.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
        mLocalPlayback = !mMediaObj.getVideoUrl().startsWith("http");
        return view;
    }

    /**
     * The seek comes after open so a stopped or broken video resumes where it left off; a position
     * of 0 starts from the beginning.
     */
    public void openVideo() {
        if(!mOpened) {
            L.i(TAG, "openVideo() called lastPosition:" + lastPosition);
            mVideoHelper.open(mMediaObj.getVideoUrl());
            mOpened = true;
            if (lastPosition > 0) {
                mVideoHelper.seekTo(lastPosition);
            }
        }
    }

    /**
     * Before playback starts, or after it ends, a tap toggles only the title bar. During playback
     * it flips the media controller and toggles the bar without the title.
     */
    private void toggleMediaController() {
        if (!mVideoHelper.isVideoIsStartPlay() && !mVideoHelper.isVideoIsEndtPlay()) {
            controllerNotStartPlayTitleBar();
        } else {
            if (mVideoHelper.mediaControllerVisiblable()) {
                mVideoHelper.hideMediaController();
            } else {
                mVideoHelper.showMediaController();
            }
            controllerPlayTitleBar();
        }
    }

    /**
     * Restores the download spinner if the media object still records a download in progress. The
     * receiver registered here is removed in onStop, and both steps need a non-null activity.
     * CONNECTIVITY_ACTION is sticky, so the receiver usually runs once right after registering.
     */
    @Override
    public void onStart() {
        super.onStart();
        L.i(TAG, "onStart: " + mMediaObj.isShowHeadProgress());
        if (mMediaObj.isShowHeadProgress()) {
            mHeadLoading.setVisibility(View.VISIBLE);
            mSaveImg.setVisibility(View.GONE);
        }
        openVideo();
        // 注册监听网络的广播
        if (mActivity != null){
            mActivity.registerReceiver(mNetworkReceiver, new IntentFilter(
                    ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        L.i(TAG, "onStop() called");
        // Read before stopVideo, since stopVideo resets the helper to its initial state.
        lastPosition = mVideoHelper.getCurrentPosition();
        L.i(TAG, "onPause() called lastPosition:" + lastPosition);
        stopVideo();
        // 取消监听网络的广播
        if (mActivity != null){
            mActivity.unregisterReceiver(mNetworkReceiver);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "onDestroy: ");
    }

    public void stopVideo() {
        // A page that is stopped is not reopened by a later Wi-Fi event.
        autoBreak = false;
        // After breakVideo, mOpened is already false, so stopping a broken page only clears
        // autoBreak and leaves the view as it is.
        if (!mOpened) return;
        if (mVideoHelper != null) {
            mOpened = false;
            mVideoHelper.stop();
            mVideoHelper.resumeInitState();
        }
        mVideoThumb.setVisibility(View.VISIBLE);
        mVideoHelper.hideMediaController();
        hideAllTitleBar();
        showTitle();
    }

    /**
     * Called by the host as a download progresses. Storing downloadPath makes the next save insert
     * that file instead of requesting a new download; show=false also brings back the save button.
     */
    public void updateHeadState(boolean show, String downloadPath) {
        mMediaObj.setShowHeadProgress(show);
        mMediaObj.setDownloadPath(downloadPath);
        if (!show) {
            isDownloading = false;
            mHeadLoading.setVisibility(View.GONE);
            mSaveImg.setVisibility(View.VISIBLE);
        } else {
            mHeadLoading.setVisibility(View.VISIBLE);
            mSaveImg.setVisibility(View.GONE);
        }
    }

    /**
     * Keeps the position for a later reopen, stops the player and hands the helper the network
     * kind. The thumbnail is hidden so the player area stays in view.
     */
    private void breakVideo(boolean isMobile) {
        if(mVideoHelper != null) {
            lastPosition = mVideoHelper.getCurrentPosition();
            mOpened = false;
            mVideoHelper.stop();
            mVideoHelper.breakPlay(isMobile);
            if(mVideoThumb.getVisibility() == View.VISIBLE) {
                mVideoThumb.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Every page receives the selected position: pages other than the current one stop, and the
     * current one opens.
     */
    @Override
    protected void onPageSelectedImpl(int position) {
        if (mPosition != position) {
            stopVideo();
        } else {
            openVideo();
        }
    }

    @Override
    public ImageView getImageView() {
        return mVideoThumb;
    }

    @Override
    public ProgressBar getProgressBar() {
        return mProgressBar;
    }


    /**
     * Clears the error banner on any Wi-Fi event, but reopens only if a network change had
     * interrupted playing. For example, playing, then mobile data, then Wi-Fi resumes at
     * lastPosition.
     */
    private void onNetworkWifi() {
        mVideoHelper.hideError();
        if(autoBreak) { // 自动重新播放
            autoBreak = false;
            mVideoThumb.setVisibility(View.GONE);
            openVideo();
        }
    }

    /**
     * autoBreak is set only if the video was playing, so a paused or unopened video is not started
     * by a later Wi-Fi event.
     */
    private void onNoNetwork() {
        if(mVideoHelper.isPlaying()) {
            autoBreak = true;
        }
        breakVideo(false);
        mVideoHelper.showError("网络未连接, 请检查网络设置");
    }

    private void onNetworkMobile() {
        if(mVideoHelper.isPlaying()) {
            autoBreak = true;
        }
        breakVideo(true);
        mVideoHelper.showError("您正在使用非wifi网络，播放将产生流量费用");
    }

    /**
     * Local videos are inserted straight away. A remote video with no download path sends
     * IMAGE_BEFORE_SAVE_ACTION with its URL and shows the spinner until updateHeadState reports
     * back. Otherwise the downloaded file is inserted.
     */
    @Override
    protected void onSaveImpl(MImageBrowser.MediaObj mediaObj) {
        if (mLocalPlayback){
            updateSystemVideo(mediaObj.getVideoUrl());
        }else if(TextUtils.isEmpty(mMediaObj.getDownloadPath())) {
            isDownloading = true;
            mMediaObj.setShowHeadProgress(true);
            mHeadLoading.setVisibility(View.VISIBLE);
            mSaveImg.setVisibility(View.GONE);
            Intent intent = new Intent(MImageBrowser.IMAGE_BEFORE_SAVE_ACTION);
            intent.putExtra("videoPath", mMediaObj.getVideoUrl());
            LocalBroadcastManager.getInstance(mActivity.getApplicationContext()).sendBroadcast(intent);
        }else {
            updateSystemVideo(mediaObj.getDownloadPath());
        }

    }

    /**
     * During playback the title text stays hidden whether the bar is shown or not.
     */
    @Override
    protected void controllerPlayTitleBar() {
        if (btn_back.getVisibility() == View.VISIBLE) {
            btn_back.setVisibility(View.GONE);
            mSaveImg.setVisibility(View.GONE);
            tv_title.setVisibility(View.GONE);

        } else {
            btn_back.setVisibility(View.VISIBLE);
            if(!isDownloading) {
                mSaveImg.setVisibility(View.VISIBLE);
            }
            tv_title.setVisibility(View.GONE);
        }
    }

    /**
     * Before playback the title shows while back and save are hidden, and it hides again when they
     * come back.
     */
    @Override
    protected void controllerNotStartPlayTitleBar() {
        if (btn_back.getVisibility() == View.VISIBLE) {
            btn_back.setVisibility(View.GONE);
            mSaveImg.setVisibility(View.GONE);
            tv_title.setVisibility(View.VISIBLE);
        } else {
            btn_back.setVisibility(View.VISIBLE);
            if(!isDownloading) {
                mSaveImg.setVisibility(View.VISIBLE);
            }
            tv_title.setVisibility(View.GONE);
        }
    }

    /**
     * DATE_ADDED and DATE_MODIFIED take seconds while DATE_TAKEN takes milliseconds: 12345 ms of
     * lastModified gives 12 and 12345. The MIME type is always video/3gp. After the insert, a scan
     * request for the file URI, a local IMAGE_SAVE_ACTION and a toast follow; exceptions are
     * printed and dropped.
     */
    private void updateSystemVideo(String videoPath) {
        try {
            File file = new File(videoPath);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, file.getName());
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
            values.put(MediaStore.MediaColumns.DATE_ADDED, file.lastModified() / 1000);
            values.put(MediaStore.MediaColumns.DATE_MODIFIED, file.lastModified() / 1000);
            values.put(MediaStore.Video.VideoColumns.DATE_TAKEN, file.lastModified());
            values.put(MediaStore.MediaColumns.SIZE, file.length());
            values.put(MediaStore.MediaColumns.MIME_TYPE, "video/3gp");
            getContext().getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
            getContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + videoPath)));

            LocalBroadcastManager.getInstance(mActivity.getApplicationContext()).sendBroadcast(new Intent(MImageBrowser.IMAGE_SAVE_ACTION));
            Toast.makeText(mActivity, "已保存到系统相册", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * No network is checked first, then mobile; any other connected state is handled as Wi-Fi.
     */
    private final BroadcastReceiver mNetworkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            L.i(TAG, "mNetworkReceiver onReceive, LocalPlayback=" + mLocalPlayback);
            String action = intent.getAction();
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                // 如果正在使用本地播放器播放, 直接返回
                if (mLocalPlayback) {
                    return;
                }

                if (NetWorkUtils.noNetwork(context)) {
                    onNoNetwork();
                } else if (NetWorkUtils.isMobile(context)) {
                    onNetworkMobile();
                } else {
                    onNetworkWifi();
                }
            }
        }
    };
}
