/*
 * Speaks a string aloud through the Baidu TTS engine's shared SpeechSynthesizer instance. Each
 * speakContent call repeats the whole setup on that instance (context, keys, app id, auth,
 * speaker, init, listener), counts one more pending utterance, then queues the text. The listener
 * logs every synthesis and playback event, and each speech finish or error lowers the pending
 * count. When the count reaches zero the engine is released. The engine reference and the count
 * are static, so they are shared across all calls.
 */
package com.obrevo.shop.util;

import android.content.Context;

import com.baidu.tts.chainofresponsibility.logger.LoggerProxy;
import com.baidu.tts.client.SpeechError;
import com.baidu.tts.client.SpeechSynthesizer;
import com.baidu.tts.client.SpeechSynthesizerListener;
import com.baidu.tts.client.TtsMode;

public class VoiceUtil {

    private static final String TAG = "JIGUANG-Example";
    protected static String appId = "YOUR_APP_ID";
    protected static String appKey = "YOUR_APP_KEY";
    protected static String secretKey = "YOUR_SECRET_KEY";

    /**
     * Reassigned on every speakContent call; the listener reads it when it releases the engine.
     */
    private static SpeechSynthesizer mSpeechSynthesizer;

    /** Utterances handed to the engine that have not finished yet. */
    private static int mSpeaking;

    public static void speakContent(Context context,String content){
        LoggerProxy.printable(true); // 日志打印在logcat中

        // 1. 获取实例
        mSpeechSynthesizer = SpeechSynthesizer.getInstance();
        mSpeechSynthesizer.setContext(context);

        // 2. 设置appKey，secretKey
        mSpeechSynthesizer.setApiKey(appKey, secretKey);


        // 3. 设置appId
        mSpeechSynthesizer.setAppId(appId);


        mSpeechSynthesizer.auth(TtsMode.MIX);


        // 5. 设置发声的人声音
        mSpeechSynthesizer.setParam(SpeechSynthesizer.PARAM_SPEAKER, "1");

        //  6. 初始化
        mSpeechSynthesizer.initTts(TtsMode.MIX);


        // 7. 设置listener回调
        mSpeechSynthesizer.setSpeechSynthesizerListener(new SpeechSynthesizerListener() {
            @Override
            public void onSynthesizeStart(String utteranceId) {
                LogUtil.e("onSynthesizeStart："+utteranceId);
            }

            @Override
            public void onSynthesizeDataArrived(String utteranceId, byte[] audioData, int progress) {
                LogUtil.e("onSynthesizeDataArrived："+utteranceId);
            }

            @Override
            public void onSynthesizeFinish(String utteranceId) {
                LogUtil.e("onSynthesizeFinish："+utteranceId);
            }

            @Override
            public void onSpeechStart(String utteranceId) {
                LogUtil.e("onSpeechStart："+utteranceId);
            }

            @Override
            public void onSpeechProgressChanged(String utteranceId, int progress) {
                LogUtil.e("onSpeechProgressChanged："+utteranceId);
            }

            @Override
            public void onSpeechFinish(String utteranceId) {
                LogUtil.e("onSpeechFinish："+utteranceId);
                // Released once no utterance is left to speak, so a later speakContent call has to
                // repeat the full setup.
                if (--mSpeaking == 0) {
                    mSpeechSynthesizer.release();
                }
            }

            @Override
            public void onError(String utteranceId, SpeechError speechError) {
                LogUtil.e("onError："+utteranceId);
                // An error lowers the same count as a finish, so a failed utterance does not keep
                // the engine from being released.
                if (--mSpeaking == 0) {
                    mSpeechSynthesizer.release();
                }
            }
        });


        // 8. 合成
        mSpeaking++;
        // The count is raised before speak, so the finish or error for this text decrements from
        // at least one. For example, two quick calls make it 2, the first onSpeechFinish drops it
        // to 1, and only the second releases the engine.
        mSpeechSynthesizer.speak(content);
    }
}
