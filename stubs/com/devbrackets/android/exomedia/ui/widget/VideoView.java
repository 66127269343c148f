/*
 * Stand-in for ExoMedia's VideoView (com.devbrackets.android.exomedia; no registry serves a
 * pre-AndroidX build): only the members this app calls, playing through the platform's
 * android.media.MediaPlayer on a SurfaceView.
 */
package com.devbrackets.android.exomedia.ui.widget;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.devbrackets.android.exomedia.listener.OnCompletionListener;
import com.devbrackets.android.exomedia.listener.OnPreparedListener;

/**
 * Plays one video. setVideoURI prepares it in the background; start() plays at once when it is
 * prepared, else as soon as it is. stopPlayback() ends playback and frees the player; a later
 * start() prepares the same video again. Positions and durations are in milliseconds.
 */
public class VideoView extends SurfaceView implements SurfaceHolder.Callback {
    private static final String TAG = "VideoView";

    private MediaPlayer player;
    private Uri uri;
    private boolean prepared;
    private boolean playWhenReady;
    private long pendingSeek = -1;
    private SurfaceHolder surface;
    private OnPreparedListener onPreparedListener;
    private OnCompletionListener onCompletionListener;

    public VideoView(Context context) {
        this(context, null);
    }

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        this.onPreparedListener = listener;
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        this.onCompletionListener = listener;
    }

    /** Drops what was playing and prepares uri (local file or stream); it does not start it. */
    public void setVideoURI(Uri uri) {
        this.uri = uri;
        playWhenReady = false;
        pendingSeek = -1;
        open();
    }

    private void open() {
        release();
        if (uri == null) {
            return;
        }
        final MediaPlayer mp = new MediaPlayer();
        player = mp;
        mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer p) {
                if (p != player) {
                    return;
                }
                prepared = true;
                if (pendingSeek >= 0) {
                    p.seekTo((int) pendingSeek);
                    pendingSeek = -1;
                }
                if (onPreparedListener != null) {
                    onPreparedListener.onPrepared();
                }
                if (playWhenReady) {
                    p.start();
                }
            }
        });
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer p) {
                if (p != player) {
                    return;
                }
                playWhenReady = false;
                if (onCompletionListener != null) {
                    onCompletionListener.onCompletion();
                }
            }
        });
        mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer p, int what, int extra) {
                Log.e(TAG, "cannot play " + uri + ": " + what + "/" + extra);
                // handled: the platform would otherwise report the failure as a completion
                return true;
            }
        });
        try {
            mp.setDataSource(getContext(), uri);
            if (surface != null) {
                mp.setDisplay(surface);
            }
            mp.prepareAsync();
        } catch (Exception e) {
            Log.e(TAG, "cannot open " + uri, e);
            release();
        }
    }

    private void release() {
        prepared = false;
        if (player != null) {
            MediaPlayer old = player;
            player = null;
            old.release();
        }
    }

    public void start() {
        playWhenReady = true;
        if (player == null) {
            open();
        } else if (prepared) {
            player.start();
        }
    }

    public void pause() {
        playWhenReady = false;
        if (prepared && player.isPlaying()) {
            player.pause();
        }
    }

    /** Ends playback and frees the player; the video is kept for a later start(). */
    public void stopPlayback() {
        playWhenReady = false;
        pendingSeek = -1;
        release();
    }

    public void seekTo(long milliSeconds) {
        if (prepared) {
            player.seekTo((int) milliSeconds);
        } else {
            pendingSeek = milliSeconds;
        }
    }

    public long getCurrentPosition() {
        if (prepared) {
            return player.getCurrentPosition();
        }
        return Math.max(pendingSeek, 0);
    }

    /** 0 until prepared. */
    public long getDuration() {
        return prepared ? player.getDuration() : 0;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surface = holder;
        if (player != null) {
            player.setDisplay(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surface = null;
        if (player != null) {
            player.setDisplay(null);
        }
    }
}
