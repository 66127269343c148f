/*
 * Runs one inline video player inside a layout: it finds the video view, seek bar, play buttons,
 * loading spinner, time labels and error text, then keeps them in step with an ExoMedia VideoView.
 * open() loads a URL, play(), pause() and stop() drive the player and swap the small button
 * between the pause and play drawables, and a task posted on a main-thread Handler refreshes the
 * seek bar and elapsed time about once per second. Clicks and touches are only forwarded to
 * OnVideoPlayListener, so the owner decides when to call play() or pause(). mPrepared is set by
 * the prepared listener and cleared by open() and by completion, and it gates both the progress
 * task and the loading spinner.
 */
package com.zalrevio.plugin.imagebrowser;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.devbrackets.android.exomedia.listener.OnCompletionListener;
import com.devbrackets.android.exomedia.listener.OnPreparedListener;
import com.devbrackets.android.exomedia.ui.widget.VideoView;
import com.zalrevio.core.L;
import com.zalrevio.core.util.ResourceUtils;

import java.util.Formatter;
import java.util.Locale;

public class VideoPlayerHelper {

    private static final String TAG = "VideoPlayerHelper";
    private static final int HIDE_CONTROLLER = 1;
    /**
     * Scale of the seek bar (0..1000) and also the progress refresh period in milliseconds.
     */
    private static final int MAX = 1000;
    /**
     * Shared buffer behind mFormatter; stringForTime empties it before each use, so the two stay
     * paired.
     */
    private StringBuilder mFormatBuilder;
    private Formatter mFormatter;
    /**
     * handleMessage has no cases, so the queue acts as a timer: it holds the progress task and any
     * delayed HIDE_CONTROLLER message, and removeCallbacksAndMessages(null) drops both at once.
     */
    public Handler mMainHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            }
        }
    };
    private VideoView mVideoView;
    private ImageView mBigPlayImageView;
    private ImageView mImagePlayView;
    private RelativeLayout mRelativeLayout;
    private View mBottombar;
    private TextView mTextError;
    private SeekBar mProgressbar;
    private ProgressBar mLoadingBar;
    private TextView mTextProgress;
    private TextView mTextTotal;
    /**
     * Changed only by play() and pause(), and passed to the listener when the small play button is
     * tapped.
     */
    private boolean mVideoPlaying = false;
    private boolean mPrepared = false;
    private View mRootView;
    private OnVideoPlayListener mListener;
    /**
     * Kept so that completion can reload the same source.
     */
    private String url;
    private boolean mVideoIsStartPlay = false;
    private boolean mVideoIsEndtPlay = false;
    private boolean showError;


    /**
     * Calls init at once, so the view must already hold every widget that init looks up.
     */
    public VideoPlayerHelper(View view, OnVideoPlayListener listener) {
        this.mRootView = view;
        this.mListener = listener;
        init(view);
    }

    public void init(View parent) {
        mRelativeLayout = parent.findViewById(ResourceUtils.id(parent.getContext(), "rela_video"));
        mVideoView = parent.findViewById(ResourceUtils.id(parent.getContext(), "videoview"));
        mProgressbar = parent.findViewById(ResourceUtils.id(parent.getContext(), "seekbar"));
        mLoadingBar = parent.findViewById(ResourceUtils.id(parent.getContext(), "loading"));
        mBottombar = parent.findViewById(ResourceUtils.id(parent.getContext(), "bottombar"));
        mTextError = parent.findViewById(ResourceUtils.id(parent.getContext(), "text_error"));
        mImagePlayView = parent.findViewById(ResourceUtils.id(parent.getContext(), "image_play"));
        mTextProgress = parent.findViewById(ResourceUtils.id(parent.getContext(), "text_progress"));
        mTextTotal = parent.findViewById(ResourceUtils.id(parent.getContext(), "text_total"));
        mBigPlayImageView = parent.findViewById(ResourceUtils.id(parent.getContext(), "image_play_big"));
        mProgressbar.setMax(MAX);
        mFormatBuilder = new StringBuilder();
        mFormatter = new Formatter(mFormatBuilder, Locale.getDefault());
        // Seeking stays off until onPrepared enables it, because the duration that maps bar
        // position to time is unknown before then.
        mProgressbar.setEnabled(false);
        hideMediaController();
        registerEvent();
    }

    public void registerEvent() {
        mVideoView.setOnCompletionListener(new OnCompletionListener() {
            @Override
            public void onCompletion() {
                // Stops the progress loop, then reloads the same URL and clears mPrepared so that
                // a later play() prepares again from the start; the flags and the callback are
                // only updated when a listener is set.
                mMainHandler.removeCallbacksAndMessages(null);
                mPrepared = false;
                mVideoView.setVideoURI(Uri.parse(url));
                if (mListener != null) {
                    mVideoIsStartPlay = false;
                    mVideoIsEndtPlay = true;
                    mListener.onPlayComplete();
                }
            }
        });

        mVideoView.setOnPreparedListener(new OnPreparedListener() {
            @Override
            public void onPrepared() {
                mPrepared = true;
                mLoadingBar.setVisibility(View.GONE);
                mProgressbar.setEnabled(true);
                mTextTotal.setText(stringForTime(mVideoView.getDuration()));
            }
        });
        mImagePlayView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    // Passes the current playing flag so the listener can choose between pause and
                    // play.
                    mListener.onPlayButtonClick(mVideoPlaying);
                }
            }
        });
        mBigPlayImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onPlayButtonClick(false);
                }
            }
        });
        mRelativeLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (mListener != null) {
                    mListener.onVideoViewClick(v);
                }
                // Returning false leaves the touch unconsumed, so the event keeps its normal
                // dispatch.
                return false;
            }
        });


        mProgressbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Maps the 0..MAX bar back to milliseconds, and seeks only once the finger is
                // released: progress 250 on a 120000 ms video gives 250 * 120000 / 1000 = 30000
                // ms.
                long seekPosition = seekBar.getProgress() * mVideoView.getDuration() / MAX;
                mVideoView.seekTo(seekPosition);
            }
        });
    }

    /**
     * Only loads the source; playback starts with play().
     */
    public void open(String url) {
        mPrepared = false;
        this.url = url;
        mVideoView.setVideoURI(Uri.parse(url));
    }

    public void play() {
        if (mVideoView.getVisibility() != View.VISIBLE) {
            mVideoView.setVisibility(View.VISIBLE);
        }
        if (mBigPlayImageView.getVisibility() == View.VISIBLE) {
            mBigPlayImageView.setVisibility(View.GONE);
        }
        // The spinner shown here is hidden again in onPrepared.
        if (!mPrepared) {
            mLoadingBar.setVisibility(View.VISIBLE);
        }
        mVideoPlaying = true;
        mVideoIsStartPlay = true;
        mVideoView.start();
        mVideoView.requestFocus();
        updatePlayState();
        // Each call posts a new progress task, whose first run comes MAX ms later.
        updateVideoProgress();
    }

    public void seekTo(long msec) {
        mVideoView.seekTo(msec);
    }

    public long getCurrentPosition() {
        return mVideoView.getCurrentPosition();
    }

    public void pause() {
        mVideoPlaying = false;
        mVideoView.pause();
        updatePauseState();
        // Clearing the handler stops the progress task and any pending HIDE_CONTROLLER message.
        mMainHandler.removeCallbacksAndMessages(null);
    }

    public boolean isPlaying() {
        return mVideoPlaying;
    }

    public boolean isVideoIsStartPlay() {
        return mVideoIsStartPlay;
    }

    public boolean isVideoIsEndtPlay() {
        return mVideoIsEndtPlay;
    }

    /**
     * Releases playback and clears the start and end flags; the widgets are reset separately by
     * resumeInitState or breakPlay.
     */
    public void stop() {
        mVideoView.stopPlayback();
        mMainHandler.removeCallbacksAndMessages(null);
        mVideoIsStartPlay = false;
        mVideoIsEndtPlay = false;
    }

    /**
     * Restores the look from before the first play without touching the player itself.
     */
    public void resumeInitState() {
        mProgressbar.setProgress(0);
        mTextProgress.setText("00:00");
        updatePauseState();
        mBigPlayImageView.setVisibility(View.VISIBLE);
        mVideoView.setVisibility(View.GONE);
    }

    public void breakPlay(boolean isBigImagePlayVisily) {
        updatePauseState();
        mVideoView.setVisibility(View.GONE);
        mBigPlayImageView.setVisibility(isBigImagePlayVisily ? View.VISIBLE : View.GONE);
    }

    private void updatePlayState() {
        mImagePlayView.setImageResource(ResourceUtils.drawable(mRootView.getContext(), "imagebrowser_video_pause"));
    }

    private void updatePauseState() {
        mImagePlayView.setImageResource(ResourceUtils.drawable(mRootView.getContext(), "imagebrowser_video_play"));
    }

    /**
     * Reschedules itself on mMainHandler: it retries every 100 ms until prepared, then updates the
     * bar and the elapsed label and posts itself again, and it stops once the video view is not
     * visible.
     */
    private class VideoProgressUpdateTask implements Runnable {

        @Override
        public void run() {
            if (!mPrepared) {
                mMainHandler.postDelayed(this, 100);
                return;
            }
            if (mVideoView.getVisibility() == View.VISIBLE) {
                long current = mVideoView.getCurrentPosition();
                long duration = mVideoView.getDuration();
                L.d(TAG, "VideoProgressUpdateTask called=" + current + " / " + duration);
                // An unknown length (0) leaves the bar at its start.
                long position = duration > 0 ? current * MAX / duration : 0;
                // At 30000 ms of a 120000 ms video this is 30000 * 1000 / 120000 = 250.
                mProgressbar.setProgress((int) position);
                mTextProgress.setText(stringForTime(current));
                // Lands the next run on the next whole second of playback: at 2300 ms it waits
                // 1000 - 300 = 700 ms.
                mMainHandler.postDelayed(this, MAX - current % MAX);
            }
        }
    }

    private void updateVideoProgress() {
        mMainHandler.postDelayed(new VideoProgressUpdateTask(), MAX);
    }

    public void showMediaController() {
        if (showError) {
            return;
        }
        mBottombar.setVisibility(View.VISIBLE);
        // HIDE_CONTROLLER is posted 5000 ms later, and hideMediaController withdraws it.
        mMainHandler.sendEmptyMessageDelayed(HIDE_CONTROLLER, 5000);
    }

    public void hideMediaController() {
        mBottombar.setVisibility(View.GONE);
        mMainHandler.removeMessages(HIDE_CONTROLLER);
    }

    public boolean mediaControllerVisiblable() {
        return mBottombar.getVisibility() == View.VISIBLE;
    }

    /**
     * Gives mm:ss, or h:mm:ss from one hour up, and drops partial seconds: 65000 gives "01:05",
     * and 3725000 is 3725 s, giving "1:02:05".
     */
    private String stringForTime(long timeMs) {
        long totalSeconds = timeMs / 1000;
        long seconds = totalSeconds % 60;
        long minutes = (totalSeconds / 60) % 60;
        long hours = totalSeconds / 3600;
        // The Formatter appends to mFormatBuilder, so without this the previous text would prefix
        // the result.
        mFormatBuilder.setLength(0);
        if (hours > 0) {
            return mFormatter.format("%d:%02d:%02d", hours, minutes, seconds).toString();
        } else {
            return mFormatter.format("%02d:%02d", minutes, seconds).toString();
        }
    }

    public void showError(String msg) {
        // While this flag is set, showMediaController returns without showing the bar.
        showError = true;
        mTextError.setVisibility(View.VISIBLE);
        mTextError.setText(msg);
    }

    public void hideError() {
        if (!showError) {
            return;
        }
        showError = false;
        mTextError.setText("");
        mTextError.setVisibility(View.GONE);
    }

    public interface OnVideoPlayListener {
        void onPlayButtonClick(boolean isPlaying);

        void onVideoViewClick(View view);

        void onPlayComplete();
    }

}
