/*
 * Stand-in for the Baidu TTS SDK (com.baidu.tts, not served by any registry): only the members
 * this app calls. No speech engine: it reports each utterance's speaking steps to the listener
 * as the real engine would, without producing sound.
 */
package com.baidu.tts.client;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * The process-wide synthesizer. The setup calls (setContext, setApiKey, setAppId, auth, setParam,
 * initTts) keep nothing and return 0.
 * <p>
 * speak(text) reports, in one task posted to the main looper, to the listener set then:
 * onSynthesizeStart, onSynthesizeFinish, onSpeechStart, onSpeechProgressChanged (progress = text
 * length, i.e. all spoken) and onSpeechFinish. release() drops the listener and the utterances not
 * spoken yet, as the engine stops speaking when released.
 */
public class SpeechSynthesizer {

    /** setParam key: the voice (speaker) to use, e.g. "0".."4". */
    public static final String PARAM_SPEAKER = "spk";

    private static SpeechSynthesizer sInstance;

    private final Handler mMain = new Handler(Looper.getMainLooper());

    private SpeechSynthesizerListener mListener;
    private int mNextUtterance;

    private SpeechSynthesizer() {
    }

    public static synchronized SpeechSynthesizer getInstance() {
        if (sInstance == null) {
            sInstance = new SpeechSynthesizer();
        }
        return sInstance;
    }

    public void setContext(Context context) {
    }

    public int setApiKey(String apiKey, String secretKey) {
        return 0;
    }

    public int setAppId(String appId) {
        return 0;
    }

    public int auth(TtsMode mode) {
        return 0;
    }

    public int setParam(String key, String value) {
        return 0;
    }

    public int initTts(TtsMode mode) {
        return 0;
    }

    public synchronized int setSpeechSynthesizerListener(SpeechSynthesizerListener listener) {
        mListener = listener;
        return 0;
    }

    /** Reports the text's speaking steps to the listener on the main looper; returns 0. */
    public synchronized int speak(final String text) {
        final String id = String.valueOf(mNextUtterance++);
        final SpeechSynthesizerListener l = mListener;
        if (l == null) {
            return 0;
        }
        mMain.post(new Runnable() {
            @Override
            public void run() {
                l.onSynthesizeStart(id);
                l.onSynthesizeFinish(id);
                l.onSpeechStart(id);
                l.onSpeechProgressChanged(id, text.length());
                l.onSpeechFinish(id);
            }
        });
        return 0;
    }

    /** Drops the listener and the utterances not spoken yet. */
    public synchronized int release() {
        mListener = null;
        mMain.removeCallbacksAndMessages(null);
        return 0;
    }
}
