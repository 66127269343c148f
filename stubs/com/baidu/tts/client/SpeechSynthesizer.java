/*
 * Stand-in for the Baidu TTS SDK (com.baidu.tts, not served by any registry): only the members
 * this app calls. No speech engine: it keeps the settings, records the text and reports each
 * utterance's progress to the listener as the real engine would, without producing sound.
 */
package com.baidu.tts.client;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.baidu.tts.chainofresponsibility.logger.LoggerProxy;

import java.util.HashMap;
import java.util.Map;

/**
 * The process-wide synthesizer. Setup: setContext, setApiKey, setAppId, auth, setParam,
 * initTts, setSpeechSynthesizerListener; then speak. Methods return 0 on success and a negative
 * code on failure.
 * <p>
 * speak(text) reports, in one task posted to the main looper: onSynthesizeStart,
 * onSynthesizeFinish, onSpeechStart, onSpeechProgressChanged (progress = text length, i.e. all
 * spoken) and onSpeechFinish. Utterances are reported in the order spoken. release() drops
 * the listener and every utterance not yet reported; initTts is needed again before the next
 * speak.
 */
public class SpeechSynthesizer {

    /** setParam key: the voice (speaker) to use, e.g. "0".."4". */
    public static final String PARAM_SPEAKER = "spk";

    /** speak before initTts (or after release). */
    public static final int ERROR_NOT_INITIALIZED = -1;
    /** speak with null or empty text. */
    public static final int ERROR_EMPTY_TEXT = -2;
    /** initTts or auth without a context, or auth without the app id and keys. */
    public static final int ERROR_BAD_SETUP = -3;

    private static final String TAG = "SpeechSynthesizer";
    private static SpeechSynthesizer sInstance;

    private final Handler mMain = new Handler(Looper.getMainLooper());
    private final Map<String, String> mParams = new HashMap<>();

    private Context mContext;
    private String mApiKey;
    private String mSecretKey;
    private String mAppId;
    private TtsMode mMode;
    private boolean mInitialized;
    private SpeechSynthesizerListener mListener;
    /** Bumped by release(): utterances spoken before it are not reported. */
    private int mEpoch;
    private int mNextUtterance;
    private String mLastText;

    private SpeechSynthesizer() {
    }

    public static synchronized SpeechSynthesizer getInstance() {
        if (sInstance == null) {
            sInstance = new SpeechSynthesizer();
        }
        return sInstance;
    }

    public synchronized void setContext(Context context) {
        mContext = context == null ? null : context.getApplicationContext() != null
                ? context.getApplicationContext() : context;
    }

    public synchronized int setApiKey(String apiKey, String secretKey) {
        mApiKey = apiKey;
        mSecretKey = secretKey;
        return 0;
    }

    public synchronized int setAppId(String appId) {
        mAppId = appId;
        return 0;
    }

    /** Checks that the context, app id, API key and secret key are set; no server is asked. */
    public synchronized int auth(TtsMode mode) {
        boolean ok = mContext != null && !TextUtils.isEmpty(mAppId)
                && !TextUtils.isEmpty(mApiKey) && !TextUtils.isEmpty(mSecretKey);
        LoggerProxy.i(TAG, "auth " + mode + (ok ? " ok" : " failed: context, appId or keys missing"));
        return ok ? 0 : ERROR_BAD_SETUP;
    }

    public synchronized int setParam(String key, String value) {
        mParams.put(key, value);
        return 0;
    }

    /** Makes the synthesizer ready to speak; needs setContext first. */
    public synchronized int initTts(TtsMode mode) {
        if (mContext == null) {
            LoggerProxy.i(TAG, "initTts " + mode + " failed: no context");
            return ERROR_BAD_SETUP;
        }
        mMode = mode;
        mInitialized = true;
        LoggerProxy.i(TAG, "initTts " + mode + " params " + mParams);
        return 0;
    }

    public synchronized int setSpeechSynthesizerListener(SpeechSynthesizerListener listener) {
        mListener = listener;
        return 0;
    }

    /**
     * Queues text and reports its progress to the listener on the main looper (see the class
     * comment). Empty text is reported through onError. Returns 0, or ERROR_NOT_INITIALIZED
     * (nothing reported) / ERROR_EMPTY_TEXT.
     */
    public synchronized int speak(final String text) {
        if (!mInitialized) {
            LoggerProxy.i(TAG, "speak ignored: initTts not called");
            return ERROR_NOT_INITIALIZED;
        }
        final String id = String.valueOf(mNextUtterance++);
        final int epoch = mEpoch;
        if (TextUtils.isEmpty(text)) {
            mMain.post(new Runnable() {
                @Override
                public void run() {
                    SpeechSynthesizerListener l = listenerFor(epoch);
                    if (l != null) {
                        l.onError(id, new SpeechError(ERROR_EMPTY_TEXT, "text is empty"));
                    }
                }
            });
            return ERROR_EMPTY_TEXT;
        }
        mLastText = text;
        LoggerProxy.i(TAG, "speak [" + id + "] (" + mMode + ", " + mParams + "): " + text);
        mMain.post(new Runnable() {
            @Override
            public void run() {
                // The listener is looked up before every step, so a release() from inside a
                // callback stops the rest.
                SpeechSynthesizerListener l;
                if ((l = listenerFor(epoch)) != null) {
                    l.onSynthesizeStart(id);
                }
                if ((l = listenerFor(epoch)) != null) {
                    l.onSynthesizeFinish(id);
                }
                if ((l = listenerFor(epoch)) != null) {
                    l.onSpeechStart(id);
                }
                if ((l = listenerFor(epoch)) != null) {
                    l.onSpeechProgressChanged(id, text.length());
                }
                if ((l = listenerFor(epoch)) != null) {
                    l.onSpeechFinish(id);
                }
            }
        });
        return 0;
    }

    /** Drops the listener and unreported utterances; initTts is needed before speaking again. */
    public synchronized int release() {
        mEpoch++;
        mListener = null;
        mInitialized = false;
        mMain.removeCallbacksAndMessages(null);
        LoggerProxy.i(TAG, "release");
        return 0;
    }

    private synchronized SpeechSynthesizerListener listenerFor(int epoch) {
        return epoch == mEpoch ? mListener : null;
    }
}
